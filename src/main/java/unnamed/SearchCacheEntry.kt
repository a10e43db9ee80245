package unnamed

/** The last search: its normalised query, its kinds and, per kind, the indexes of the items it matched. */
class SearchCacheEntry(
    @JvmField val query: String,
    @JvmField val kinds: List<ContentKind>,
    @JvmField val indexes: Map<ContentKind, IntArray>,
)
