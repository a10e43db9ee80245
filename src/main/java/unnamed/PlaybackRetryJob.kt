/*
 * Runs after a playback error: looks for an alternative source on IO, then either switches the
 * player to the new host or shows the error. The result is discarded when a newer request or
 * another channel has taken over since the job started. On a switch, the saved host, api and retry
 * state are reset before playback restarts.
 */
package unnamed

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.brivetor.player.ui.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PlayerActivity.playbackRetryJob(
    myRequest: Int,
    myChannelId: String,
    myErrorCode: PlaybackException,
    wasArchive: Boolean,
    retryChannel: Channel,
    savedPosition: Long
) {
    // Off the main thread.
    val alt = withContext(Dispatchers.IO) { PlaybackRecovery.findAlternativeSource(this@playbackRetryJob) }
    // Only apply the result if both the request and the channel are still current.
    if (myRequest != currentRequestId || currentChannel?.id != myChannelId) {
        // The retry flag is cleared even for a stale result, so it is not left set.
        isRetrying = false
        return
    }
    // An alternative on the same host as the saved one counts as no alternative and falls through
    // to the error.
    if (alt != null && alt.host != prefs.savedHost()) {
        // Switch to the alternative server and restart playback against it.
        val newHost = alt.host
        // The new host is saved first and the api is rebuilt from it, so later requests go to the
        // new server.
        prefs.saveHost(newHost)
        val user = prefs.savedUser()
        val pass = prefs.savedPass()
        val cache = CatalogCache.getInstance(this, prefs.savedUser())
        val ua = UserAgents.userAgent(this, AppConfig.brandName)
        api = XtreamApi(alt.host, user, pass, cache, ua)
        isLoading = false
        retryCount = 0
        hasFallback = false
        isRetrying = false
        showStatus("", show = false)
        if (useFallbackPlayer) {
            restartPlayback()
        } else {
            val p: Player
            if (wasArchive) {
                // Re-resolve the timeshift URL against the new host.
                timeshiftUrl = api.getTimeshiftUrl(timeshiftMinutes, timeshiftStartMs / 1000, retryChannel.id)
                isLoading = false
                // With no player the job stops here; the retry state above has already been reset.
                p = player ?: return
                p.setMediaItem(buildMediaItem(api.getArchiveUrl(timeshiftMinutes, timeshiftStartMs / 1000, retryChannel.id)))
                // The saved position is used only when positive, otherwise playback starts at the
                // default point.
                if (savedPosition > 0) p.seekTo(savedPosition)
            } else {
                p = player ?: return
                p.setMediaItem(buildMediaItem(api.getStreamUrl(retryChannel)))
                if (savedPosition > 0) p.seekTo(savedPosition)
            }
            p.playWhenReady = true
            p.prepare()
        }
        return
    }
    // No usable alternative: show the real error message.
    isRetrying = false
    showBlockBanner("", false)
    showStatus("${describeError(myErrorCode)} · Nenhum servidor alternativo disponível.", show = true)
}
