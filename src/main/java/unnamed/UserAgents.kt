package unnamed

import android.content.Context
import android.os.Build

/**
 * UI helpers shared by the screens and adapters (the live screen calls them UiUtils): the
 * User-Agent the app sends, TV detection, colours, card sizes and the image loader.
 */
object UserAgents {
    /** The app's name and version, then the system and the device: "LusoPlay/1.0 (Android 14; Pixel 7)". */
    @JvmStatic
    fun userAgent(context: Context, name: String): String =
        name + "/" + installedVersionName(context) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")"
}
