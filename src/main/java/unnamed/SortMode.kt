package unnamed

/** How a channel list is ordered; the live screen's sort button chooses one. */
enum class SortMode(@JvmField val label: String) {
    /** The server's order. */
    DEFAULT("Ordem do servidor"),
    NAME("Nome (A-Z)"),
    NUMBER("Número");

    fun sort(channels: List<Channel>): List<Channel> = when (this) {
        DEFAULT -> channels
        NAME -> channels.sortedBy { it.name.lowercase() }
        NUMBER -> channels.sortedBy { it.number }
    }
}
