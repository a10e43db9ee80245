package com.brivetor.player.ui

import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lusoplay.player.R
import kotlinx.coroutines.launch
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer
import unnamed.AppConfig
import unnamed.BaseActivity
import unnamed.CatalogCache
import unnamed.ContentKind
import unnamed.Prefs
import unnamed.UserAgents
import unnamed.XtreamApi
import unnamed.vlcStreamError

/**
 * The fallback player: plays the intent's URL ("url", "title") with the VLC engine. When the stream
 * fails it tries the same path on each alternative server of the settings in turn; after the last
 * one the error is shown with the stream's name.
 */
class VlcPlayerActivity : BaseActivity() {
    lateinit var prefs: Prefs
    private lateinit var api: XtreamApi
    private var libVlc: LibVLC? = null
    private var mediaPlayer: MediaPlayer? = null
    /** The server in the settings, then the alternative ones; currentServerIndex is the one in use. */
    private var servers: List<String> = emptyList()
    var currentServerIndex = 0
    /** Set once the screen is destroyed, so late results are dropped. */
    var finished = false
    private var url = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vlc_player)
        prefs = Prefs(this)
        api = XtreamApi(prefs.savedHost(), prefs.savedUser(), prefs.savedPass(),
            CatalogCache.getInstance(this, prefs.savedUser()), UserAgents.userAgent(this, AppConfig.brandName))
        servers = (listOf(prefs.savedHost().trimEnd('/')) + prefs.alternativeServers()).distinct()
        url = intent.getStringExtra("url").orEmpty()
        findViewById<TextView>(R.id.vlc_title).text = intent.getStringExtra("title").orEmpty()
        val vlc = LibVLC(this, arrayListOf("--network-caching=3000"))
        libVlc = vlc
        mediaPlayer = MediaPlayer(vlc).apply { setEventListener { onEvent(it) } }
        play()
    }

    override fun onDestroy() {
        finished = true
        mediaPlayer?.release()
        libVlc?.release()
        super.onDestroy()
    }

    private fun play() {
        showStatus("A abrir…", true)
        mediaPlayer?.setMedia(Media(libVlc, Uri.parse(url)))
        mediaPlayer?.play()
    }

    private fun onEvent(event: MediaPlayer.Event) {
        when (event.type) {
            MediaPlayer.Event.Playing -> showStatus("", false)
            MediaPlayer.Event.EncounteredError -> {
                // The same path on the next server; a URL of another server has no next one.
                val next = currentServerIndex + 1
                if (next < servers.size && url.startsWith(servers[currentServerIndex])) {
                    url = servers[next] + url.removePrefix(servers[currentServerIndex])
                    currentServerIndex = next
                    play()
                } else {
                    val index = currentServerIndex
                    lifecycleScope.launch { vlcStreamError(index, servers.size > 1, url) }
                }
            }
        }
    }

    /** Blocking: the catalogue's name for the URL's stream, else the intent's title, else the file. */
    fun resolveStreamName(url: String): String {
        val uri = Uri.parse(url)
        val id = uri.lastPathSegment.orEmpty().substringBefore('.')
        val kind = if (uri.pathSegments.firstOrNull() == "movie") ContentKind.MOVIE else ContentKind.LIVE
        return runCatching { api.getCatalog(kind).items.firstOrNull { it.id == id }?.name }.getOrNull()
            ?: intent.getStringExtra("title").takeUnless { it.isNullOrBlank() } ?: id
    }

    fun showStatus(text: String, show: Boolean) {
        val view = findViewById<TextView>(R.id.vlc_status)
        view.text = text
        view.visibility = if (show) View.VISIBLE else View.GONE
    }

    /** A message at the bottom; an error one is red. */
    fun showMessage(text: String, error: Boolean) {
        val view = findViewById<TextView>(R.id.vlc_message)
        view.text = text
        view.setTextColor(if (error) Color.rgb(255, 138, 128) else Color.WHITE)
        view.visibility = View.VISIBLE
    }
}
