package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.coroutines.Continuation

/**
 * The tuned panel's now and next, fetched for the channel setCurrentChannel tuned. The result is
 * dropped when tune_generation has moved on (another tune since); otherwise "now" goes to the EPG
 * cache and the channel's row, and both fill the panel. The completion is unused (null).
 */
class TunedEpgTask(
    private val generation: Int,
    completion: Continuation<*>?,
    private val channel: Channel,
    private val activity: LiveActivity,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A server that cannot be asked leaves the panel as setCurrentChannel filled it from the
        // cache; an answer without programmes says there is no information.
        val programmes = withContext(Dispatchers.IO) {
            runCatching { activity.api.getShortEpg(2, channel.id) }.getOrNull()
        } ?: return
        if (generation != activity.tune_generation) return
        val now = programmes.getOrNull(0)
        val next = programmes.getOrNull(1)
        if (now != null) {
            activity.epgCache.put(channel.id, now)
            activity.channelAdapter.putEpg(channel.id, now)
        }
        activity.updateTunedInfo(channel, now, next)
    }
}
