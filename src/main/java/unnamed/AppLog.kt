package unnamed

import android.util.Log

/** The app's log lines, under the tag "LusoPlay". */
object AppLog {
    fun log(message: String) {
        Log.i("LusoPlay", message)
    }
}
