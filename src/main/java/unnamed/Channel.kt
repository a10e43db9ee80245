package unnamed

/**
 * One catalogue item: a live channel, a movie, a series or an episode. The library stores these
 * nine fields; the screens call the icon `logo`, the name `title` and the archive days
 * `recordingCount`.
 */
data class Channel(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val icon: String,
    @JvmField val kind: ContentKind,
    @JvmField val extension: String,
    @JvmField val archiveDays: Int = 0,
    @JvmField val added: Long = 0L,
    @JvmField val categoryId: String = "",
    @JvmField val number: Int = 0,
) {
    val logo: String get() = icon
    val title: String get() = name
    val recordingCount: Int get() = archiveDays
}
