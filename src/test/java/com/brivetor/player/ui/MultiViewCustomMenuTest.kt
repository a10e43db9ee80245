/*
 * Robolectric tests open MultiViewActivity and CustomMenuActivity the way the app does, against a
 * local Xtream server that XtreamStandIn starts for the class. pointAt writes the host,
 * credentials, remembered multi-view channels and custom menu JSON into Prefs before each screen
 * is built. multiView hands the live channel list over through a ChannelContexts token. Tests then
 * act through views and dialogs, poll with waitFor while idling the main looper, and check the
 * saved preference strings, the player volumes and the stream paths the server received.
 */
package com.brivetor.player.ui

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.ChannelContexts
import unnamed.ContentKind
import unnamed.CustomMenuAdapter
import unnamed.Prefs
import unnamed.XtreamStandIn
import unnamed.xtreamSource

/** The multi-view and custom-menu screens as the app opens them, against the Xtream stand-in. */
@RunWith(RobolectricTestRunner::class)
class MultiViewCustomMenuTest {
    companion object {
        private lateinit var server: XtreamStandIn

        @BeforeClass @JvmStatic fun start() { server = XtreamStandIn.start() }

        @AfterClass @JvmStatic fun stop() = server.stop()

        /**
         * Items point at their parent by id, and an empty parent means top level. subtitle and
         * label are optional. mappings ties an item id to the live stream it plays, so d1 opens
         * stream 103.
         */
        private const val MENU = """{"items": [
            {"id": "desporto", "parent": "", "title": "Desporto", "subtitle": "Os jogos", "label": "DESP"},
            {"id": "noticias", "parent": "", "title": "Notícias"},
            {"id": "d1", "parent": "desporto", "title": "Desporto 1 HD"},
            {"id": "n24", "parent": "noticias", "title": "Notícias 24"}],
            "mappings": {"d1": "103", "n24": "101"}}"""
    }

    /**
     * A getter, so the application is read anew each time it is used.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    private fun pointAt(s: XtreamStandIn, remembered: String = "", menu: String = "") = Prefs(app).run {
        saveHost(s.baseUrl); setUsername(s.user); setPassword(s.password)
        // Both keys are always written, so the empty defaults clear channels or a menu left by an
        // earlier test. commit stores them before the activity reads them.
        preferences.edit().putString("multiview_channels", remembered).putString("custom_menu", menu).commit()
    }

    private fun waitFor(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        // Stops after 10 seconds instead of throwing. The final assertTrue evaluates the condition
        // once more and fails with an AssertionError.
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20)
        }
        assertTrue(what())
    }

    private fun multiView(): ActivityController<MultiViewActivity> {
        // Live items from all categories (empty category id) are fetched on the test thread and
        // handed over by token. If xtreamSource returns null, !! throws.
        val token = ChannelContexts.put(app, xtreamSource(app)!!.getItemsByCategory(ContentKind.LIVE, ""))
        return Robolectric.buildActivity(MultiViewActivity::class.java,
            Intent(app, MultiViewActivity::class.java).putExtra("channelContextToken", token)).setup()
    }

    /**
     * The label text carries a speaker prefix on the tile that is currently heard.
     */
    private fun label(a: MultiViewActivity, i: Int) = a.tiles[i].view!!.findViewById<TextView>(R.id.multiview_label).text.toString()

