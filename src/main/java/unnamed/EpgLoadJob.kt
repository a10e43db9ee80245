package unnamed

import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withContext

/**
 * Loads the EPG of [channel] while holding a `concurrencyLimiter` permit and stores it in the EPG cache
 * and the channel adapter, unless a later request has replaced [token].
 */
internal suspend fun LiveActivity.epgLoadJob(token: Int, channel: Channel) {
    if (token != cat_load_seq) return  // superseded by a later call
    val epg = concurrencyLimiter.withPermit {
        // Re-check after acquiring the permit — a later request could have
        // bumped the token while we were queued.
        if (token != cat_load_seq) {
            null
        } else {
            // The load runs on IO while still holding the permit, so at most three EPG loads run at
            // a time.
            withContext(Dispatchers.IO) { loadEpg(this@epgLoadJob, channel) }
        }
    }

    if (token != cat_load_seq) return  // superseded — abandon UI update
    if (epg != null) {
        // A null result, whether superseded or not loaded, leaves both caches unchanged.
        epgCache.put(channel.id, epg)
        channelAdapter.putEpg(channel.id, epg)
    }
}
