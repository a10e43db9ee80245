/*
 * Loads the custom menu off the main thread and stores its items and mappings on the activity. It
 * then renders the menu, first opening the top-level item whose id equals childId, or it shows an
 * empty message.
 */
package unnamed

import android.view.View
import com.brivetor.player.ui.CustomMenuActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun CustomMenuLoadCoroutine(activity: CustomMenuActivity, childId: String?) {
    val loaded =
        withContext(Dispatchers.IO) { activity.loadCustomMenu() }
    activity.menu = loaded?.itemsPorPai
    // A null load leaves menu null and mappings empty.
    activity.mappings = loaded?.mappings ?: emptyMap()

    activity.loading.visibility = View.GONE
    val folder = activity.menu
        ?.items
        ?.takeIf { childId != null }
        ?.firstOrNull { it.id == childId }

    // A missing menu, or a childId that matches no top-level item, falls through to the empty
    // message.
    if (activity.menu != null && (childId == null || folder != null)) {
        if (folder != null) {
            activity.path.add(folder)
            activity.mode = 1
        }
        activity.render()
        return
    }
    activity.empty.text = "Sem conteúdo aqui."
    activity.empty.visibility = View.VISIBLE
}
