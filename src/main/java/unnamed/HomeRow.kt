package unnamed

import com.brivetor.player.ui.MainActivity

/**
 * One row of the home screen. HomeCarouselContinuation builds it by these names; CarouselAdapter
 * reads the same row as layout (the id: "continue_hero" is the resume card), heroItem, rowType,
 * showLabel (the cards show their progress) and highlighted (larger cards).
 */
data class HomeRow(
    val title: String,
    val id: String = "",
    val hero: Channel? = null,
    val positionMs: Long = 0L,
    val durationMs: Long = 0L,
    val items: List<*>? = null,
    val showProgress: Boolean = false,
    val kind: ContentKind? = null,
    val large: Boolean = false,
    val categoryId: String = "",
    val label: String? = null,
) {
    val layout: String get() = id
    val heroItem: Channel? get() = hero
    val rowType: ContentKind? get() = kind
    val showLabel: Boolean get() = showProgress
    val highlighted: Boolean get() = large
}

/** The home rows taken from the catalogue: each list is newest first (by `added`). */
class HomePicks(val recommended: List<Channel>, val recentMovies: List<Channel>, val recentSeries: List<Channel>)

/**
 * Blocking. "Recomendado para si" is the newest of the resume item's category (movies for a movie,
 * series otherwise), the resume item left out; none without a resume item. Items of hidden
 * categories are left out, and a catalogue the server cannot give adds nothing.
 */
fun loadHomePicks(hero: Channel?, activity: MainActivity): HomePicks {
    fun newest(kind: ContentKind, categoryId: String): List<Channel> =
        runCatching { activity.api.getItemsByCategory(kind, categoryId) }.getOrDefault(emptyList())
            .filter { !activity.categoryPrefs.isHidden(it) }
            .sortedByDescending { it.added }
            .take(20)
    val recommended = if (hero == null) emptyList() else {
        newest(if (hero.kind == ContentKind.MOVIE) ContentKind.MOVIE else ContentKind.SERIES, hero.categoryId).filter { it.id != hero.id }
    }
    return HomePicks(recommended, newest(ContentKind.MOVIE, ""), newest(ContentKind.SERIES, ""))
}
