package unnamed

import androidx.media3.datasource.DefaultHttpDataSource

object HttpFactories {
    /** HTTP for the players: this User-Agent, the timeout for connect and read, and http/https redirects followed. */
    @JvmStatic
    fun create(timeoutMs: Long, userAgent: String): DefaultHttpDataSource.Factory =
        DefaultHttpDataSource.Factory()
            .setUserAgent(userAgent)
            .setConnectTimeoutMs(timeoutMs.toInt())
            .setReadTimeoutMs(timeoutMs.toInt())
            .setAllowCrossProtocolRedirects(true)
}
