package unnamed

import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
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

    /** The app's image loader (coil's). */
    @JvmStatic
    fun imageLoader(context: Context): ImageLoader = context.imageLoader

    /** What sizes the cards: the adapters hand it back to applyMargins. */
    @JvmStatic
    val layoutHelper: UserAgents get() = this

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

    /** A poster's background: none, with the same corners for its focus effect. */
    @JvmStatic
    fun flatBackground(context: Context, radiusDp: Int): Drawable =
        GradientDrawable().apply { cornerRadius = radiusDp * context.resources.displayMetrics.density }
}
