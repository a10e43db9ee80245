package unnamed

import android.view.View
import android.widget.TextView
import com.brivetor.player.ui.LiveActivity
import com.lusoplay.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun LiveActivity.loadLiveChannels() {
    // runCatching inside the IO block returns failures as a Result, so both outcomes are handled
    // back on the caller.
    val result = withContext(Dispatchers.IO) { runCatching { loadChannelsAndCategories() } }
    // The spinner is hidden for success and failure alike.
    loading.visibility = View.GONE
    result.onSuccess { (cats, allChannels) ->
        extraCategories = cats
        categoryItems =
            categoryPrefs.applyTo(ContentKind.LIVE, cats)
        channels = allChannels
        // Channels are grouped once here, so selecting a category is a map lookup.
        channelsByCategory = allChannels.groupBy { it.categoryId }
        findViewById<TextView>(R.id.channel_count).text = "· ${allChannels.size}"
        val cats2 = buildCategories()
        categoryAdapter.submitList(cats2)
        // Repõe a última categoria aberta, salvo se já não existir ou estiver bloqueada.
        val last = prefs.preferences.getString("last_live_category_id", "").orEmpty()
        // The saved id must still be among the built categories. Blank and special ids skip the
        // lock check; otherwise it falls back to "".
        val restoredCat = last.takeIf { s ->
            s in cats2.map { it.id } &&
                !(s.isNotBlank() && s !in SPECIAL_CATEGORY_IDS && categoryLocks.isLocked(ContentKind.LIVE, s))
        }.orEmpty()
        selectCategory(restoredCat, isTvLayout)
        // An id that is not found gives -1, so the scroll goes to the first row instead.
        val rIndex = cats2.indexOfFirst { it.id == restoredCat }.coerceAtLeast(0)
        if (isTvLayout) {
            categoriesView.scrollToPosition(rIndex)
        } else {
            categoriesView.scrollToPosition(0)
            // The scroll to the restored row is posted so it runs after the list has laid out the
            // new items.
            categoriesView.post { scrollCategoriesTo(rIndex) }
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
            setOnClickListener { retryLoad() }
            // Focus is posted so on TV the D-pad lands on the retry text once it is shown.
            if (isTvLayout) post { requestFocus() }
        }
    }
}
