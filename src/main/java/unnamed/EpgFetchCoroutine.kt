/*
 * Loads EPG data for one stream on the IO dispatcher and clears its pending marker even on a null
 * result. Only non-null data is cached and passed to onLoaded.
 */
package unnamed

import com.brivetor.player.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EpgFetchCoroutine(activity: MainActivity, streamId: String, onLoaded: (EpgEntry) -> Unit) {
    val epg = withContext(Dispatchers.IO) { activity.loadEpg(streamId) }
    activity.pendingEpgFetches.remove(streamId)
    if (epg == null) return
    activity.epgCache.put(streamId, epg)
    onLoaded(epg)
}
