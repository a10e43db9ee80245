package unnamed

/** The main menu's entries; MainActivityAction acts on them by this order. */
enum class MenuTarget(@JvmField val label: String) {
    LIVE_TV("TV em direto"),
    SERIES("Séries"),
    FAVOURITES("Favoritos"),
    MOVIES("Filmes"),
    SETTINGS("Definições"),
}

/** A section of the operator's custom menu (an entry of nav_layout_<user>); `root` is the folder it opens. */
class MenuSection(@JvmField val title: String, @JvmField val root: String)
