package unnamed

import android.app.ActivityManager
import android.content.Context

object DeviceLimits {
    /** A device the system itself classes as low on memory, where a second player is too much. */
    @JvmStatic
    fun isLowEnd(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).isLowRamDevice
}
