package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlin.coroutines.Continuation

/**
 * EPG upkeep while the screen is resumed (onPause cancels it): every 30 s the visible rows are
 * redrawn, ended programmes asked for again and the tuned panel re-tuned when its programme has
 * ended (refreshVisibleEpg). The first round waits too, since onResume reloads the category right
 * after starting it. The completion is unused (null).
 */
class ResumeTask(private val activity: LiveActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        while (true) {
            delay(30_000L)
            LiveActivity.refreshVisibleEpg(activity)
        }
    }
}
