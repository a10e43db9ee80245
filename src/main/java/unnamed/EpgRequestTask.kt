package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/**
 * One row's EPG request from requestEpg: epgLoadJob for the channel with this id among the rows
 * shown, tagged with the cat_load_seq it was asked under. The completion is unused (null).
 */
class EpgRequestTask(
    private val activity: LiveActivity,
    private val generation: Int,
    private val id: String,
    completion: Continuation<*>?,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        val channel = activity.channelAdapter.currentList.firstOrNull { it.id == id } ?: return
        activity.epgLoadJob(generation, channel)
    }
}
