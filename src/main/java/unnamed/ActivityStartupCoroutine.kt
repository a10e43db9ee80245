/*
 * Loads categories off the main thread, then runs prepare again only when live channels exist.
 */
package unnamed

import com.brivetor.player.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun MainActivity.startupActivity() {
    MainActivity.prepare(this@startupActivity)

    var shouldShowMain = false
    withContext<Unit>(Dispatchers.IO) {
        viewModel.loadCategories()
        if (viewModel.getLiveChannels().isNotEmpty()) {
            shouldShowMain = true
        }
    }

    // Checked after the IO work, since the activity may have started finishing in the meantime.
    if (shouldShowMain && !isFinishing) {
        MainActivity.prepare(this@startupActivity)
    }
}
