package unnamed

/** A category of the catalogue (the live screen calls it CategoryItem, the zapper ZapperChannel). */
data class ZapperChannel(
    @JvmField val id: String,
    @JvmField val name: String,
    @JvmField val logo: String = "",
    @JvmField val adult: Boolean = false,
) {
    val title: String get() = name
    val icon: String get() = logo
    val categoryId: String get() = id
}
