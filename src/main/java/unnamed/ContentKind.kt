package unnamed

/** What a catalogue item is. XtreamApi chooses the stream path by this order. */
enum class ContentKind { LIVE, MOVIE, SERIES, EPISODE }
