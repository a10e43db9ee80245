package unnamed

/** Details of a movie or series; every field is "" when the server gave none. */
data class MovieInfo(
    @JvmField val plot: String = "",
    @JvmField val cast: String = "",
    @JvmField val director: String = "",
    @JvmField val genre: String = "",
    @JvmField val year: String = "",
    @JvmField val rating: String = "",
    @JvmField val duration: String = "",
    @JvmField val backdrop: String = "",
    @JvmField val poster: String = "",
    @JvmField val trailer: String = "",
)
