package unnamed

import android.graphics.Color

/** Colours the settings keep as text ("#RRGGBB" or "#AARRGGBB"). */
object ColorUtils {
    @JvmStatic
    fun parseColor(color: String): Int = Color.parseColor(color)
}
