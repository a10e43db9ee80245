package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R
import org.json.JSONObject

/** One entry of the operator's menu: a folder, or a channel when the menu maps its id to one. */
data class CustomMenuItem(
    @JvmField val id: String,
    @JvmField val parent: String,
    @JvmField val title: String,
    @JvmField val subtitle: String,
    @JvmField val label: String,
    @JvmField val icon: String,
)

/** The menu's entries, each naming its parent folder ("" for the root). */
class CustomMenu(@JvmField val items: List<CustomMenuItem>) {
    fun children(parent: String): List<CustomMenuItem> = items.filter { it.parent == parent }
}

/** The menu as loaded: the entries by parent, and the live channel each mapped entry plays. */
class LoadedMenu(@JvmField val itemsPorPai: CustomMenu, @JvmField val mappings: Map<String, Channel>)

/**
 * Reads the operator's menu, the JSON text of the "custom_menu" setting:
 * {"items": [{"id", "parent", "title", "subtitle", "label", "icon"}], "mappings": {entry id: live stream id}}.
 * The mapped ids are looked up among the line's live channels; an id the line does not have leaves
 * its entry a folder.
 */
fun parseCustomMenu(text: String, live: List<Channel>): LoadedMenu {
    val root = JSONObject(text)
    val array = root.getJSONArray("items")
    val items = (0 until array.length()).map { i ->
        val o = array.getJSONObject(i)
        CustomMenuItem(o.getString("id"), o.optString("parent"), o.optString("title"),
            o.optString("subtitle"), o.optString("label"), o.optString("icon"))
    }
    val mapped = root.optJSONObject("mappings") ?: JSONObject()
    val byId = live.associateBy { it.id }
    val mappings = HashMap<String, Channel>()
    for (key in mapped.keys()) byId[mapped.optString(key)]?.let { mappings[key] = it }
    return LoadedMenu(CustomMenu(items), mappings)
}

/** An entry of item_custom_menu: its logo or, without one, its label; the folder mark. */
class CustomMenuViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.menu_title)
    val subtitle: TextView = view.findViewById(R.id.menu_subtitle)
    val label: TextView = view.findViewById(R.id.menu_label)
    val favorite: View = view.findViewById(R.id.menu_folder)
    val image: ImageView = view.findViewById(R.id.menu_image)
}
