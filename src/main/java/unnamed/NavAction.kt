package unnamed

/** What a navigation entry does when chosen. */
fun interface NavAction {
    fun invoke()
}
