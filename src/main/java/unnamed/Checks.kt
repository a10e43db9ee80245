package unnamed

import android.content.Context

object Checks {
    /** Equality that accepts nulls on either side (Kotlin's ==). */
    @JvmStatic
    fun same(first: Any?, second: Any?): Boolean = first == second

    /**
     * Whether the account may not open this kind of content: the kinds' names stored in the
     * settings under "blocked_kinds_<user>" (none by default).
     */
    @JvmStatic
    fun isKindBlocked(context: Context, user: String, kind: ContentKind): Boolean =
        Prefs(context).preferences.getStringSet("blocked_kinds_$user", emptySet()).orEmpty().contains(kind.name)
}
