/*
 * Runs loadSettings with items and textView on the IO dispatcher, then re-enables the button once
 * that call returns.
 */
package unnamed

import android.widget.Button
import android.widget.TextView
import com.brivetor.player.ui.SettingsActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SettingsLoadCoroutine(
    button: Button,
    activity: SettingsActivity,
    items: ArrayList<Any>,
    textView: TextView,
) {
    withContext(Dispatchers.IO) { activity.loadSettings(items, textView) }
    button.isEnabled = true
}
