package unnamed

/** Kotlin's collection functions, for the Java screens. */
object Lists {
    @JvmStatic
    fun <T> toMutableSet(items: Iterable<T>): MutableSet<T> = items.toMutableSet()

    @JvmStatic
    fun <T> getOrNull(index: Int, list: List<T>): T? = list.getOrNull(index)

    @JvmStatic
    fun <T> firstOrNull(list: List<T>): T? = list.firstOrNull()

    /** A new list: the first list's items followed by the second's. */
    @JvmStatic
    fun <T> plus(first: Collection<T>, second: Iterable<T>): ArrayList<T> = ArrayList(first + second)
}
