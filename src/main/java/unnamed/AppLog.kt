package unnamed

import android.util.Log

/** The app's log lines, under the tag "LusoPlay". */
object AppLog {
    fun log(message: String) {
        Log.i("LusoPlay", message)
    }

    /** The error's class and message for a log line, e.g. "ArrayIndexOutOfBoundsException: 4". */
    fun describe(error: Throwable): String = "${error.javaClass.simpleName}: ${error.message}"
}
