package unnamed

object SizeHints {
    /** The size of a collection, or 10 for other iterables: a starting capacity for a list built from it. */
    @JvmStatic
    fun sizeOf(items: Iterable<*>): Int = if (items is Collection<*>) items.size else 10
}
