package com.brivetor.player.ui

import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.AppConfig
import unnamed.BaseActivity
import unnamed.CarouselAdapter
import unnamed.CatalogCache
import unnamed.CategoryPrefs
import unnamed.Channel
import unnamed.ChannelFilter
import unnamed.ContentKind
import unnamed.EpgCache
import unnamed.EpgEntry
import unnamed.EpgFetchCoroutine
import unnamed.HomeRow
import unnamed.LoadListCoroutine
import unnamed.LocalLibrary
import unnamed.MainActivityAction
import unnamed.MainViewModel
import unnamed.MenuSection
import unnamed.MenuTarget
import unnamed.NavLayouts
import unnamed.OpenMode
import unnamed.PlaybackRequest
import unnamed.PosterAdapter
import unnamed.PosterRow
import unnamed.Prefs
import unnamed.SearchCoroutine
import unnamed.SuspendFunction
import unnamed.UserAgents
import unnamed.XtreamApi
import unnamed.loadHomeCarousel
import unnamed.startupActivity
import unnamed.channelLoadJob
import unnamed.SortMode
import unnamed.ZapperChannel
import kotlin.jvm.internal.Ref

/**
 * The main screen: the home rows, movies and series by category, search, a series' episodes,
 * favourites and history, and the menu to the other screens. Its jobs and callbacks are in
 * unnamed (ActivityStartupCoroutine, HomeCarouselContinuation, LoadListCoroutine, SearchCoroutine,
 * EpgFetchCoroutine, MainActivityAction). LiveActivity opens it with the extras mainDestination
 * ("home", "movies", "series", "favourites", "recent"), openSearch and searchQuery; without them
 * the saved start screen shows.
 */
class MainActivity : BaseActivity() {
    lateinit var prefs: Prefs
    lateinit var library: LocalLibrary
    lateinit var categoryPrefs: CategoryPrefs
    lateinit var api: XtreamApi
    lateinit var viewModel: MainViewModel
    lateinit var epgCache: EpgCache
    /** Stream ids whose programme is being fetched; EpgFetchCoroutine removes each when done. */
    val pendingEpgFetches: MutableSet<String> = HashSet()

    lateinit var loading: ProgressBar
    lateinit var empty: TextView
    lateinit var grid: RecyclerView
    lateinit var searchInput: EditText
    lateinit var carousel: CarouselAdapter
    lateinit var posters: PosterAdapter
    lateinit var menu: LinearLayout
    lateinit var categoryBar: LinearLayout
    private lateinit var postersLayout: GridLayoutManager

    /** Raised by every home load; a home result for an older number is dropped. */
    var homeRequestId = 0
    var homeShown = false
    var homeRows: List<HomeRow> = emptyList()
    /** Raised by every list load; a list result for an older number is dropped. */
    var listRequestId = 0

