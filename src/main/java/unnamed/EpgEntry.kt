package unnamed

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** One programme of a channel's guide; start and end are epoch seconds. */
data class EpgEntry(
    @JvmField val title: String,
    @JvmField val description: String,
    @JvmField val start: Long,
    @JvmField val end: Long,
    @JvmField val hasArchive: Boolean = false,
) {
    /** True once the programme has ended. */
    fun isOver(): Boolean = end > 0 && System.currentTimeMillis() / 1000 >= end

    fun isExpired(): Boolean = isOver()

    /** How much of the programme has run, 0 to 100. */
    fun progressPercent(): Int {
        if (end <= start) return 0
        val now = System.currentTimeMillis() / 1000
        return (((now - start) * 100) / (end - start)).coerceIn(0, 100).toInt()
    }

    fun getProgress(): Int = progressPercent()

    /** "HH:mm - HH:mm" in the device's time zone. */
    fun timeRange(): String {
        val format = SimpleDateFormat("HH:mm", Locale.getDefault())
        return format.format(Date(start * 1000)) + " - " + format.format(Date(end * 1000))
    }
}
