package unnamed

import android.content.Context
import android.net.Uri
import org.json.JSONObject

/**
 * The account's protected live categories, chosen in the settings, and the 4-digit PIN that opens
 * them (DEFAULT_PIN until one is stored under "pin").
 */
class CategoryLocks(context: Context, user: String) {
    private val prefs = context.applicationContext.getSharedPreferences("category_locks_" + Uri.encode(user), Context.MODE_PRIVATE)

    fun lockedCategoryIds(): Set<String> = prefs.getStringSet("locked", emptySet()).orEmpty()

    /** Replaces the locked set; names maps each id to its category name, kept beside it. */
    fun setLockedCategories(ids: Set<String>, names: Map<String, String>) {
        val kept = JSONObject()
        for (id in ids) kept.put(id, names[id].orEmpty())
        prefs.edit().putStringSet("locked", HashSet(ids)).putString("locked_names", kept.toString()).apply()
    }

    /** Only live categories can be locked. */
    fun isCategoryLocked(kind: ContentKind, id: String): Boolean =
        kind == ContentKind.LIVE && id in lockedCategoryIds()

    fun isChannelLocked(channel: Channel): Boolean = isCategoryLocked(channel.kind, channel.categoryId)

    fun checkPin(pin: String): Boolean = pin == prefs.getString("pin", DEFAULT_PIN)

    companion object {
        const val DEFAULT_PIN = "0000"
    }
}
