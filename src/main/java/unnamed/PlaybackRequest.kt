package unnamed

/** What the main screen opens: the title and stream address of a catalogue item. */
class PlaybackRequest(@JvmField val title: String, @JvmField val url: String, @JvmField val channel: Channel)

/** How an item opens: in the player, or in the fallback (VLC) player. */
enum class OpenMode { PLAYER, ALTERNATE }
