/*
 * Loads zapper categories on the IO dispatcher. If the request is still current, it fills the
 * zapper list with an all-channels row followed by those categories. Picking that row clears the
 * selected channel and applies all categories. Any other row records the categories and the row
 * before opening that category.
 */
package unnamed

import androidx.recyclerview.widget.RecyclerView
import com.brivetor.player.ui.PlayerActivity
import com.lusoplay.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerActivity.loadZapperList(requestIndex: Int) {
        val categories = withContext(Dispatchers.IO) {
            loadZapperCategoryList(this@loadZapperList)
        }

        if (requestIndex != currentCategoryIndex || zapperMode != ZapperMode.CATEGORIES) return

        // "All channels" entry first, followed by the loaded categories
        val channels = listOf(ZapperChannel("", "Todos os canais", "", false)) + categories
        val rv = findViewById<RecyclerView>(R.id.zapper_list)

        val startIdx = prefs.getSelectedIndex()
        rv.adapter = CategoryAdapter(
            channels,
            startIdx,
            { ch -> selectChannel(ch) },
            { ch, pos ->
                if (ch.id.isEmpty()) {
                    selectedChannelId = ""
                    applyChoice(categories)
                } else {
                    zapperChannelList = categories
                    selectedCategoryRow = pos
                    openCategory(ch, pos)
                }
            }
        )
        rv.scrollToPosition(startIdx)
        // Scrolls again after the next layout pass, in case the first call ran before the new
        // items were laid out.
        rv.post { rv.scrollToPosition(startIdx) }
    }
