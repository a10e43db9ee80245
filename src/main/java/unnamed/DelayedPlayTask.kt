package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

/** Opens the player after the wait playChannel computed for the stopped preview. The completion is unused (null). */
class DelayedPlayTask(
    private val delayMs: Long,
    private val activity: LiveActivity,
    private val channel: Channel,
    private val url: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        delay(delayMs)
        activity.openPlayer(channel, url)
    }
}
