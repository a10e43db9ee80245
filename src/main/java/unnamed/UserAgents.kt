package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.widget.ProgressBar
import androidx.core.graphics.ColorUtils
import coil.Coil
import coil.ImageLoader

/**
 * UI helpers shared by the screens and adapters (the live screen calls them UiUtils): the
 * User-Agent the app sends, TV detection, colours, card sizes and the image loader.
 */
object UserAgents {
    /** The surface colour of the current theme, set by the live screen before its lists are built. */
    @JvmField
    var surfaceColor: Int = Color.rgb(30, 36, 46)

    /** A TV: television UI mode, or the leanback or television feature. */
    @JvmStatic
    fun isTvDevice(context: Context): Boolean {
        val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val packageManager = context.packageManager
        return manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /** "<name>/<version> (Linux; Android <release>)", sent with every request to the line. */
    @JvmStatic
    fun userAgent(context: Context, name: String): String {
        val version = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        }.getOrNull() ?: "1.0"
        return "$name/$version (Linux; Android ${Build.VERSION.RELEASE})"
    }

    /** Black on light backgrounds and white on dark ones, by Rec. 601 luma against 150. */
    @JvmStatic
    fun iconTint(background: Int): Int =
        if (Color.red(background) * 0.299 + Color.green(background) * 0.587 + Color.blue(background) * 0.114 > 150.0) {
            Color.BLACK
        } else {
            Color.WHITE
        }

    /** The same choice as iconTint, for text and icons drawn on that background. */
    @JvmStatic
    fun readableColor(background: Int): Int = iconTint(background)

    /** Relative luminance (WCAG), 0 for black to 1 for white. */
    @JvmStatic
    fun luminance(color: Int): Double = ColorUtils.calculateLuminance(color)

    @JvmStatic
    fun tintProgress(progress: ProgressBar, color: Int) {
        progress.indeterminateTintList = ColorStateList.valueOf(color)
        progress.progressTintList = ColorStateList.valueOf(color)
    }

    /** The accent, or the surface's readable colour when the accent cannot be told from the surface. */
    @JvmStatic
    fun accentFor(accent: Int, surface: Int): Int =
        if (ColorUtils.calculateContrast(accent, ColorUtils.setAlphaComponent(surface, 255)) >= 1.5) accent else readableColor(surface)

    /** The gap between list rows: 6 dp, 8 dp on a TV. */
    @JvmStatic
    fun spacingFor(context: Context): Int =
        (context.resources.displayMetrics.density * (if (isTvDevice(context)) 8 else 6)).toInt()

    /** A row takes the D-pad focus on a TV, and its card (the logo's frame) is inset by the spacing. */
    @JvmStatic
    fun setupItemView(item: View, card: View, spacing: Int) {
        item.isFocusable = true
        item.isClickable = true
        card.setPadding(spacing / 2, spacing / 2, spacing / 2, spacing / 2)
    }

    /** A row background: the accent when selected or focused, the surface otherwise. */
    @JvmStatic
    fun gradientDrawable(context: Context, accent: Int, surface: Int): Drawable =
        StateListDrawable().apply {
            addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(accent))
            addState(intArrayOf(android.R.attr.state_selected), ColorDrawable(accent))
            addState(intArrayOf(), ColorDrawable(surface))
        }

    /**
     * Text on a row that follows gradientDrawable: on the accent (selected or focused) the colour
     * readable on it; otherwise the base colour at the given alpha (0-255).
     */
    @JvmStatic
    fun tintColor(base: Int, accent: Int, surface: Int, alpha: Int): ColorStateList {
        val onAccent = readableColor(accent)
        return ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_focused), intArrayOf(android.R.attr.state_selected), intArrayOf()),
            intArrayOf(onAccent, onAccent, ColorUtils.setAlphaComponent(base, alpha)),
        )
    }

    /** Coil's shared image loader. */
    @JvmStatic
    fun imageLoader(context: Context): ImageLoader = Coil.imageLoader(context)
}
