package unnamed

/**
 * The catalogues behind the main screen. loadCategories fetches (or reads from CatalogCache) the
 * live, movie and series catalogues once at start-up; a kind the server cannot give stays empty.
 */
class MainViewModel(private val api: XtreamApi) {
    private val categories = HashMap<ContentKind, List<ZapperChannel>>()
    @Volatile private var liveChannels: List<Channel> = emptyList()

    /** Blocking. */
    fun loadCategories() {
        for (kind in listOf(ContentKind.LIVE, ContentKind.MOVIE, ContentKind.SERIES)) {
            val catalog = runCatching { api.getCatalog(kind) }.getOrNull() ?: continue
            synchronized(categories) { categories[kind] = catalog.categories }
            if (kind == ContentKind.LIVE) liveChannels = catalog.items
        }
    }

    fun getLiveChannels(): List<Channel> = liveChannels

    /** The kind's categories as last loaded, in the server's order. */
    fun categories(kind: ContentKind): List<ZapperChannel> = synchronized(categories) { categories[kind].orEmpty() }
}
