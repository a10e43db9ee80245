package unnamed

import java.security.MessageDigest
import java.text.Normalizer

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

    /** A query's words: lower case, accents removed, split on anything not a letter or digit. */
    @JvmStatic
    fun splitTerms(query: String): ArrayList<String> {
        val plain = Normalizer.normalize(query.lowercase(), Normalizer.Form.NFD).replace(Regex("\\p{M}+"), "")
        return plain.split(Regex("[^\\p{L}\\p{N}]+")).filterTo(ArrayList()) { it.isNotEmpty() }
    }

    /**
     * How well a normalised name matches every term: -1 when a term is missing, otherwise lower
     * is better. A term found at the start of a word scores 0, inside a word 1.
     */
    @JvmStatic
    fun matchScore(name: String, terms: List<String>): Int {
        var score = 0
        for (term in terms) {
            val at = name.indexOf(term)
            if (at < 0) return -1
            if (at > 0 && name[at - 1] != ' ') score++
        }
        return score
    }
}
