package unnamed

import android.content.Context
import android.net.Uri

/**
 * The account's per-category choices: categories hidden from the lists ("hidden_<KIND>") and
 * categories whose channels have no guide ("no_epg_<KIND>"), each a set of category ids.
 */
class CategoryPrefs(context: Context, user: String) {
    private val prefs = context.applicationContext.getSharedPreferences("category_prefs_" + Uri.encode(user), Context.MODE_PRIVATE)

    private fun ids(key: String, kind: ContentKind): Set<String> =
        prefs.getStringSet(key + "_" + kind.name, emptySet()).orEmpty()

    fun isCategoryHidden(kind: ContentKind, id: String): Boolean = id in ids("hidden", kind)

    fun isHidden(channel: Channel): Boolean = isCategoryHidden(channel.kind, channel.categoryId)

    /** No guide is asked for a channel of such a category. */
    fun isEpgDisabled(channel: Channel): Boolean = channel.categoryId in ids("no_epg", channel.kind)

    /** The categories left to show, in the server's order. */
    fun applyTo(kind: ContentKind, categories: List<ZapperChannel>): List<ZapperChannel> =
        categories.filterNot { isCategoryHidden(kind, it.id) }
}
