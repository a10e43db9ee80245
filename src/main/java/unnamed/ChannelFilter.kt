package unnamed

/** Which items of a category are listed (the main screen keeps those not in a hidden category). */
fun interface ChannelFilter {
    fun keep(channel: Channel): Boolean
}

object ChannelFilters {
    @JvmStatic
    fun applyFilter(items: List<Channel>, filter: ChannelFilter): Iterable<Channel> = items.filter(filter::keep)
}