    private fun choose(item: String) {
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val list = dialog.listView
        // Matches list items by toString, and first throws if none matches. It always reads the
        // newest dialog, so successive calls follow a menu into the dialog that menu opens.
        val i = (0 until list.adapter.count).first { list.adapter.getItem(it).toString() == item }
        list.performItemClick(list, i, i.toLong())
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tilesRestoreTheRememberedChannelsAndOnlyTheSelectedOneIsHeard() {
        // "103,101" is the remembered comma-separated stream list, and each id becomes a tile in
        // that order.
        pointAt(server, "103,101")
        val screen = multiView()
        val a = screen.get()
        waitFor { a.tiles.size == 2 }
        assertEquals(2, a.maxViews)
        assertEquals(listOf("🔊 Desporto 1", "Notícias 24"), listOf(label(a, 0), label(a, 1)))
        assertTrue(a.tiles[0].view!!.isFocused)
        // Only the selected tile plays at volume 1 while the others are muted. A click moves both
        // the sound and the speaker mark.
        assertEquals(listOf(1f, 0f), a.tiles.map { it.player.volume })
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Toque para ouvir."))
        assertFalse(server.requests("/live/demo/demo123/103.ts").isEmpty())
        a.tiles[1].view!!.performClick()
        assertEquals(listOf(0f, 1f), a.tiles.map { it.player.volume })
        assertEquals("🔊 Notícias 24", label(a, 1))
        screen.destroy()
    }

    @Test
    fun longPressChangesEnlargesAndRemovesAndTheChoiceIsRemembered() {
        pointAt(server, "103,101")
        val screen = multiView()
        val a = screen.get()
        waitFor { a.tiles.size == 2 }
        val grid = a.findViewById<GridLayout>(R.id.multiview_grid)
        a.tiles[0].view!!.performLongClick(); choose("Mudar canal"); choose("Desporto 2")
        // Each change is saved at once, and the replaced channel keeps its place in the list.
        assertEquals("104,101", Prefs(app).preferences.getString("multiview_channels", ""))
        assertFalse(server.requests("/live/demo/demo123/104.ts").isEmpty())
        a.tiles[1].view!!.performLongClick(); choose("Ampliar")
        // Enlarging leaves a single child in the grid.
        assertEquals(1, grid.childCount)
        a.tiles[1].view!!.performLongClick(); choose("Remover canal")
        assertEquals("104", Prefs(app).preferences.getString("multiview_channels", ""))
        // Room for another channel: the add cell follows the tile.
        assertEquals(2, grid.childCount)
        // After the removal, child 1 is the add cell, and picking a channel there appends it to
        // the saved list.
        grid.getChildAt(1).performClick(); choose("Notícias Regionais")
        assertEquals("104,102", Prefs(app).preferences.getString("multiview_channels", ""))
        screen.destroy()
    }

    @Test
    fun aLineWithOneConnectionIsRefused() {
        // This server configuration allows one connection. use stops the server when the block
        // ends.
        XtreamStandIn.start("src/test/resources/xtream-one-connection.json").use { solo ->
            pointAt(solo, "101")
            // Started without a channel token, the screen still finishes, shows a long toast and
            // creates no tiles.
            val a = Robolectric.buildActivity(MultiViewActivity::class.java).setup().get()
            waitFor { a.isFinishing }
            assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Esta linha só permite uma ligação."))
            assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
            assertTrue(a.tiles.isEmpty())
        }
    }

    private fun menu(root: String?): CustomMenuActivity {
        val intent = Intent(app, CustomMenuActivity::class.java)
        if (root != null) intent.putExtra("menu_root", root)
        val a = Robolectric.buildActivity(CustomMenuActivity::class.java, intent).setup().get()
        // Menus load in the background, and the loading view turning GONE marks the end of that
        // load.
        waitFor { a.loading.visibility == View.GONE }
        return a
    }

    private fun rows(a: CustomMenuActivity): RecyclerView = a.findViewById<RecyclerView>(R.id.custom_menu_list).apply {
        // Given an explicit 1080×1920 layout so the RecyclerView binds row views that getChildAt
        // can return. The layout is redone on each call, so the rows reflect the latest adapter
        // items.
        measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY))
        layout(0, 0, 1080, 1920)
    }

    /**
     * Reads the adapter's items rather than the views.
     */
    private fun titles(a: CustomMenuActivity) = (rows(a).adapter as CustomMenuAdapter).items.map { it.title }

    @Test
    fun theRootOpensAFolderAndAnEntryPlaysItsChannel() {
        pointAt(server, menu = MENU)
        val a = menu(null)
        assertEquals(listOf("Desporto", "Notícias"), titles(a))
        val sport = rows(a).getChildAt(0)
        assertEquals("DESP", sport.findViewById<TextView>(R.id.menu_label).text.toString())
        assertEquals(View.VISIBLE, sport.findViewById<View>(R.id.menu_folder).visibility)
        // A folder row shows its label and a folder mark, and clicking it lists its children in
        // place.
        sport.performClick()
        assertEquals(listOf("Desporto 1 HD"), titles(a))
        assertEquals(View.GONE, rows(a).getChildAt(0).findViewById<View>(R.id.menu_folder).visibility)
        rows(a).getChildAt(0).performClick()
        val started = shadowOf(a).nextStartedActivity
        assertEquals(PlayerActivity::class.java.name, started.component!!.className)
        // The entry plays as a live item under the mapped stream's id, and the title is the
        // channel's name rather than the menu entry's.
        assertEquals(server.baseUrl + "/live/demo/demo123/103.ts", started.getStringExtra("url"))
        assertEquals("Desporto 1", started.getStringExtra("title"))
        assertEquals("103", started.getStringExtra("streamId"))
        assertEquals("LIVE", started.getStringExtra("kind"))
        assertTrue(started.getBooleanExtra("live", false))
    }

    @Test
    fun aGivenFolderOpensAndAnUnknownOneOrNoMenuShowsNothingHere() {
        pointAt(server, menu = MENU)
        val news = menu("noticias")
        // A menu_root extra opens directly on that folder's children.
        assertEquals(listOf("Notícias 24"), titles(news))
        assertEquals(1, news.mode)
        val unknown = menu("nada")
        assertEquals(View.VISIBLE, unknown.empty.visibility)
        assertEquals("Sem conteúdo aqui.", unknown.empty.text.toString())
        // pointAt with its defaults stores an empty menu, which shows the same message at the
        // root.
        pointAt(server)
        assertEquals("Sem conteúdo aqui.", menu(null).empty.text.toString())
    }
}
