package unnamed

import com.brivetor.player.ui.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun ChannelEpgLoadCoroutine(activity: PlayerActivity, channelId: String) {
    // Fetch runs on IO; the updates below resume on the caller's context.
    val result = withContext(Dispatchers.IO) {
        fetchPlaybackInfo(activity, channelId)
    }
    activity.channelLoads.remove(channelId)
    // Null results are never cached, so any earlier entry stays.
    if (result != null) activity.epgCache.put(channelId, result)
    // Notify everyone waiting on this channel, even when nothing was loaded
    activity.epgCallbacks.remove(channelId)?.forEach { it(result) }
}
