package unnamed

import android.content.Context
import org.json.JSONArray

object NavLayouts {
    /**
     * The layout stored in the settings under "nav_layout_<user>", a JSON array of
     * {"title", "root"}; null when there is none or it cannot be read.
     */
    @JvmStatic
    fun load(context: Context, user: String): NavLayout? {
        val text = Prefs(context).preferences.getString("nav_layout_$user", null) ?: return null
        val array = runCatching { JSONArray(text) }.getOrNull() ?: return null
        val items = (0 until array.length()).mapNotNull { i ->
            val o = array.optJSONObject(i) ?: return@mapNotNull null
            NavLayout.Item(o.optString("title"), o.optString("root"))
        }
        return NavLayout(items)
    }
}
