package unnamed

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import androidx.core.graphics.ColorUtils
import coil.ImageLoader
import coil.imageLoader

/**
 * UI helpers shared by the screens and adapters (the live screen calls them UiUtils): the
 * User-Agent the app sends, TV detection, colours, card sizes and the image loader.
 */
object UserAgents {
    /** The app's name and version, then the system and the device: "LusoPlay/1.0 (Android 14; Pixel 7)". */
    @JvmStatic
    fun userAgent(context: Context, name: String): String =
        name + "/" + installedVersionName(context) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"

    /** The accent used when a screen gives none (0). */
    @JvmField val defaultAccent: Int = Color.rgb(33, 118, 210)

    @JvmStatic
    fun colorFor(accent: Int, default: Int): Int = if (accent != 0) accent else default

    /** Tints a spinner in the accent colour; other views are left alone. */
    @JvmStatic
    fun applyAccent(view: View, accent: Int) {
        (view as? ProgressBar)?.indeterminateTintList = ColorStateList.valueOf(colorFor(accent, defaultAccent))
    }

    /** A poster card's width: 110 dp, 150 dp on TV. */
    @JvmStatic
    fun cardWidth(context: Context): Int =
        ((if (context.isTelevision()) 150 else 110) * context.resources.displayMetrics.density).toInt()

    /** The app's image loader (coil's). */
    @JvmStatic
    fun imageLoader(context: Context): ImageLoader = context.imageLoader

    /** What sizes the cards: the adapters hand it back to applyMargins. */
    @JvmStatic
    val layoutHelper: UserAgents get() = this

    /** A channel row's logo frame: px wide, 16:9. */
    fun applyCardSize(item: View, frame: View, px: Int) {
        frame.layoutParams.width = px * 2 / 3
        frame.layoutParams.height = px * 3 / 8
    }

    /** Puts px around a poster frame; the last argument is the call's default-argument mask. */
    @JvmStatic
    fun applyMargins(helper: UserAgents, frame: View, px: Int, mask: Int) {
        (frame.layoutParams as? ViewGroup.MarginLayoutParams)?.setMargins(px, px, px, px)
    }

    /** The space between cards: 4 dp. */
    @JvmStatic
    fun spacing(context: Context): Int = (4 * context.resources.displayMetrics.density).toInt()

    /** The corner radius of a card's background, in dp. */
    const val itemPadding: Int = 8

    /** A channel row's background in a grid of span columns: a rounded surface. */
    @JvmStatic
    fun gridBackground(context: Context, span: Int, radiusDp: Int): Drawable =
        GradientDrawable().apply {
            setColor(Prefs(context).surfaceColor())
            cornerRadius = radiusDp * context.resources.displayMetrics.density
        }

    /** A poster's background: none, with the same corners for its focus effect. */
    @JvmStatic
    fun flatBackground(context: Context, radiusDp: Int): Drawable =
        GradientDrawable().apply { cornerRadius = radiusDp * context.resources.displayMetrics.density }

    /** The colour of a focused or pressed list row; the player sets it to the accent colour. */
    @JvmField var focusColor: Int = Color.rgb(33, 118, 210)

    @JvmStatic
    fun isTelevision(context: Context): Boolean = context.isTelevision()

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

    /** The surface colour of the current theme, set by the live screen before its lists are built. */
    @JvmField
    var surfaceColor: Int = Color.rgb(30, 36, 46)

    /** A TV (Context.isTelevision): television UI mode, or the leanback or television feature. */
    @JvmStatic
    fun isTvDevice(context: Context): Boolean = context.isTelevision()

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
}
