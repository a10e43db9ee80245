package unnamed

/** A card of a poster list: its texts, image and the catalogue item it stands for, if any. */
data class PosterItem(
    @JvmField val title: String,
    @JvmField val subtitle: String = "",
    @JvmField val label: String = "",
    @JvmField val imageUrl: String = "",
    @JvmField val channel: Channel? = null,
)
