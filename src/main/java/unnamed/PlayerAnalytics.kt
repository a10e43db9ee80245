/*
 * Sends the preview player's decoder choices to AppLog, tagged with preview_id as read when each
 * event arrives.
 */
package unnamed

import androidx.media3.exoplayer.analytics.AnalyticsListener
import com.brivetor.player.ui.LiveActivity

/** Logs which decoders the preview chose, so a stream that plays without sound can be traced. */
class PlayerAnalytics(private val activity: LiveActivity) : AnalyticsListener {
    override fun onAudioDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        // Only the decoder name is logged; the event time and initialisation timings are dropped.
        AppLog.log("live preview " + activity.preview_id + " audio decoder " + decoderName)
    }

    override fun onVideoDecoderInitialized(
        eventTime: AnalyticsListener.EventTime,
        decoderName: String,
        initializedTimestampMs: Long,
        initializationDurationMs: Long,
    ) {
        // Same format as the audio line, so one preview's two decoder lines can be paired by id.
        AppLog.log("live preview " + activity.preview_id + " video decoder " + decoderName)
    }
}
