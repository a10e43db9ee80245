package unnamed

import org.json.JSONArray

/** Sort keys for a series' seasons: numeric keys by number, the rest by name. */
object SeasonOrder {
    @JvmField val number: (Pair<String, JSONArray>) -> Comparable<*>? = { it.first.toIntOrNull() }

    @JvmField val name: (Pair<String, JSONArray>) -> Comparable<*>? = { it.first }
}
