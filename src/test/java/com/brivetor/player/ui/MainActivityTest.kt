/*
 * Robolectric tests drive MainActivity against a local Xtream server that XtreamStandIn starts
 * once for the class and stops after it. Before each test, the in-memory catalogue and library
 * caches are emptied and LinkStore is pointed at that server, so each launch loads the catalogue
 * over HTTP again. A test seeds LocalLibrary or preferences, calls launch, then polls the screen
 * through waitFor, shown and card while idling the main looper, because loading happens off the
 * main thread and posts its results back. Assertions read visible texts and the activity's fields,
 * and check server.requests for the calls that were made.
 */
package com.brivetor.player.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lusoplay.player.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import unnamed.CatalogCache
import unnamed.Channel
import unnamed.ContentKind
import unnamed.LinkStore
import unnamed.LocalLibrary
import unnamed.XtreamStandIn
import unnamed.loadHomeCarousel
import kotlinx.coroutines.runBlocking

/** The main screen against the stand-in of the user's Xtream server. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Shared by every test in the class: one server and three channels whose ids are stream ids
     * that server serves, as the play URL ending in 2001.mp4 and the short EPG request for 101
     * show.
     */
    companion object {
        lateinit var server: XtreamStandIn

        @BeforeClass @JvmStatic
        fun startServer() {
            server = XtreamStandIn.start()
        }

        @AfterClass @JvmStatic
        fun stopServer() = server.stop()

        /**
         * Built with the positional Channel constructor. The tests rely on id, name, kind and
         * extension, which end up in play URLs such as .../2001.mp4 and .../2002.mkv.
         */
        val fuga = Channel("2001", "A Fuga", "", ContentKind.MOVIE, "mp4", 0, 1704326400L, "20", 1)
        val storm = Channel("2002", "Noite de Tempestade", "", ContentKind.MOVIE, "mkv", 0, 1704412800L, "20", 2)
        val news = Channel("101", "Notícias 24", "", ContentKind.LIVE, "ts", 3, 1704067200L, "1", 1)
    }

    /**
     * The Robolectric application, used as the Context for LinkStore, LocalLibrary and every
     * launch intent.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Holds the controller from the latest launch, so a test can send new intents to the same
     * activity or walk it through its lifecycle.
     */
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun signIn() {
        // These caches are reached through their class rather than an instance. Without clearing
        // them, one test's catalogue, saved lists or queued removals would show up in the next
        // test.
        CatalogCache.memory.clear()
        LocalLibrary.listCache.clear()
        LocalLibrary.pendingRemovals.clear()
        // Host, user and password are saved before launch, so the screen finds a line configured
        // for this server.
        LinkStore(app).apply {
            saveHost(server.baseUrl)
            setUsername(server.user)
            setPassword(server.password)
        }
    }

    /** Starts the screen and lets start-up finish (its second prepare included) unless the server is down. */
    private fun launch(vararg extras: Pair<String, Any>, serverUp: Boolean = true): MainActivity {
        val intent = Intent(app, MainActivity::class.java)
        // Only Boolean and String values are supported. Any other value type fails the String cast
        // with ClassCastException.
        for ((key, value) in extras) if (value is Boolean) intent.putExtra(key, value) else intent.putExtra(key, value as String)
        // setup() takes the activity through create, start and resume and makes it visible, all in
        // one call.
        controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        val a = controller.get()
        if (serverUp) {
            // Non-empty series categories mark the end of the catalogue load. The short sleep and
            // the final idle then let work posted after that point run before the test looks at
            // the screen.
            waitFor { a.viewModel.categories(ContentKind.SERIES).isNotEmpty() }
            Thread.sleep(100)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return a
    }

    private fun waitFor(what: () -> Boolean) {
        // Polls within an 8-second budget and idles the main looper between checks, so callbacks
        // from background loads are delivered. A condition that is already true returns at once
        // without idling. An expired budget fails with IllegalStateException from check.
        val deadline = System.currentTimeMillis() + 8000
        while (!what()) {
            shadowOf(Looper.getMainLooper()).idle()
            check(System.currentTimeMillis() < deadline) { "timed out" }
            Thread.sleep(20)
        }
    }

    /** The texts the grid shows now: row and card titles, headers, programmes. */
    private fun shown(a: MainActivity): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            // A TextView counts when its own visibility is VISIBLE. The walk is depth-first in
            // child order, so texts come out in layout order, for example a row header before its
            // cards.
            if (v is TextView && v.visibility == View.VISIBLE && v.text.isNotEmpty()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(a.grid)
        return out
    }

    private fun card(a: MainActivity, title: String): View {
        // First waits until the title is on screen. It then searches only the poster_title of the
        // grid's direct children, so a title shown anywhere else, such as in a row header, ends in
        // an AssertionError carrying that title.
        waitFor { title in shown(a) }
        for (i in 0 until a.grid.childCount) {
            val child = a.grid.getChildAt(i)
            if (child.findViewById<TextView>(R.id.poster_title)?.text == title) return child
        }
        throw AssertionError(title)
    }

    // --- issue 12 ---

    @Test
    fun startupLoadsTheCatalogueThenShowsTheAskedScreen() {
        // Even with the series destination, start-up must load the whole catalogue: the test waits
        // for six live channels and "Cidade Nova", and both the live and the VOD lists must have
        // been requested.
        val a = launch("mainDestination" to "series")
        waitFor { a.viewModel.getLiveChannels().size == 6 && "Cidade Nova" in shown(a) }
        assertTrue(server.requests("get_live_streams").isNotEmpty())
        assertTrue(server.requests("get_vod_streams").isNotEmpty())
        assertTrue("A Herdade" in shown(a))
        // The chips come from the series categories: "Todas" first, then each category by name.
        assertEquals(listOf("Todas", "Drama"), (0 until a.categoryBar.childCount).map { (a.categoryBar.getChildAt(it) as TextView).text })
    }

    @Test
    fun homeRowsInTheirOrder() {
        // Progress is saved for storm first and for fuga last, and the resulting row list is
        // headed by a row titled after fuga.
        LocalLibrary(app).apply {
            saveProgress(storm, 600_000, 5_400_000)
            saveProgress(fuga, 1_200_000, 5_400_000)
            addToHistory(news)
            removeFavourite(storm)
        }
        val a = launch()
        waitFor { a.homeRows.size == 7 }
        assertEquals(listOf("A Fuga", "Continuar a ver", "Voltar à TV", "Favoritos", "Recomendado para si",
            "Filmes adicionados recentemente", "Séries adicionadas recentemente"), a.homeRows.map { it.title })
        // Newest first by `added`; the resume item is not recommended again.
        assertEquals(listOf("Noite de Tempestade"), a.homeRows[4].items!!.map { (it as Channel).name })
        assertEquals(listOf("O Vizinho do Lado", "Noite de Tempestade", "A Fuga"), a.homeRows[5].items!!.map { (it as Channel).name })
        // Fuga's remaining time is 5_400_000 − 1_200_000 = 4_200_000 ms, which is 70 minutes,
        // shown as "1 h 10 min".
        waitFor { "Faltam 1 h 10 min" in shown(a) }
        // On home, the grid runs on the carousel adapter instead of the poster adapter.
        assertSame(a.carousel, a.grid.adapter)
    }

    @Test
    fun emptyLibraryWithoutCatalogueShowsTheMessage() {
        LinkStore(app).saveHost("http://127.0.0.1:9")
        // With serverUp false, launch returns without waiting for categories, so only the empty
        // view is awaited here.
        val a = launch(serverUp = false)
        waitFor { a.empty.visibility == View.VISIBLE }
        assertEquals("A sua biblioteca aparecerá aqui assim que o catálogo estiver disponível.", a.empty.text.toString())
        assertTrue(a.homeRows.isEmpty())
    }

    @Test
    fun lateHomeResultIsDropped() {
        val a = launch("mainDestination" to "movies")
        waitFor { "A Fuga" in shown(a) }
        // A result for an older home request, then one that arrives after home was left.
        a.homeShown = true
        runBlocking { loadHomeCarousel(a.homeRequestId - 1, a, null, arrayListOf(fuga), arrayListOf<Any>(), listOf(fuga), null) }
        a.homeShown = false
        runBlocking { loadHomeCarousel(a.homeRequestId, a, null, arrayListOf(fuga), arrayListOf<Any>(), listOf(fuga), null) }
        // Neither the stale result nor the late one may fill the rows or take the grid away from
        // the poster adapter that the movies screen set.
        assertTrue(a.homeRows.isEmpty())
        assertSame(a.posters, a.grid.adapter)
    }

    @Test
    fun destinationsFromExtrasNewIntentAndTheSavedStartScreen() {
        LocalLibrary(app).addToHistory(storm)
        // The saved start screen applies when the intent names no destination. History holds only
        // storm, so the recent screen shows it.
        LinkStore(app).setMainDestination("recent")
        val a = launch()
        waitFor { "Noite de Tempestade" in shown(a) }
        // In the same intent, the search request wins over the home destination: the grid shows
        // only the hit for the query, and the query appears in the search field.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("mainDestination", "home")
            .putExtra("openSearch", true).putExtra("searchQuery", "vizinho"))
        waitFor { shown(a) == listOf("O Vizinho do Lado") }
        assertEquals("vizinho", a.searchInput.text.toString())
        // A later intent that carries only a destination leaves search and shows the full movie
        // grid.
        controller.newIntent(Intent(app, MainActivity::class.java).putExtra("mainDestination", "movies"))
        waitFor { shown(a).containsAll(listOf("A Fuga", "O Vizinho do Lado")) }
    }

    @Test
    fun menuOpensTheOtherScreens() {
        // A custom entry is read from the JSON list stored under nav_layout_ plus the user name.
        // Its root value reaches CustomMenuActivity as the menu_root extra.
        LinkStore(app).preferences.edit().putString("nav_layout_" + server.user, """[{"title": "Desporto", "root": "desporto"}]""").commit()
        val a = launch()
        a.findViewById<View>(R.id.main_menu_button).performClick()
        assertEquals(View.VISIBLE, a.menu.visibility)
        // first throws NoSuchElementException when no menu row carries the label.
        fun entry(label: String) = (0 until a.menu.childCount).map { a.menu.getChildAt(it) as TextView }.first { it.text == label }
        entry("TV em direto").performClick()
        assertEquals("com.brivetor.player.ui.LiveActivity", shadowOf(a).nextStartedActivity.component!!.className)
        entry("Definições").performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
        // Reopens the menu before the custom entry is chosen. The check after that click shows
        // that an entry which starts another screen also closes the menu.
        a.setMenuOpen(true)
        entry("Desporto").performClick()
        val custom = shadowOf(a).nextStartedActivity
        assertEquals(CustomMenuActivity::class.java.name, custom.component!!.className)
        assertEquals("desporto", custom.getStringExtra("menu_root"))
        assertEquals(View.GONE, a.menu.visibility)
        // Séries switches this same screen to series instead of starting another activity.
        entry("Séries").performClick()
        waitFor { "A Herdade" in shown(a) }
    }

    @Test
    fun openingAnItemPlaysItOrUsesTheAlternatePlayer() {
        val a = launch("mainDestination" to "movies")
        card(a, "A Fuga").performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // Movie URLs follow host/movie/user/password/id.extension, with the extension taken from
        // the channel.
        assertEquals(server.baseUrl + "/movie/${server.user}/${server.password}/2001.mp4", play.getStringExtra("url"))
        assertEquals("A Fuga", play.getStringExtra("title"))
        assertEquals("MOVIE", play.getStringExtra("kind"))
        assertFalse(play.getBooleanExtra("live", true))
        // Opening a movie also puts it first in history.
        assertEquals("A Fuga", LocalLibrary(app).getHistory().map { (it as Channel).name }.first())
        card(a, "Noite de Tempestade").performLongClick()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Position 1 in the long-press choices opens the item in VlcPlayerActivity instead of
        // PlayerActivity.
        dialog.listView.performItemClick(null, 1, 1)
        assertEquals(VlcPlayerActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    // --- issue 13 ---

    private fun chips(a: MainActivity) = (0 until a.categoryBar.childCount).map { (a.categoryBar.getChildAt(it) as TextView).text.toString() }

    /**
     * Reads the ListAdapter's current list rather than the views, so items that are off screen
     * count too, in the order they were submitted.
     */
    private fun titles(a: MainActivity) = a.posters.currentList.map { it.title }

    @Test
    fun browsingByKindAndCategoryLeavesHiddenCategoriesOut() {
        val a = launch("mainDestination" to "series")
        waitFor { "A Herdade" in shown(a) }
        // Switching to movies rebuilds the bar with a chip for each movie category and shows all
        // three movies under "Todas".
        a.findViewById<View>(R.id.main_tab_movies).performClick()
        waitFor { chips(a) == listOf("Todas", "Ação", "Comédia") && titles(a).size == 3 }
        // Index 1 is the first real category, because index 0 is "Todas".
        a.categoryBar.getChildAt(1).performClick()
        waitFor { titles(a) == listOf("A Fuga", "Noite de Tempestade") }
        assertEquals("Ação", a.selectedCategory)
        assertTrue(a.categoryBar.getChildAt(1).isSelected)
        // Hidden categories are stored per user as a set of category ids under a key for each
        // kind. Hiding id 21 removes the "Comédia" chip once the tab is tapped again, while the
        // "Ação" selection and its two films stay.
        app.getSharedPreferences("category_prefs_" + server.user, 0).edit().putStringSet("hidden_MOVIE", setOf("21")).commit()
        a.findViewById<View>(R.id.main_tab_movies).performClick()
        waitFor { chips(a) == listOf("Todas", "Ação") && titles(a) == listOf("A Fuga", "Noite de Tempestade") }
    }

    @Test
    fun searchListsTheHitsOfTheChosenKind() {
        // Opens directly in search with an empty query. Each kind button runs the search on the
        // text typed so far.
        val a = launch("openSearch" to true, "searchQuery" to "")
        a.searchInput.setText("desporto")
        a.findViewById<View>(R.id.main_search_live).performClick()
        waitFor { titles(a) == listOf("Desporto 1", "Desporto 2") }
        a.findViewById<View>(R.id.main_search_movies).performClick()
        // A kind with no hits empties the list and shows the no-results message.
        waitFor { a.empty.visibility == View.VISIBLE && titles(a).isEmpty() }
        assertEquals("Sem resultados.", a.empty.text.toString())
    }

    @Test
    fun seriesListsSeasonsAndAnEpisodePlays() {
        val a = launch("mainDestination" to "series")
        card(a, "A Herdade").performClick()
        // Each season is a header row "series · Temporada n", followed by its episodes as "number.
        // title", with seasons in order.
        waitFor { titles(a) == listOf("A Herdade · Temporada 1", "1. A Chegada", "2. A Vindima", "A Herdade · Temporada 2", "1. O Regresso") }
        card(a, "1. A Chegada").performClick()
        val play = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, play.component!!.className)
        // An episode plays from the series path with its own id and extension, and the kind extra
        // becomes EPISODE.
        assertEquals(server.baseUrl + "/series/${server.user}/${server.password}/30111.mkv", play.getStringExtra("url"))
        assertEquals("EPISODE", play.getStringExtra("kind"))
    }

    @Test
    fun favouritesAndRecentListTheLibrary() {
        LocalLibrary(app).apply {
            removeFavourite(storm)
            removeFavourite(news)
            addToHistory(fuga)
        }
        val a = launch("mainDestination" to "favourites")
        // The favourites screen lists the two channels passed to removeFavourite, live channel
        // first. The recent screen lists only the history entry.
        waitFor { titles(a) == listOf("Notícias 24", "Noite de Tempestade") }
        // show switches the destination in place, without a new intent.
        a.show("recent")
        waitFor { titles(a) == listOf("A Fuga") }
    }

    @Test
    fun cardsShowProgressFavouriteMarkAndTheProgrammeFetchedOnce() {
        LocalLibrary(app).apply {
            saveProgress(fuga, 1_200_000, 5_400_000)
            removeFavourite(fuga)
            removeFavourite(news)
        }
        val a = launch("mainDestination" to "favourites")
        val fugaCard = card(a, "A Fuga")
        assertEquals(View.VISIBLE, fugaCard.findViewById<View>(R.id.poster_favourite).visibility)
        val bar = fugaCard.findViewById<android.widget.ProgressBar>(R.id.poster_progress)
        assertEquals(View.VISIBLE, bar.visibility)
        // The bar shows 22 for 1_200_000 of 5_400_000 ms, which is about 22 %.
        assertEquals(22, bar.progress)
        val info = card(a, "Notícias 24").findViewById<TextView>(R.id.poster_info)
        waitFor { info.visibility == View.VISIBLE }
        // The programme line fills in asynchronously and matches the entry stored in epgCache for
        // stream 101.
        assertEquals(a.epgCache.get("101")!!.title, info.text.toString())
        // Rebinding every card must reuse the cached programme: once the pending fetches drain,
        // the server has seen only one short EPG request for 101.
        a.posters.notifyDataSetChanged()
        waitFor { a.pendingEpgFetches.isEmpty() }
        assertEquals(1, server.requests("get_short_epg&stream_id=101").size)
    }

    @Test
    fun notificationAnswerRecreatesOrResetsTheScreen() {
        val a = launch()
        // Start-up asks for the notification permission and flags the screen for recreation until
        // the answer comes back.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf("android.permission.POST_NOTIFICATIONS"), asked.requestedPermissions.toList())
        assertTrue(a.pendingRecreate)
        a.show("movies")
        // -1 is PackageManager.PERMISSION_DENIED. A denial clears the pending recreate and returns
        // the screen to home, away from the movies shown just before.
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(-1))
        assertFalse(a.pendingRecreate)
        assertTrue(a.homeShown)
    }

    // --- issue 19 ---

    @Test
    fun comingBackShowsWhatWasPlayedOnTheServerNowSaved() {
        val a = launch("mainDestination" to "movies")
        val bar = card(a, "Noite de Tempestade").findViewById<View>(R.id.poster_progress)
        // Storm has no saved progress yet, so its bar is hidden.
        assertEquals(View.GONE, bar.visibility)
        // Meanwhile the player kept its place and moved the line to another server.
        LocalLibrary(app).saveProgress(storm, 600_000, 5_400_000)
        // The same server under another host name: requests still reach it, but the saved host
        // string changes.
        val moved = server.baseUrl.replace("127.0.0.1", "localhost")
        LinkStore(app).saveHost(moved)
        // A full round trip to the background and back. The visible bar and the new URL show that
        // the screen re-reads progress and the host on return.
        controller.pause().stop().restart().start().resume()
        waitFor { bar.visibility == View.VISIBLE }
        card(a, "Noite de Tempestade").performClick()
        assertEquals("$moved/movie/${server.user}/${server.password}/2002.mkv", shadowOf(a).nextStartedActivity.getStringExtra("url"))
        a.show("home")
        // With storm's progress saved, home's first row is storm. Saving fuga later and cycling
        // again puts fuga first, so the most recently saved progress leads.
        waitFor { a.homeRows.firstOrNull()?.title == "Noite de Tempestade" }
        LocalLibrary(app).saveProgress(fuga, 1_200_000, 5_400_000)
        controller.pause().stop().restart().start().resume()
        waitFor { a.homeRows.firstOrNull()?.title == "A Fuga" }
    }
}
