package unnamed

import android.content.Context
import java.io.IOException

/**
 * A build the gate publishes: its version, notes, the oldest version still allowed to run, and the
 * file's size, SHA-256 and download token.
 */
data class UpdateInfo(
    val versionCode: Long,
    val versionName: String,
    val notes: String,
    val minVersionCode: Long,
    val size: Long,
    val sha256: String,
    val token: String,
)

/** A published build newer than the installed one. Each download of it counts as an attempt. */
class AvailableUpdate(@JvmField val info: UpdateInfo, @JvmField val installed: Long) {
    @JvmField
    var attempts = 0

    /** A failed download is offered again up to the third attempt. */
    fun canRetry(): Boolean = attempts < 3
}

/** The downloaded file is not the one the gate described (size or SHA-256). */
class CorruptUpdateException : IOException("the update file does not match its size or SHA-256")

/** The installed versionName, or "" when it cannot be read. */
fun installedVersionName(context: Context): String =
    runCatching { context.packageManager.getPackageInfo(context.packageName, 0).versionName }.getOrNull().orEmpty()
