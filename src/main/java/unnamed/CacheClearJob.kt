/*
 * Clears the cache on an IO thread, then shows a long toast on the calling activity that reports
 * how much was freed.
 */
package unnamed

import android.widget.Toast
import com.brivetor.player.ui.SettingsActivity
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun SettingsActivity.cacheClearJob() {
    // Clearing the cache runs off the main thread.
    val clearedBytes = withContext(Dispatchers.IO) { clearCache(this@cacheClearJob) }
    // Sizes of 1_048_576 bytes and up get one decimal, e.g. 1_572_864 gives "1.5 MB"; from 1024
    // the size is truncated to whole KB (1536 gives "1 KB"); anything smaller, including zero,
    // shows "0 KB".
    val sizeStr = when {
        clearedBytes >= 1_048_576L -> String.format(Locale.US, "%.1f MB", clearedBytes / 1_048_576.0)
        clearedBytes >= 1024L      -> "${clearedBytes / 1024L} KB"
        else                       -> "0 KB"
    }
    Toast.makeText(
        this@cacheClearJob,
        "Cache limpa ($sizeStr)\nAs listas são descarregadas de novo quando precisar.",
        Toast.LENGTH_LONG
    ).show()
}