    @JvmField var contentKind = ContentKind.MOVIE
    /** The chosen category's name; "" lists the whole kind. */
    @JvmField var selectedCategory = ""
    @JvmField var selectedGroup: String? = null
    @JvmField var searchKind = ContentKind.MOVIE
    /** Set while the notification question is open: its answer rebuilds or resets the screen. */
    @JvmField var pendingRecreate = false
    @JvmField var permissionCallback: ((Boolean) -> Unit)? = null
    @JvmField val permissionHelper = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        permissionCallback?.invoke(granted)
    }

    companion object {
        const val REQUEST_CODE = 1

        /**
         * Shows the screen the intent asks for (mainDestination, then openSearch with searchQuery),
         * or the saved start screen. Start-up calls it again once the catalogue is in.
         */
        @JvmStatic
        fun prepare(activity: MainActivity) {
            val intent = activity.intent
            activity.show(intent.getStringExtra("mainDestination") ?: activity.prefs.mainDestination())
            if (intent.getBooleanExtra("openSearch", false)) {
                activity.openSearch(intent.getStringExtra("searchQuery").orEmpty())
            }
        }

        /** Opens the item in the player; a series opens its episodes. */
        @JvmStatic
        fun openItem(activity: MainActivity, request: PlaybackRequest) {
            activity.openItems(request, OpenMode.PLAYER)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        prefs = Prefs(this)
        library = LocalLibrary(this)
        categoryPrefs = CategoryPrefs(this, prefs.username())
        epgCache = EpgCache(this, prefs.username())
        api = XtreamApi(prefs.serverUrl(), prefs.username(), prefs.password(), CatalogCache(this, prefs.username()),
            UserAgents.userAgent(this, AppConfig.brandName))
        viewModel = MainViewModel(api)
        loading = findViewById(R.id.main_loading)
        empty = findViewById(R.id.main_empty)
        grid = findViewById(R.id.main_grid)
        searchInput = findViewById(R.id.main_search)
        menu = findViewById(R.id.main_menu)
        categoryBar = findViewById(R.id.main_categories)
        UserAgents.applyAccent(loading, prefs.accentColor())

        // Home cards open on a click and offer the alternate player on a long press. Rows come
        // whole, so the lazy row and page loaders have nothing to add.
        carousel = CarouselAdapter(prefs.accentColor(), { _, done -> done(null) }, { _, _ -> Pair(emptyList(), null) }, {},
            { MainActivityAction(this, 0).invoke(it) }, ::showOpenChoices)
        // Catalogue cards: a live channel's programme, a click opens, a long press offers the
        // alternate player, the favourite mark and the saved progress.
        val span = (resources.displayMetrics.widthPixels / UserAgents.cardWidth(this)).coerceAtLeast(2)
        posters = PosterAdapter(span, SuspendFunction(::requestEpg),
            { it.kind == ContentKind.LIVE && !categoryPrefs.isEpgDisabled(it) },
            { MainActivityAction(this, 0).invoke(it); true },
            { showOpenChoices(it); true },
            { MainActivityAction(this, 2).invoke(it) as Boolean })
        posters.progressOf = { MainActivityAction(this, 1).invoke(it) as Int }
        postersLayout = GridLayoutManager(this, span).apply {
            // Headers and channel rows take the whole width; posters one column.
            spanSizeLookup = object : GridLayoutManager.SpanSizeLookup() {
                override fun getSpanSize(position: Int) = if (posters.viewTypeAt(position) == 2) 1 else span
            }
        }

        findViewById<View>(R.id.main_menu_button).setOnClickListener { setMenuOpen(menu.visibility != View.VISIBLE) }
        for (target in MenuTarget.entries) {
            addMenuEntry(target.label) {
                setMenuOpen(false)
                MainActivityAction(this, 12).invoke(target)
            }
        }
        // The operator's sections (nav_layout_<user>), each a folder of its custom menu.
        for (item in NavLayouts.load(this, prefs.username())?.items.orEmpty()) {
            val section = MenuSection(item.title, item.root)
            addMenuEntry(section.title) { MainActivityAction(this, 13).invoke(section) }
        }
        findViewById<View>(R.id.main_tab_movies).setOnClickListener { MainActivityAction(this, 7).invoke(ContentKind.MOVIE) }
        findViewById<View>(R.id.main_tab_series).setOnClickListener { MainActivityAction(this, 7).invoke(ContentKind.SERIES) }
        findViewById<View>(R.id.main_search_movies).setOnClickListener { MainActivityAction(this, 9).invoke(ContentKind.MOVIE) }
        findViewById<View>(R.id.main_search_series).setOnClickListener { MainActivityAction(this, 9).invoke(ContentKind.SERIES) }
        findViewById<View>(R.id.main_search_live).setOnClickListener { MainActivityAction(this, 9).invoke(ContentKind.LIVE) }
        searchInput.setOnEditorActionListener { _, action, _ ->
            if (action == EditorInfo.IME_ACTION_SEARCH) applySearch(searchInput.text.toString())
            action == EditorInfo.IME_ACTION_SEARCH
        }

        lifecycleScope.launch { startupActivity() }

        // Android 13 and later ask for notifications when the screen first opens; the answer
        // rebuilds the screen (granted) or resets it.
        if (savedInstanceState == null && Build.VERSION.SDK_INT >= 33 &&
            checkSelfPermission("android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED
        ) {
            pendingRecreate = true
            MainActivityAction(this, 10).invoke(MainActivityAction(this, 11))
        }
    }

    /**
     * Back in front (from the player, say): a server or credentials saved meanwhile get a new api,
     * the home is loaded again with what was played, and the cards shown rebind their badges.
     */
    override fun onRestart() {
        super.onRestart()
        if (listOf(api.host, api.user, api.pass) != listOf(prefs.serverUrl(), prefs.username(), prefs.password())) {
            api = XtreamApi(prefs.serverUrl(), prefs.username(), prefs.password(), CatalogCache(this, prefs.username()),
                UserAgents.userAgent(this, AppConfig.brandName))
        }
        if (homeShown) showHome()
        posters.notifyItemRangeChanged(0, posters.itemCount, "badges")
    }

    /** LiveActivity brings this screen forward (CLEAR_TOP | SINGLE_TOP) with a new destination. */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        prepare(this)
    }

    private fun addMenuEntry(label: String, onClick: () -> Unit) {
        val entry = layoutInflater.inflate(R.layout.item_menu_entry, menu, false) as TextView
        entry.text = label
        entry.setOnClickListener { onClick() }
        menu.addView(entry)
    }

    fun setMenuOpen(open: Boolean) {
        menu.visibility = if (open) View.VISIBLE else View.GONE
        if (open) menu.getChildAt(0)?.requestFocus()
    }

    fun show(destination: String) {
        when (destination) {
            "movies" -> showKind(ContentKind.MOVIE)
            "series" -> showSeries(null)
            "favourites" -> showFavourites(null)
            "recent" -> showRecent()
            else -> showHome()
        }
    }

    /** The bars above the list: the kind tabs with the categories, or the search bar. */
    private fun showBars(tabs: Boolean, search: Boolean) {
        setMenuOpen(false)
        findViewById<View>(R.id.main_tabs).visibility = if (tabs) View.VISIBLE else View.GONE
        findViewById<View>(R.id.main_category_scroll).visibility = if (tabs) View.VISIBLE else View.GONE
        findViewById<View>(R.id.main_search_bar).visibility = if (search) View.VISIBLE else View.INVISIBLE
    }

    fun showHome() {
        showBars(tabs = false, search = false)
        val requestId = ++homeRequestId
        homeShown = true
        loading.visibility = View.VISIBLE
        empty.visibility = View.GONE
        // The newest saved position is the resume card; the others make "Continuar a ver".
        val progress = library.loadProgress()
        val resume = progress.firstOrNull()
        lifecycleScope.launch {
            loadHomeCarousel(requestId, this@MainActivity, resume, ArrayList(progress.drop(1)),
                ArrayList(library.getRecentLive(20)), library.getFavourites(), resume?.item)
        }
    }

    /** The home rows are attached: the list takes the focus, so the remote starts on the first row. */
    fun refreshHomeState() {
        grid.requestFocus()
    }

    /** Starts a list load: home results still on their way are dropped from now on. */
    private fun startList(): Int {
        homeShown = false
        loading.visibility = View.VISIBLE
        empty.visibility = View.GONE
        return ++listRequestId
    }

    private fun showRows(rows: List<*>, emptyText: String) {
        loading.visibility = View.GONE
        empty.text = emptyText
        empty.visibility = if (rows.isEmpty()) View.VISIBLE else View.GONE
        if (grid.adapter !== posters) {
            grid.layoutManager = postersLayout
            grid.adapter = posters
        }
        @Suppress("UNCHECKED_CAST")
        posters.submitRows(rows as List<PosterRow>, null)
    }

    /** A card for a catalogue item: live channels as rows with their programme, the rest as posters. */
    private fun rowOf(item: Channel) = PosterRow(item.name, item.icon, item, item.kind == ContentKind.LIVE)

    fun showKind(kind: ContentKind) {
        contentKind = kind
        selectedCategory = ""
        selectedGroup = null
        loadItems(-1, true, false)
    }

    /** Null lists the series catalogue; a series lists its seasons and episodes. */
    fun showSeries(series: Channel?) {
        if (series == null) {
            showKind(ContentKind.SERIES)
            return
        }
        showBars(tabs = false, search = false)
        val requestId = startList()
        lifecycleScope.launch {
            val seasons = withContext(Dispatchers.IO) {
                runCatching { api.getSeriesInfo(series.id).second }.getOrDefault(emptyList())
            }
            if (requestId != listRequestId || homeShown) return@launch
            showRows(seasons.flatMap { (season, episodes) ->
                listOf(PosterRow("${series.name} · Temporada $season", "", null)) + episodes.map(::rowOf)
            }, "Sem episódios.")
            grid.scrollToPosition(0)
        }
    }

    /** The library's favourites, all kinds when kind is null. */
    fun showFavourites(kind: ContentKind?) {
        showBars(tabs = false, search = false)
        startList()
        showRows(library.getFavourites().filterIsInstance<Channel>().filter { kind == null || it.kind == kind }.map(::rowOf),
            "Ainda não tem favoritos.")
    }

    fun showRecent() {
        showBars(tabs = false, search = false)
        startList()
        showRows(library.getHistory().filterIsInstance<Channel>().map(::rowOf), "Ainda não viu nada.")
    }

    /** The live TV screen, started by its class name. */
    fun showLiveTv() {
        startActivity(Intent().setClassName(this, "com.brivetor.player.ui.LiveActivity"))
    }

    fun openSearch(query: String) {
        showBars(tabs = false, search = true)
        searchInput.setText(query)
        searchInput.requestFocus()
        applySearch(query)
    }

    /** Searches the cached catalogue of searchKind; a blank query lists the whole kind. */
    fun applySearch(query: String) {
        val requestId = startList()
        lifecycleScope.launch {
            LoadListCoroutine({ rows ->
                if (requestId == listRequestId && !homeShown) showRows(rows, "Sem resultados.")
            }, this@MainActivity, searchKind, query)
        }
    }

    /**
     * Blocking. The kind's items, or the search hits for it, as cards; items of hidden categories
     * are left out. A catalogue the server cannot give lists nothing.
     */
    fun loadList(kind: ContentKind, search: String): List<*> {
        val visible = MainActivityAction(this, 3)
        return runCatching {
            if (search.isBlank()) api.getItemsByCategory(kind, "") else api.search(search, listOf(kind), 200)
        }.getOrDefault(emptyList()).filter { visible.invoke(it) as Boolean }.map(::rowOf)
    }

    /**
     * Lists contentKind in the chosen category (the whole kind for ""), with the category bar
     * rebuilt: hidden categories are left out. reset scrolls to the top, else a position >= 0 is
     * scrolled to; focus gives the list the focus.
     */
    fun loadItems(position: Int, reset: Boolean, focus: Boolean) {
        showBars(tabs = true, search = false)
        val requestId = startList()
        val categories = categoryPrefs.applyTo(contentKind, viewModel.categories(contentKind))
        categoryBar.removeAllViews()
        for (name in listOf("") + categories.map { it.name }) {
            val chip = layoutInflater.inflate(R.layout.item_menu_entry, categoryBar, false) as TextView
            chip.text = name.ifEmpty { "Todas" }
            chip.tag = name
            chip.setOnClickListener { MainActivityAction(this, 8).invoke(name) }
            categoryBar.addView(chip)
        }
        refreshSelection()
        findViewById<View>(R.id.main_tab_movies).isSelected = contentKind == ContentKind.MOVIE
        findViewById<View>(R.id.main_tab_series).isSelected = contentKind == ContentKind.SERIES
        val onLoaded: (List<*>) -> Unit = { rows ->
            if (requestId == listRequestId && !homeShown) {
                showRows(rows, "Sem conteúdo nesta categoria.")
                if (reset) grid.scrollToPosition(0) else if (position >= 0) grid.scrollToPosition(position)
                if (focus) grid.requestFocus()
            }
        }
        // The job gets the kind, category and sort as they are now, each in a ref it reads once.
        fun <T> ref(value: T) = Ref.ObjectRef<T>().apply { element = value }
        val category = categories.firstOrNull { it.name == selectedCategory }
        val visible = ChannelFilter { MainActivityAction(this, 3).invoke(it) as Boolean }
        lifecycleScope.launch {
            channelLoadJob(ref(contentKind), ref(category), visible, "", ref(prefs.sortMode("main")), onLoaded)
        }
    }

    /**
     * The loader channelLoadJob hands its refs to: the kind's items in the category (the whole
     * kind, or the hits for a non-blank extra text, when category is null), kept by filter, in
     * sort's order, as cards for onLoaded.
     */
    suspend fun load(kind: ContentKind, category: ZapperChannel?, filter: ChannelFilter, extra: Any?, sort: SortMode, onLoaded: (List<*>) -> Unit) {
        val sorted: (List<*>) -> Unit = { rows -> onLoaded(sort.sort(rows.mapNotNull { (it as PosterRow).item }).map(::rowOf)) }
        if (category == null) {
            LoadListCoroutine(sorted, this, kind, extra as? String ?: "")
            return
        }
        // SearchCoroutine gives the category's cards, or a failure that lists nothing.
        @Suppress("UNCHECKED_CAST")
        val body = SearchCoroutine(this, category, filter, null) as suspend CoroutineScope.() -> Any?
        sorted(withContext(Dispatchers.IO, body) as? List<*> ?: emptyList<Any>())
    }

    /** Marks the chosen category in the category bar. */
    fun refreshSelection() {
        for (i in 0 until categoryBar.childCount) {
            val chip = categoryBar.getChildAt(i)
            chip.isSelected = chip.tag == selectedCategory
        }
    }

    /** After the notification question was refused: the start screen again, from the top. */
    fun resetState() {
        selectedCategory = ""
        selectedGroup = null
        prepare(this)
    }

    /** A long press: open the item, or open it in the alternate player; ★ marks a favourite. */
    fun showOpenChoices(channel: Channel) {
        val request = PlaybackRequest(channel.name, api.getStreamUrl(channel), channel)
        val favourite = MainActivityAction(this, 6).invoke(channel) as Boolean
        AlertDialog.Builder(this)
            .setTitle(if (favourite) "★ " + channel.name else channel.name)
            .setItems(arrayOf("Abrir", "Abrir no leitor alternativo")) { _, which ->
                MainActivityAction(this, if (which == 0) 5 else 4).invoke(request)
            }
            .show()
    }

    /**
     * A series opens its episodes. Anything else goes into the history and plays: in PlayerActivity,
     * or in the fallback player (VlcPlayerActivity) for ALTERNATE, with the extras the player reads.
     */
    fun openItems(request: PlaybackRequest, mode: OpenMode) {
        val channel = request.channel
        if (channel.kind == ContentKind.SERIES) {
            showSeries(channel)
            return
        }
        library.addToHistory(channel)
        val screen = if (mode == OpenMode.ALTERNATE) VlcPlayerActivity::class.java else PlayerActivity::class.java
        startActivity(Intent(this, screen).putExtra("url", request.url).putExtra("title", request.title)
            .putExtra("live", channel.kind == ContentKind.LIVE).putExtra("streamId", channel.id)
            .putExtra("kind", channel.kind.name).putExtra("icon", channel.icon).putExtra("archiveDays", channel.archiveDays))
    }

    /** Blocking: the programme on now, or null when the server gives none. */
    fun loadEpg(streamId: String): EpgEntry? =
        runCatching { api.getShortEpg(2, streamId).firstOrNull { !it.isOver() } }.getOrNull()

    /** A live card's programme: from the cache, else fetched once (a fetch under way is not repeated). */
    fun requestEpg(streamId: String, onLoaded: (EpgEntry) -> Unit) {
        val cached = epgCache.get(streamId)
        if (cached != null) {
            onLoaded(cached)
        } else if (pendingEpgFetches.add(streamId)) {
            lifecycleScope.launch { EpgFetchCoroutine(this@MainActivity, streamId, onLoaded) }
        }
    }
}
