package unnamed

/**
 * One kind's catalogue as fetched from the server: its categories and items, and when they were
 * fetched (epoch ms). The lookups by category and the search names are built on first use.
 */
class CachedCatalog(
    @JvmField val updatedAt: Long,
    @JvmField val categories: List<ZapperChannel>,
    @JvmField val items: List<Channel>,
) {
    /** Items grouped by category id, each group in catalogue order. */
    @JvmField val itemsByCategory: Lazy<Map<String, List<Channel>>> = lazy { items.groupBy { it.categoryId } }

    /** Item names normalised the way search queries are, index-aligned with items. */
    @JvmField val itemNames: Lazy<Array<String>> = lazy {
        Array(items.size) { ResourceCloser.splitTerms(items[it].name).joinToString(" ") }
    }
}
