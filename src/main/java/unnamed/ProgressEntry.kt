package unnamed

/**
 * A saved playback position; times are milliseconds, `updated` the epoch time of the save. The
 * home screen calls the times positionMs/durationMs and the main screen calls the item `channel`.
 */
data class ProgressEntry(
    @JvmField val item: Channel,
    @JvmField val position: Long,
    @JvmField val duration: Long,
    @JvmField val updated: Long,
) {
    @JvmField val channel: Channel = item
    val positionMs: Long get() = position
    val durationMs: Long get() = duration

    /** How far playback got, 0 to 100; 0 when the duration is unknown. */
    fun progress(): Int = if (duration <= 0) 0 else ((position * 100) / duration).coerceIn(0, 100).toInt()
}
