package unnamed

/** What the player's zapper lists: the live categories, or the channels of one of them. */
enum class ZapperMode { CATEGORIES, CHANNELS }
