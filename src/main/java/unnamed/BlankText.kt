package unnamed

object BlankText {
    /** True when the text is empty or only whitespace. */
    @JvmStatic
    fun isBlank(text: CharSequence): Boolean = text.isBlank()
}
