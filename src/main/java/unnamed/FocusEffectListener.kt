/*
 * Gives a view a focus effect chosen by the mode number: elevation, animated or immediate scaling,
 * dimming through alpha, or FocusHighlighter for any mode not listed. The only state is mode.
 * Modes 1 and 7 query UiModeManager and the package features on each focus gain to tell a TV from
 * other devices.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.View

class FocusEffectListener(@JvmField val mode: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(view: View, hasFocus: Boolean) {
        when (mode) {
            0   -> view.elevation = if (hasFocus) 8f else 0f
            1, 7 -> {
                // Ampliação maior em TV, mais discreta nos outros aparelhos.
                val scale = if (hasFocus) {
                    val context = view.context
                    // A device counts as a TV if the UI mode is television or it declares the
                    // leanback or television feature. Only when all three checks fail is 1.008
                    // used instead of 1.018.
                    val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                    val packageManager = context.packageManager
                    if (manager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
                        !packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) &&
                        !packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
                    ) 1.008f else 1.018f
                } else 1f
                view.animate()
                    .scaleX(scale).scaleY(scale)
                    .setDuration(if (hasFocus) 90 else 75)
                    .start()
                // Elevation changes at once, while the scale animates over 90 ms when gaining
                // focus and 75 ms when losing it.
                view.elevation = if (hasFocus) 3f else 0f
            }
            2 -> {
                val s = if (hasFocus) 1.055f else 1f
                view.animate().scaleX(s).scaleY(s).setDuration(90).start()
            }
            3, 4 -> {
                // A running animation is cancelled first, so it cannot override the scale set
                // directly below.
                view.animate().cancel()
                view.scaleX = if (hasFocus) 1.03f else 1f
                view.scaleY = if (hasFocus) 1.03f else 1f
                view.alpha = if (hasFocus) 1f else 0.9f
            }
            5 -> {
                view.animate().cancel()
                // Mode 5 only resets the scale and shows no focus effect of its own.
                view.scaleX = 1f; view.scaleY = 1f
            }
            6 -> {
                view.animate().cancel()
                view.scaleX = if (hasFocus) 1.035f else 1f
                view.scaleY = if (hasFocus) 1.035f else 1f
                view.alpha = if (hasFocus) 1f else 0.88f
            }
            8 -> {
                // Unlike modes 3 to 6, this sets values without cancelling a running animation.
                view.scaleX = 1f; view.scaleY = 1f
                view.alpha = if (hasFocus) 1f else 0.9f
            }
            else -> FocusHighlighter.onFocusChanged(view, hasFocus)
        }
    }
}
