/*
 * Reads the first short EPG entry for a stream while holding the activity's playback lock, giving
 * null on any failure.
 */
package unnamed

import com.brivetor.player.ui.PlayerActivity

suspend fun fetchPlaybackInfo(activity: PlayerActivity, streamId: String): EpgEntry? {
	val lock = activity.getPlaybackLock()
	lock.acquire()
	try {
		return try {
			val api = activity.getApi() ?: throw UninitializedPropertyAccessException("api")
			api.getShortEpg(1, streamId).firstOrNull()
		} catch (_: Throwable) {
			null
		}
	} finally {
		lock.release()
	}
}
