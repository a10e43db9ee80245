package com.brivetor.player.ui

import android.content.Intent
import android.os.Looper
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

/** The player against the Xtream stand-in: playback, zapper, numbers, programme on now, catch-up, resume. */
@RunWith(RobolectricTestRunner::class)
class PlayerActivityTest {
    companion object {
        lateinit var server: XtreamStandIn

        @BeforeClass @JvmStatic
        fun start() {
            server = XtreamStandIn.start()
        }

        @AfterClass @JvmStatic
        fun stop() = server.stop()

        private val app get() = RuntimeEnvironment.getApplication()

        fun live(id: String, name: String, number: Int, category: String) =
            Channel(id, name, "", ContentKind.LIVE, "ts", 0, 0L, category, number)

        /** Opens the player as the live screen does, on [channel] of [list]. */
        fun openLive(channel: Channel, list: List<Channel> = listOf(channel), extras: Intent.() -> Unit = {}): PlayerActivity {
            val intent = Intent(app, PlayerActivity::class.java)
                .putExtra("channelContextToken", ChannelContexts.put(app, list)).putExtra("channelContext", "Notícias")
                .putExtra("unlockedLiveCategoryId", "").putExtra("url", "${server.baseUrl}/live/demo/demo123/${channel.id}.ts")
                .putExtra("title", channel.name).putExtra("live", true).putExtra("streamId", channel.id)
                .putExtra("kind", "LIVE").putExtra("icon", "").putExtra("archiveDays", channel.archiveDays)
            intent.extras()
            return Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        }

        /** Runs the main looper, moving its clock on, until [done] or 10 s have passed. */
        fun waitFor(done: () -> Boolean) {
            val deadline = System.currentTimeMillis() + 10_000
            while (!done() && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                Thread.sleep(20)
            }
            assertTrue("timed out", done())
        }

        fun text(activity: PlayerActivity, id: Int) = activity.findViewById<TextView>(id).text.toString()
    }

    private val news = live("101", "Notícias 24", 1, "1")
    private val regional = live("102", "Notícias Regionais", 2, "1")

    @Before
    fun signIn() {
        CatalogCache.memory.clear()
        Prefs(app).apply { saveHost(server.baseUrl); setUsername(server.user); setPassword(server.password) }
    }

    @Test
    fun playsTheStreamAsALiveItem() {
        val player = openLive(news)
        assertEquals("Notícias 24", text(player, R.id.player_title))
        assertEquals(8_000L, player.player!!.currentMediaItem!!.liveConfiguration.targetOffsetMs)
        // The stand-in's bytes are no video: the player fails, prepares again twice, then says so.
        waitFor { player.player!!.playerError != null && !player.isRetrying }
        assertEquals(2, player.retryCount)
        assertTrue(server.requests("GET /live/demo/demo123/101.ts 200").isNotEmpty())
        assertEquals("Emissão ilegível · Nenhum servidor alternativo disponível.", text(player, R.id.player_status))
    }

    @Test
    fun zapperListsCategoriesAndOpensOne() {
        CategoryLocks(app, "demo").setLockedCategories(setOf("9"), mapOf("9" to "Adultos +18"))
        val player = openLive(news, listOf(news, regional))
        player.findViewById<TextView>(R.id.player_channels).performClick()
        val list = player.findViewById<RecyclerView>(R.id.zapper_list)
        assertEquals(2, list.adapter!!.itemCount)
        player.findViewById<TextView>(R.id.zapper_subtitle).performClick()
        waitFor { list.adapter is CategoryAdapter }
        // The protected category is left out.
        assertEquals(listOf("Todos os canais", "Notícias", "Desporto", "Filmes e Séries"),
            (list.adapter as CategoryAdapter).items.map { it.name })
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(2)!!.itemView.performClick()
        waitFor { text(player, R.id.zapper_subtitle) == "‹ Desporto" }
        assertEquals(2, list.adapter!!.itemCount)
        shadowOf(Looper.getMainLooper()).idle()
        list.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        assertEquals("104", player.currentChannel!!.id)
        assertEquals(listOf("103", "104"), player.channels.map { it.id })
    }

    @Test
    fun typedNumberTunesItsChannel() {
        val player = openLive(news, listOf(news, regional))
        player.onKeyDown(KeyEvent.KEYCODE_5, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5))
        // Not in the zap list: all channels are loaded and become the list.
        waitFor { player.currentChannel?.id == "105" }
        assertEquals("Cinema Clássico", text(player, R.id.player_title))
        assertEquals("Todos os canais", player.filterTitle)
        assertTrue(server.requests("/live/demo/demo123/105.ts").isNotEmpty())
        player.onKeyDown(KeyEvent.KEYCODE_8, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_8))
        waitFor { ShadowToast.getTextOfLatestToast() == "Canal 8 indisponível" }
    }

    @Test
    fun showsTheProgrammeOnNow() {
        val now = XtreamApi(server.baseUrl, server.user, server.password, null, "test").getShortEpg(1, "101")[0]
        val player = openLive(news)
        waitFor { text(player, R.id.player_epg).isNotEmpty() }
        assertEquals("Agora: ${now.title} · ${now.timeRange()}", text(player, R.id.player_epg))
        assertEquals(now.title, EpgCache(app, "demo").get("101")!!.title)
    }

    @Test
    fun catchUpPlaysTheArchive() {
        val start = (System.currentTimeMillis() / 1000 - 7200) / 60 * 60
        val player = openLive(news) { putExtra("archiveStart", start).putExtra("archiveDuration", 60) }
        val when_ = SimpleDateFormat("yyyy-MM-dd:HH-mm", Locale.US).format(Date(start * 1000))
        val archive = "/timeshift/demo/demo123/60/$when_/101.ts"
        assertEquals(server.baseUrl + archive, player.player!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertEquals(C.TIME_UNSET, player.player!!.currentMediaItem!!.liveConfiguration.targetOffsetMs)
        assertTrue(server.requests(archive).isNotEmpty())
    }

    @Test
    fun movieResumesFromItsSavedPosition() {
        val movie = Channel("2001", "A Fuga", "", ContentKind.MOVIE, "mp4")
        LocalLibrary(app).saveProgress(movie, 120_000L, 600_000L)
        val intent = Intent(app, PlayerActivity::class.java).putExtra("url", "${server.baseUrl}/movie/demo/demo123/2001.mp4")
            .putExtra("title", "A Fuga").putExtra("streamId", "2001").putExtra("kind", "MOVIE")
        val player = Robolectric.buildActivity(PlayerActivity::class.java, intent).setup().get()
        assertNotNull(player.player)
        assertEquals(120_000L, player.player!!.currentPosition)
    }
}
