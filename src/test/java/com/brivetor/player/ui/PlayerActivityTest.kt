/*
 * Robolectric tests play streams in PlayerActivity and VlcPlayerActivity against two servers
 * started once for the class: a local Xtream server and a subtitle server run as a separate Java
 * process. Before each test the catalogue cache is cleared, Prefs gets the server's host and
 * credentials plus the subtitle server URL, and any alternative servers are removed, so tests that
 * add unreachable hosts start from one known server. openLive builds the intent the live screen
 * would send. waitFor advances the main looper's clock so timers, retries and playback move on.
 * Assertions read the Media3 media item, on-screen texts, toasts, saved preferences and the
 * server's request log.
 */
package com.brivetor.player.ui

import android.content.Intent
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.ServerSocket
import android.view.KeyEvent
import android.widget.TextView
import androidx.media3.common.C
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import unnamed.CatalogCache
import unnamed.CategoryAdapter
import unnamed.CategoryLocks
import unnamed.Channel
import unnamed.ChannelContexts
import unnamed.ContentKind
import unnamed.EpgCache
import unnamed.LocalLibrary
import unnamed.Prefs
import unnamed.XtreamApi
import unnamed.XtreamStandIn
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import java.util.Locale

/**
 * The player against the stand-ins: playback, zapper, numbers, programme on now, catch-up, resume
 * (issue 9); another server, subtitles and the fallback player's error (issue 10).
 */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    companion object {
        lateinit var server: XtreamStandIn
        /**
         * A child JVM that serves files from stubs/subtitles on a free port and is destroyed after
         * the class.
         */
        lateinit var subtitles: Process
        var subtitleUrl = ""

        @BeforeClass @JvmStatic
        fun start() {
            server = XtreamStandIn.start()
            val port = freePort()
            val java = System.getProperty("java.home") + "/bin/java"
            // Runs the single-file source stubs/SubtitleServer.java with the same Java
            // installation that runs the tests, passing the port and the folder as arguments.
            subtitles = ProcessBuilder(java, "stubs/SubtitleServer.java", "$port", "stubs/subtitles").start()
            // Its first line says it is listening.
            subtitles.inputStream.bufferedReader().readLine()
            subtitleUrl = "http://127.0.0.1:$port"
        }

        @AfterClass @JvmStatic
        fun stop() {
            server.stop()
            subtitles.destroy()
        }

        /** A port nothing listens on: a server that does not answer. */
        fun freePort() = ServerSocket(0).use { it.localPort }

        private val app get() = RuntimeEnvironment.getApplication()

        /**
         * Live channels with an empty icon, a .ts extension and zeros in the two fields after the
         * extension. Only id, name, number and category vary.
         */
        fun live(id: String, name: String, number: Int, category: String) =
            Channel(id, name, "", ContentKind.LIVE, "ts", 0, 0L, category, number)

        /** Opens the player as the live screen does, on [channel] of [list]. */
        fun openLive(channel: Channel, list: List<Channel> = listOf(channel), extras: Intent.() -> Unit = {}): PlayerActivity {
            // The channel list travels by ChannelContexts token. The URL is built from the saved
            // host with the demo/demo123 path credentials that this server's request paths use
            // elsewhere in these tests.
            val intent = Intent(app, PlayerActivity::class.java)
                .putExtra("channelContextToken", ChannelContexts.put(app, list)).putExtra("channelContext", "Notícias")
                .putExtra("unlockedLiveCategoryId", "").putExtra("url", "${Prefs(app).savedHost()}/live/demo/demo123/${channel.id}.ts")
                .putExtra("title", channel.name).putExtra("live", true).putExtra("streamId", channel.id)
                .putExtra("kind", "LIVE").putExtra("icon", "").putExtra("archiveDays", channel.archiveDays)
            // The caller's block runs last, so it can add extras or overwrite any set above.
            intent.extras()
            // setup() runs create, start and resume, so the player exists by the time this
            // returns.
            return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        }

        /** Runs the main looper, moving its clock on 250 ms each [pace] ms, until [done] or 10 s have passed. */
        fun waitFor(pace: Long = 20, done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < deadline) {
                // idleFor moves the looper's virtual clock, which drives posted delays such as
                // retries. The real sleep gives network and decoder threads time, and a larger
                // pace brings the two clocks closer together.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
                Thread.sleep(pace)
            }
            // The condition is checked once more after the deadline, and failing it gives an
            // AssertionError reading "timed out".
            assertTrue("timed out", done())
        }

        fun text(activity: PlayerActivity, id: Int) = activity.findViewById<TextView>(id)!!.text.toString()
    }

    private val news = live("101", "Notícias 24", 1, "1")
    private val regional = live("102", "Notícias Regionais", 2, "1")

    @Before
    fun signIn() {
        CatalogCache.memory.clear()
        Prefs(app).apply { saveHost(server.baseUrl); setUsername(server.user); setPassword(server.password) }
        // Removing alternative_servers keeps hosts added by earlier tests out of the failover
        // list.
        Prefs(app).preferences.edit().putString("subtitle_server_url", subtitleUrl).remove("alternative_servers").commit()
    }

    @Test
    fun playsTheStreamAsALiveItem() {
        val player = openLive(news)
        assertEquals("Notícias 24", text(player, R.id.player_title))
        // A live item is given an 8-second target offset behind the live edge.
        assertEquals(8_000L, player.player!!.currentMediaItem!!.liveConfiguration.targetOffsetMs)
        // The endless stream plays on past the stand-in's first burst (the looper's clock near real pace).
        waitFor(pace = 150) { player.player!!.isPlaying && player.player!!.currentPosition > 4_500 }
        // Log entries hold method, path and status, so the 200 shows the stream itself was served.
        assertTrue(server.requests("GET /live/demo/demo123/101.ts 200").isNotEmpty())
        assertEquals("", text(player, R.id.player_status))
    }

    @Test
    fun failingStreamIsPreparedTwiceThenReported() {
        // An id the server does not know: 404, prepared again twice, then the error.
        val player = openLive(live("999", "Canal 999", 9, "1"))
        waitFor { player.player!!.playerError != null && !player.isRetrying }
        // The stream is prepared again twice after the first failure. The status then gives the
        // HTTP code and says no alternative exists, since signIn removed them all.
        assertEquals(2, player.retryCount)
        assertEquals("O servidor recusou o pedido (HTTP 404) · Nenhum servidor alternativo disponível.", text(player, R.id.player_status))
    }

    @Test
    fun zapperListsCategoriesAndOpensOne() {
        // Category 9 is locked for user demo under its name, and the zapper must leave it out.
        CategoryLocks(app, "demo").setLockedCategories(setOf("9"), mapOf("9" to "Adultos +18"))
        val player = openLive(news, listOf(news, regional))
        player.findViewById<TextView>(R.id.player_channels)!!.performClick()
        val list = player.findViewById<RecyclerView>(R.id.zapper_list)!!
        // The zapper opens on the two channels passed in.
        assertEquals(2, list.adapter!!.itemCount)
        player.findViewById<TextView>(R.id.zapper_subtitle)!!.performClick()
        waitFor { list.adapter is CategoryAdapter }
        // The protected category is left out.
        assertEquals(listOf("Todos os canais", "Notícias", "Desporto", "Filmes e Séries"),
            (list.adapter as CategoryAdapter).items.map { it.name })
        // Idling lets the RecyclerView lay out. Without it, findViewHolderForAdapterPosition finds
        // no holder and !! fails.
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        // Opening a category puts its name after ‹ in the subtitle and lists that category's two
        // channels.
        waitFor { text(player, R.id.zapper_subtitle) == "‹ Desporto" }
        assertEquals(2, list.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("104", player.currentChannel!!.id)
        // Choosing a channel from the category replaces the zap list with that category's
        // channels.
        assertEquals(listOf("103", "104"), player.channels.map { it.id })
        waitFor { player.player!!.isPlaying && server.requests("/live/demo/demo123/104.ts").isNotEmpty() }
    }

    @Test
    fun emptyCategoryLeavesTheZapperAsItWas() {
        // A line whose only category has no channels.
        XtreamStandIn.start("src/test/resources/xtream-one-connection.json").use { solo ->
            Prefs(app).apply { saveHost(solo.baseUrl); setUsername(solo.user); setPassword(solo.password) }
            val player = openLive(news)
            player.findViewById<TextView>(R.id.player_channels)!!.performClick()
            player.findViewById<TextView>(R.id.zapper_subtitle)!!.performClick()
            val list = player.findViewById<RecyclerView>(R.id.zapper_list)!!
            waitFor { list.adapter is CategoryAdapter }
            shadowOf(Looper.getMainLooper()).idle()
            // Position 1 is this line's only category, which has no channels. The result is a
            // toast, and the zapper stays on the category list with its "Categorias" subtitle.
            list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
            waitFor { ShadowToast.getTextOfLatestToast() == "Categoria vazia" }
            assertEquals("Categorias", text(player, R.id.zapper_subtitle))
            assertTrue(list.adapter is CategoryAdapter)
        }
    }

    @Test
    fun typedNumberTunesItsChannel() {
        val player = openLive(news, listOf(news, regional))
        player.onKeyDown(KeyEvent.KEYCODE_5, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        // Not in the zap list: all channels are loaded and become the list.
        waitFor { player.currentChannel?.id == "105" }
        assertEquals("Cinema Clássico", text(player, R.id.player_title))
        assertEquals("Todos os canais", player.filterTitle)
        waitFor { player.player!!.isPlaying && server.requests("/live/demo/demo123/105.ts").isNotEmpty() }
        // No channel carries number 8, so the screen only shows a toast.
        player.onKeyDown(KeyEvent.KEYCODE_8, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8))
        waitFor { ShadowToast.getTextOfLatestToast() == "Canal 8 indisponível" }
    }

    @Test
    fun showsTheProgrammeOnNow() {
        // The expected programme is read straight from the server's short EPG for stream 101,
        // taking the first entry.
        val now = XtreamApi(server.baseUrl, server.user, server.password, null, "test").getShortEpg(1, "101")[0]
        val player = openLive(news)
        waitFor { text(player, R.id.player_epg).isNotEmpty() }
        // The line reads "Agora: " then the title and its time range, and the same entry is cached
        // in EpgCache under user demo.
        assertEquals("Agora: ${now.title} · ${now.timeRange()}", text(player, R.id.player_epg))
        assertEquals(now.title, EpgCache(app, "demo").get("101")!!.title)
    }

    @Test
    fun catchUpPlaysTheArchive() {
        // Two hours back, cut to whole minutes. For a clock at 10_000_030 s: 10_000_030 − 7200 =
        // 9_992_830, and 9_992_830 / 60 = 166_547 in integer division, which × 60 gives 9_992_820.
        val start = (System.currentTimeMillis() / 1000 - 7200) / 60 * 60
        val player = openLive(news) { putExtra("archiveStart", start).putExtra("archiveDuration", 60) }
        // Formatted in the JVM's default time zone with Locale.US. The player has to produce the
        // same string for the URL check below to pass.
        val when_ = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(start * 1000))
        // The archive path holds user, password, the duration extra, the start time and the stream
        // id.
        val archive = "/timeshift/demo/demo123/60/$when_/101.ts"
        assertEquals(server.baseUrl + archive, player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        // An archive item has no live offset configured.
        assertEquals(C.TIME_UNSET, player.player!!.currentMediaItem!!.liveConfiguration.targetOffsetMs)
        assertTrue(server.requests(archive).isNotEmpty())
        waitFor { player.player!!.isPlaying }
    }

    @Test
    fun movieResumesFromItsSavedPosition() {
        val movie = Channel("2001", "A Fuga", "", ContentKind.MOVIE, "mp4")
        // 120_000 of 600_000 ms is saved. The player starts at or past that point and must then
        // play beyond 126_000, six seconds further on.
        LocalLibrary(app).saveProgress(movie, 120_000L, 600_000L)
        val intent = Intent(app, PlayerActivity::class.java).putExtra("url", "${server.baseUrl}/movie/demo/demo123/2001.mp4")
            .putExtra("title", "A Fuga").putExtra("streamId", "2001").putExtra("kind", "MOVIE")
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertNotNull(player.player)
        assertTrue(player.player!!.currentPosition >= 120_000L)
        waitFor { player.player!!.isPlaying && player.player!!.currentPosition > 126_000 }
    }

    @Test
    fun failingServerGivesWayToAnAnsweringOne() {
        // The saved host and the first alternative are ports with nothing listening. Alternatives
        // are separated by newlines and tried in order until the real server answers.
        Prefs(app).saveHost("http://127.0.0.1:${freePort()}")
        Prefs(app).preferences.edit().putString("alternative_servers", "http://127.0.0.1:${freePort()}\n${server.baseUrl}").commit()
        val player = openLive(news)
        // The answering server is saved as the host, and the media item then points at it.
        waitFor { Prefs(app).savedHost() == server.baseUrl }
        assertEquals("${server.baseUrl}/live/demo/demo123/101.ts", player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
    }

    @Test
    fun noAnsweringServerShowsTheError() {
        val dead = "http://127.0.0.1:${freePort()}"
        Prefs(app).saveHost(dead)
        val player = openLive(news)
        waitFor { !player.isRetrying && text(player, R.id.player_status).contains("Nenhum") }
        assertEquals("Sem ligação ao servidor · Nenhum servidor alternativo disponível.", text(player, R.id.player_status))
        // When no server answers, the saved host is left unchanged.
        assertEquals(dead, Prefs(app).savedHost())
    }

    /** Types [query] in the search dialog and returns the dialog that answers it. */
    private fun search(player: PlayerActivity, query: String): AlertDialog {
        // The subtitles button first opens a dialog asking for the query.
        player.findViewById<TextView>(R.id.player_subtitles)!!.performClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The text goes into the first EditText found in the dialog's view tree.
        findEditText(ask.window!!.decorView)!!.setText(query)
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The click runs from the looper; the progress dialog comes first, then the answer.
        waitFor {
            ShadowDialog.getLatestDialog().let { it !== ask &&
                it.findViewById<TextView>(android.R.id.message)?.text?.toString() != "A procurar legendas…" }
        }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    /**
     * Searches depth-first and returns the first EditText in child order, or null when there is
     * none.
     */
    private fun findEditText(view: View): EditText? = view as? EditText
        ?: (view as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { findEditText(g.getChildAt(it)) } }

    @Test
    fun subtitleSearchOffersResultsAndPlaysThePick() {
        val intent = Intent(app, PlayerActivity::class.java).putExtra("url", "${server.baseUrl}/movie/demo/demo123/2001.mp4")
            .putExtra("title", "A Fuga").putExtra("streamId", "2001").putExtra("kind", "MOVIE")
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        // On a TV the focus is on the subtitles button when it is pressed.
        assertTrue(player.findViewById<View>(R.id.player_subtitles)!!.requestFocus())
        val none = search(player, "Inexistente")
        assertEquals("Sem resultados para esta pesquisa", none.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Closing the answer gives the focus back to the video.
        none.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(player.findViewById<View>(R.id.player_view)!!.hasFocus())
        val found = search(player, "fuga")
        // Each result row joins the title and year with the language and a ↓ count.
        assertEquals("A Fuga (2023) · pt · ↓120", found.listView.adapter.getItem(0).toString())
        // Picking the first result adds a subtitle configuration to the current media item. It
        // points at a local file holding the subtitle server's text.
        found.listView.performItemClick(null, 0, 0)
        waitFor { player.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations.isNotEmpty() }
        val file = player.player!!.currentMediaItem!!.localConfiguration!!.subtitleConfigurations[0].uri.path!!
        assertTrue(java.io.File(file).readText().contains("Onde vais tu a esta hora?"))
    }

    @Test
    fun fallbackPlayerNamesTheStreamItCouldNotOpen() {
        // The only alternative is a port with nothing listening.
        Prefs(app).preferences.edit().putString("alternative_servers", "http://127.0.0.1:${freePort()}").commit()
        // A wrong password: the server answers 401, then the alternative server does not answer.
        val intent = Intent(app, VlcPlayerActivity::class.java).putExtra("url", "${server.baseUrl}/live/demo/wrong/101.ts")
        val vlc = Robolectric.buildActivity(VlcPlayerActivity::class.java, intent).setup().get()
        waitFor { vlc.findViewById<TextView>(R.id.vlc_message)!!.text.isNotEmpty() }
        // The player ends on index 1, the alternative, after the saved host answered 401. The
        // intent carries only a URL, yet the message below names the channel.
        assertEquals(1, vlc.currentServerIndex)
        // Every server was tried.
        assertEquals("VLC · Notícias 24 · Verifique a ligação e tente novamente.", vlc.findViewById<TextView>(R.id.vlc_message)!!.text.toString())
    }
}
