package unnamed

import android.content.Context
import android.content.SharedPreferences
import android.graphics.Color

/**
 * The app's settings: the account (server, user, password, session), what the screens remember
 * and the theme colours, all in the "settings" preferences file. The screens' code names some
 * settings twice (username/savedUser, serverUrl/savedHost/serverAddress, ...); both names read
 * the same key.
 */
open class Prefs(context: Context) {
    /** The raw file, for the keys the screens read themselves ("live_preview", "multiview_channels", "vpn_managed"). */
    @JvmField val preferences: SharedPreferences = context.applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE)

    private fun string(key: String): String = preferences.getString(key, "").orEmpty()

    private fun put(key: String, value: String) = preferences.edit().putString(key, value).apply()

    fun serverUrl(): String = string("server_url")
    fun savedHost(): String = serverUrl()
    fun serverAddress(): String = serverUrl()
    fun saveHost(host: String) = put("server_url", host)

    fun username(): String = string("username")
    fun savedUser(): String = username()
    fun setUsername(user: String) = put("username", user)

    fun password(): String = string("password")
    fun savedPass(): String = password()
    fun setPassword(pass: String) = put("password", pass)

    /** The sign-in service's session; "" when signed out. */
    fun session(): String = string("session")
    fun setSession(session: String) = put("session", session)

    /** The library keeps one preferences file per account: user and password name it. */
    fun getKey(): String = username()
    fun getSecret(): String = password()

    /** Read back by the live screen straight from `preferences`. */
    fun setLastCategoryId(id: String) = put("last_live_category_id", id)

    fun lastChannelId(): String = string("last_channel_id")
    fun setLastChannelId(id: String) = put("last_channel_id", id)
    fun previousChannelId(): String = string("previous_channel_id")
    fun setPreviousChannelId(id: String) = put("previous_channel_id", id)

    /** The sort of a section ("live"); an unknown stored name is DEFAULT. */
    fun sortMode(section: String): SortMode =
        SortMode.entries.firstOrNull { it.name == string("sort_$section") } ?: SortMode.DEFAULT
    fun setSortMode(section: String, mode: SortMode) = put("sort_$section", mode.name)

    /** The main screen's destination ("home", "movies", ...) used when none is asked for. */
    fun mainDestination(): String = preferences.getString("main_destination", "home").orEmpty()
    fun setMainDestination(destination: String) = put("main_destination", destination)

    /** Raised whenever the theme changes, so open screens know to recreate themselves. */
    fun themeVersion(): Int = preferences.getInt("theme_version", 0)

    // Dark by default, with white text readable on all three.
    fun backgroundColor(): Int = preferences.getInt("background_color", Color.rgb(16, 20, 26))
    fun surfaceColor(): Int = preferences.getInt("surface_color", Color.rgb(30, 36, 46))
    fun accentColor(): Int = preferences.getInt("accent_color", Color.rgb(33, 118, 210))
    fun textColor(): String = preferences.getString("text_color", "#FFFFFF").orEmpty()

    val isLowLatencyEnabled: Boolean get() = preferences.getBoolean("low_latency", false)

    /** The zapper's category row, 0 being "Todos os canais". */
    fun getSelectedIndex(): Int = preferences.getInt("zapper_category_index", 0)

    /** Whether the app manages its own VPN (VpnDisableCoroutine turns it off). */
    fun isVpnEnabled(): Boolean = preferences.getBoolean("vpn_managed", false)

    /** The line's other servers, one URL a line, that the player tries in order when one fails. */
    fun alternativeServers(): List<String> =
        string("alternative_servers").lines().map { it.trim().trimEnd('/') }.filter { it.isNotEmpty() }

    /** The subtitle search service (stubs/SubtitleServer.java stands in for it). */
    fun subtitleServerUrl(): String =
        preferences.getString("subtitle_server_url", "http://127.0.0.1:8092").orEmpty().trimEnd('/')

    /** Records when loading the live catalogue last failed and a retry was offered. */
    fun markRetry() = preferences.edit().putLong("live_retry_at", System.currentTimeMillis()).apply()

    companion object {
        @JvmStatic
        fun appName(): String = "LusoPlay"
    }
}

/** The login and diagnostics code's name for the same settings. */
class LinkStore(context: Context) : Prefs(context)
