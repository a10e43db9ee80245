/*
 * Loads live channels and categories on the IO dispatcher, then fills the activity's channel and
 * category state, restores the last opened category and scrolls to it. If loading fails, it turns
 * the empty view into a focusable retry prompt.
 */
package unnamed

import android.view.View
import android.widget.TextView
import com.brivetor.player.ui.LiveActivity
import com.lusoplay.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LiveActivity.loadLiveChannels() {
    // runCatching inside the IO block turns a loading exception into a failed Result, so it
    // reaches the onFailure branch below instead of being thrown here.
    val result = withContext(Dispatchers.IO) { runCatching { loadChannelsAndCategories() } }
    // The loading indicator is hidden before either branch runs, so it goes away on success and on
    // failure.
    loading.visibility = View.GONE
    result.onSuccess { (cats, allChannels) ->
        live_cats = cats
        cats_items =
            categoryPrefs.applyTo(ContentKind.LIVE, cats)
        live_all = allChannels
        // Each categoryId maps to its channels in their original order.
        by_cat = allChannels.groupBy { it.categoryId }
        findViewById<TextView>(R.id.channel_count).text = "· ${allChannels.size}"
        val categories = buildCategoryList()
        categoryAdapter.submitList(categories)
        // Repõe a última categoria aberta, salvo se já não existir ou estiver bloqueada.
        val last = prefs.preferences.getString("last_live_category_id", "").orEmpty()
        // Blank ids and special categories skip the lock check; an id missing from the list or
        // locked becomes the empty string.
        val restoredCat = last.takeIf { s ->
            s in categories.map { it.id } &&
                !(s.isNotBlank() && s !in LiveActivity.SPECIAL_CATEGORIES && categoryLocks.isCategoryLocked(ContentKind.LIVE, s))
        }.orEmpty()
        selectCategory(restoredCat, isTv)
        // When restoredCat is not in the list, indexOfFirst returns -1, which is raised to 0 so
        // the first row is used.
        val restoredIndex = categories.indexOfFirst { it.id == restoredCat }.coerceAtLeast(0)
        if (isTv) {
            categoriesView.scrollToPosition(restoredIndex)
        } else {
            categoriesView.scrollToPosition(0)
            // Off TV, the list jumps to the top at once, and the scroll to the restored row is
            // queued on the view to run later.
            categoriesView.post(ScrollToRunnable(this, restoredIndex, 0))
        }
    }
    result.onFailure {
        empty.apply {
            text = "Não foi possível carregar os canais.\n\nTENTAR NOVAMENTE"
            visibility = View.VISIBLE
            isClickable = true
            isFocusable = true
            prefs.markRetry()
            background = focusBackground(this@loadLiveChannels, prefs.accentColor())
            // Tapping the prompt retries the load; on TV, focus is requested in a posted task so
            // the remote lands on it.
            setOnClickListener { loadChannels() }
            if (isTv) post { requestFocus() }
        }
    }
}
