package unnamed

import android.content.Context
import android.net.Network
import java.util.concurrent.TimeUnit
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import okhttp3.ConnectionPool
import okhttp3.Dns
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Protocol
import okhttp3.Request
import org.json.JSONObject

/**
 * The client of the app's own backend, the gate, which describes the published update. Every
 * reply carries an X-Signature header, the hex HMAC-SHA256 of its body under the gate key (the
 * setting "gate_key"); a reply is trusted only when that signature matches (signatureValid).
 */
object UpdateGate {
    /** What the last update check saw published: -1 unknown (failed), 0 nothing, else the version code. */
    @Volatile
    @JvmField
    var publishedVersionCode: Long = -1L

    /** The route of this thread's next fetch: a network (null for the default one) and whether it is the fallback. */
    @JvmField
    val networkOverride = ThreadLocal<Pair<Network?, Boolean>>()

    /** The route of the last check that reached the gate. */
    @Volatile
    @JvmField
    var selectedNetwork: Network? = null

    @Volatile
    @JvmField
    var useFallback: Boolean = false

    /** The gate's URL for path; an address that is not an http(s) URL throws IllegalArgumentException. */
    @JvmStatic
    fun buildUrl(base: String, path: String): HttpUrl = base.toHttpUrl().newBuilder().addPathSegments(path).build()

    /**
     * Calls the gate on the route networkOverride names (a GET). The fallback route opens a new
     * HTTP/1.1 connection instead of reusing a pooled one.
     */
    @JvmStatic
    fun fetch(context: Context, url: String, action: String, user: String, session: String, body: String?): GateResponse {
        val route = networkOverride.get()
        val builder = NetworkHttpClient.client.value.newBuilder()
            .connectTimeout(UpdateApi.connectTimeoutSeconds, TimeUnit.SECONDS)
            .readTimeout(UpdateApi.readTimeoutSeconds, TimeUnit.SECONDS)
        route?.first?.let { network ->
            builder.socketFactory(network.socketFactory).dns(object : Dns {
                override fun lookup(hostname: String) = network.getAllByName(hostname).toList()
            })
        }
        if (route?.second == true) builder.connectionPool(ConnectionPool()).protocols(listOf(Protocol.HTTP_1_1))
        val request = Request.Builder().url(url).header("User-Agent", UserAgents.userAgent(context, AppConfig.brandName))
        builder.build().newCall(request.build()).execute().use { response ->
            val text = response.body?.string().orEmpty()
            val key = Prefs(context).preferences.getString("gate_key", "").orEmpty()
            // Without a key no reply can be trusted.
            val valid = key.isNotEmpty() && sign(key, text).equals(response.header("X-Signature"), ignoreCase = true)
            AppLog.log("gate $action: ${response.code}${if (valid) "" else ", unsigned"}")
            return GateResponse(valid, response.code, text)
        }
    }

    /** The hex HMAC-SHA256 of body under key. */
    @JvmStatic
    fun sign(key: String, body: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(key.toByteArray(), "HmacSHA256"))
        return mac.doFinal(body.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    /** The error code of a refused call ("error" in its JSON body), else "http_" and the status. */
    @JvmStatic
    fun errorCode(response: GateResponse): String =
        runCatching { JSONObject(response.body).optString("error") }.getOrNull()?.takeIf { it.isNotEmpty() }
            ?: "http_" + response.code
}

/** A gate reply: whether its signature matched, its HTTP status and its body. */
class GateResponse(@JvmField val signatureValid: Boolean, @JvmField val code: Int, @JvmField val body: String)

/**
 * Where the gate is: the setting "gate_url" (empty until set, and then no check is made). The
 * screens that talk to the gate call load when they open.
 */
object GateConfig {
    @Volatile
    @JvmField
    var gateUrl: String = ""

    @JvmStatic
    fun load(context: Context) {
        gateUrl = Prefs(context).preferences.getString("gate_url", "").orEmpty()
    }
}

/** The timeouts of the gate's calls and the update download. */
object UpdateApi {
    const val connectTimeoutSeconds = 15L
    const val readTimeoutSeconds = 30L
}
