package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Loads the EPG of [channel] while holding `epgMutex` and stores it in the EPG cache
 * and the channel adapter, unless a later request has replaced [token].
 */
internal suspend fun LiveActivity.epgLoadJob(token: Int, channel: Channel) {
    if (token != epgLoadToken) return  // superseded by a later call
    val epg = epgMutex.withLock {
        // Re-check after acquiring the mutex — a later request could have
        // bumped the token while we were queued.
        if (token != epgLoadToken) {
            null
        } else {
            // The load runs on IO while still holding the mutex, so at most one EPG load runs at a
            // time.
            withContext(Dispatchers.IO) { loadEpg(this@epgLoadJob, channel) }
        }
    }

    if (token != epgLoadToken) return  // superseded — abandon UI update
    if (epg != null) {
        // A null result, whether superseded or not loaded, leaves both caches unchanged.
        epgCache.setEpg(channel.id, epg)
        channelAdapter.setEpg(channel.id, epg)
    }
}
