/*
 * Runs clearHistoryData for the settings activity on the IO dispatcher. It then shows a short
 * toast back on the calling context; if clearing throws, no toast appears.
 */
package unnamed

import android.widget.Toast
import com.brivetor.player.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ClearHistoryContinuation(
  private val activity: SettingsActivity
) {

  suspend fun invoke() {
    withContext(
      Dispatchers.IO,
    ) {
      clearHistoryData(
        activity,
      )
    }
    Toast.makeText(
      activity,
      "Histórico limpo",
      Toast.LENGTH_SHORT,
    ).show()
  }
}
