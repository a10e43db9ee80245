package unnamed

import android.content.Context

/**
 * UI helpers shared by the screens and adapters (the live screen calls them UiUtils): the
 * User-Agent the app sends, TV detection, colours, card sizes and the image loader.
 */
object UserAgents {
    /** The User-Agent the app sends to the line: the brand name and the app's version ("LusoPlay/1.0"). */
    @JvmStatic
    fun userAgent(context: Context, name: String): String =
        name + "/" + (context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: "1.0")
}
