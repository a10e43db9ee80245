package unnamed

import java.text.Normalizer

object ResourceCloser {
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
