package unnamed

import android.content.Context
import android.os.Build
import com.brivetor.player.ui.LoginActivity
import okhttp3.FormBody
import okhttp3.Request
import org.json.JSONObject
import java.io.IOException
import java.util.UUID

/** What a successful sign-in gives: the sign-in service's session for this device. */
class CredentialCheck(@JvmField val session: String)

/** The line's user and password, which the sign-in service checks on every device request. */
class Credentials(@JvmField val user: String, @JvmField val password: String)

/** The devices the sign-in service counts against a line (ids and names in the same order), and its limit. */
class DeviceReport(@JvmField val credentials: Credentials, @JvmField val limit: Int, @JvmField val ids: List<String>, @JvmField val names: List<String>)

/**
 * Blocking. The user's own server must accept the line first (a refusal carries that server's
 * message, an ApiException); then the sign-in service gives this device a session, or refuses
 * with a code (LoginRejectedException), "device_limit" when the line has no device left.
 */
fun checkCredentials(activity: LoginActivity, form: LinkStore, username: String, password: String): Result<CredentialCheck> = runCatching {
    try {
        XtreamApi(form.serverUrl(), username, password, CatalogCache.getInstance(activity, username), AppConfig.brandName).getExpiryDate()
    } catch (e: IOException) {
        throw ConnectionException("o servidor", e.message.orEmpty(), e)
    }
    val answer = signIn(activity, "/login", "username" to username, "password" to password, "device" to deviceId(form), "name" to Build.MODEL)
    val code = answer.optString("error")
    if (code.isNotEmpty()) throw LoginRejectedException(code)
    CredentialCheck(answer.getString("session"))
}

/**
 * Blocking. Readies the library of the account just stored: opening it copies the lists kept from
 * before accounts had their own file and drops the entries marked "deleted".
 */
fun syncLibrary(context: Context) {
    LocalLibrary(context)
}

/** Blocking. The line's devices as the sign-in service counts them. */
fun requestDevices(context: Context, credentials: Credentials): Result<DeviceReport?> = runCatching {
    report(credentials, signIn(context, "/devices", "username" to credentials.user, "password" to credentials.password))
}

/** Blocking. Frees the line's place held by deviceId; the new list, or a DeviceRemovalException with the refusal's code. */
fun requestDeviceRemoval(context: Context, userId: String, deviceId: String, credentials: Credentials): Result<DeviceReport?> = runCatching {
    report(credentials, signIn(context, "/devices/remove", "username" to userId, "password" to credentials.password, "device" to deviceId))
}

private fun report(credentials: Credentials, answer: JSONObject): DeviceReport {
    val code = answer.optString("error")
    if (code.isNotEmpty()) throw DeviceRemovalException(code)
    val devices = answer.getJSONArray("devices")
    val ids = (0 until devices.length()).map { devices.getJSONObject(it).optString("id") }
    val names = (0 until devices.length()).map { devices.getJSONObject(it).optString("name") }
    return DeviceReport(credentials, answer.optInt("limit"), ids, names)
}

/**
 * Posts the fields to the sign-in service, whose address is the "signin_url" setting. It answers
 * JSON, with "error" set to a code when it refuses, whatever the HTTP status.
 */
private fun signIn(context: Context, path: String, vararg fields: Pair<String, String>): JSONObject {
    val base = Prefs(context).preferences.getString("signin_url", "").orEmpty().trim()
    val body = FormBody.Builder()
    for ((name, value) in fields) body.add(name, value)
    val request = Request.Builder().url(base + path).header("User-Agent", AppConfig.brandName).post(body.build()).build()
    try {
        NetworkHttpClient.client.value.newCall(request).execute().use { return JSONObject(it.body?.string().orEmpty()) }
    } catch (e: IOException) {
        throw ConnectionException("o serviço de acesso", e.message.orEmpty(), e)
    }
}

/** This device's id at the sign-in service: made once, then kept in the settings. */
private fun deviceId(form: Prefs): String =
    form.preferences.getString("device_id", null)
        ?: UUID.randomUUID().toString().also { form.preferences.edit().putString("device_id", it).apply() }
