/*
 * Opens a zapper category: it shows a loading subtitle, loads the category's channels on the IO
 * dispatcher and filters them. It then displays them unless the request has gone stale or nothing
 * is left.
 */
package unnamed

import android.widget.TextView
import com.brivetor.player.ui.PlayerActivity
import com.lusoplay.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerActivity.openZapperChannel(
        channel: ZapperChannel,
        position: Int
    ) {
        // The previous subtitle is kept so it can be restored if the category turns out to be
        // empty.
        val header = findViewById<TextView>(R.id.zapper_subtitle).text
        findViewById<TextView>(R.id.zapper_subtitle).text = "A abrir ${channel.name}…"

        val filtered = withContext(Dispatchers.IO) {
            loadCategoryChannels(this@openZapperChannel, channel)
        }

        if (position != currentCategoryIndex || zapperMode != ZapperMode.CATEGORIES) return

        val displayed = filterChannels(filtered)
        // An empty filtered category leaves the current list untouched, and the header as it was.
        if (displayed.isEmpty()) {
            findViewById<TextView>(R.id.zapper_subtitle).text = header
            PlayerActivity.showMessage(this@openZapperChannel, "Categoria vazia")
            return
        }

        zapperChannels = displayed
        currentCategoryName = channel.name
        // This is -1 when no displayed channel has the selected id.
        selectedIndex = displayed.indexOfFirst { it.id == selectedChannelId }
        showCategory(channel.name, displayed, false)
    }
