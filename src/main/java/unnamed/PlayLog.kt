package unnamed

import android.content.Context
import java.io.File

/** The play log, filesDir/playlog.txt: its writers and readers hold lock. */
object PlayLog {
    @JvmField
    val lock = Any()

    /** Adds a line: the player writes each start and failure, the diagnostics show the last ones. */
    @JvmStatic
    fun append(context: Context, line: String) {
        synchronized(lock) {
            runCatching { File(context.applicationContext.filesDir, "playlog.txt").appendText(line + "\n") }
        }
    }
}
