package unnamed

object NumberText {
    /** The decimal number the text holds, or null for empty or non-numeric text. */
    @JvmStatic
    fun toIntOrNull(text: String): Int? = text.toIntOrNull()
}
