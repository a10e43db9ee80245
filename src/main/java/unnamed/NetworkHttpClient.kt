package unnamed

import okhttp3.OkHttpClient

/** The one OkHttpClient the app's requests share (its connection pool and threads). */
object NetworkHttpClient {
    @JvmField val client: Lazy<OkHttpClient> = lazy { OkHttpClient() }
}
