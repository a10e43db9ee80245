package unnamed

/** The line's account as player_api.php reports it; expDate is epoch seconds, 0 when unknown. */
data class AccountInfo(
    @JvmField val username: String,
    @JvmField val status: String,
    @JvmField val expDate: Long,
    @JvmField val isTrial: Boolean,
    @JvmField val activeCons: Int,
    @JvmField val maxConnections: Int,
)
