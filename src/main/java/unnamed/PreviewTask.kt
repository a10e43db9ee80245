package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The inline preview that startPreview starts: livePlayerStartJob. The completion is unused (null). */
class PreviewTask(private val activity: LiveActivity, private val channel: Channel, completion: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.livePlayerStartJob(channel)
    }
}
