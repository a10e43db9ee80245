package unnamed

import java.security.MessageDigest

/** Small shared helpers. */
object ResourceCloser {
    /**
     * Joins an account's key and secret into a preferences file name. The pair is hashed, so the
     * name holds no path separator and does not show the secret.
     */
    @JvmStatic
    fun combine(key: String, secret: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest("$key\n$secret".toByteArray())
        return "library_" + digest.take(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * Called after the "progress" list of a library file changed: drops the cached progress list
     * and the per-item percentages for that file, so the next reader builds them again.
     */
    @JvmStatic
    fun notifyChanged(prefsName: String) {
        synchronized(LocalLibrary.lock) {
            LocalLibrary.listCache.remove(prefsName)
            LocalLibrary.pendingRemovals.remove(prefsName)
        }
    }
}
