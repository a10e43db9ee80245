package unnamed

object ListFactory {
    /** A read-only list of the array's items (listOf); its element type is left to the caller. */
    @JvmStatic
    fun of(items: Array<*>): List<*> = listOf(*items)

    /** The index of the last item, -1 for an empty list. */
    @JvmStatic
    fun lastIndex(list: List<*>): Int = list.lastIndex
}
