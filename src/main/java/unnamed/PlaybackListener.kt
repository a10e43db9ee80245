package unnamed

import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import com.brivetor.player.ui.LiveActivity

/** The preview player's events: a stream that fails stops the preview, so the next tune starts afresh. */
class PlaybackListener(private val activity: LiveActivity) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        AppLog.log("live preview failed: " + error.errorCodeName)
        activity.clearPreviewState()
    }
}
