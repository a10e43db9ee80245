package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build

/**
 * UI helpers shared by the screens and adapters (the live screen calls them UiUtils): the
 * User-Agent the app sends, TV detection, colours, card sizes and the image loader.
 */
object UserAgents {
    /** The colour of a focused or pressed list row; the player sets it to the accent colour. */
    @JvmField var focusColor: Int = Color.rgb(33, 118, 210)

    /** "<brand>/<version> (Android <release>)", sent with every request the app makes. */
    @JvmStatic
    fun userAgent(context: Context, brand: String): String {
        val version = runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }
            .getOrNull() ?: "1.0"
        return "$brand/$version (Android ${Build.VERSION.RELEASE})"
    }

    /** Television UI mode, the leanback feature or the television feature each count as TV. */
    @JvmStatic
    fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val packageManager = context.packageManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            packageManager.hasSystemFeature("android.hardware.type.television")
    }

    /** A list row's background: [color] at rest, [focusColor] while focused or pressed; corners of 6 dp. */
    @JvmStatic
    fun itemBackground(context: Context, color: Int, focusColor: Int): Drawable {
        val radius = 6 * context.resources.displayMetrics.density
        fun shape(c: Int) = GradientDrawable().apply { setColor(c); cornerRadius = radius }
        return StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), shape(focusColor))
            addState(intArrayOf(android.R.attr.state_pressed), shape(focusColor))
            addState(intArrayOf(), shape(color))
        }
    }
}
