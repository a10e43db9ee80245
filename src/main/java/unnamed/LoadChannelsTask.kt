package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** The catalogue load that LiveActivity.loadChannels starts: loadLiveChannels. The completion is unused (null). */
class LoadChannelsTask(private val activity: LiveActivity, completion: Continuation<*>?) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        activity.loadLiveChannels()
    }
}
