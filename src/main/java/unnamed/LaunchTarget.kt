package unnamed

/** The screens the app can open at start; the settings map them by ordinal to the main screen's destinations. */
enum class LaunchTarget(val key: String, val label: String) {
    HOME("home", "Início"),
    RECENT("recent", "Recentes"),
    FAVOURITES("favourites", "Favoritos"),
    MOVIES("movies", "Filmes"),
}
