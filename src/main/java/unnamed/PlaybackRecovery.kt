package unnamed

import com.brivetor.player.ui.PlayerActivity

/**
 * Finds another server of the same line when playback fails. The line's other servers are the
 * URLs in the settings ("alternative_servers", one a line), tried in order, the server in use
 * left out: the first whose player_api answers for the saved account is returned.
 */
object PlaybackRecovery {
    class Source(val host: String)

    /** Blocking: one account request per server until one answers. */
    fun findAlternativeSource(activity: PlayerActivity): Source? {
        val prefs = activity.prefs
        val ua = UserAgents.userAgent(activity, AppConfig.brandName)
        for (host in prefs.alternativeServers() - prefs.savedHost().trimEnd('/')) {
            val api = XtreamApi(host, prefs.savedUser(), prefs.savedPass(), null, ua)
            if (runCatching { api.getAccountInfo() }.isSuccess) return Source(host)
        }
        return null
    }
}
