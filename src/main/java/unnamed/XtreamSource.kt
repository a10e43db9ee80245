package unnamed

import android.content.Context

/** The user's line as the settings hold it (server, user, password), or null when no server is set. */
fun xtreamSource(context: Context): XtreamApi? {
    val prefs = Prefs(context)
    if (prefs.serverUrl().isBlank()) return null
    return XtreamApi(prefs.serverUrl(), prefs.username(), prefs.password(),
        CatalogCache(context, prefs.username()), UserAgents.userAgent(context, AppConfig.brandName))
}

/** The categories of a section ("live", "movie", "series"); empty when they cannot be had. */
fun XtreamApi.categories(section: String): List<ZapperChannel> =
    runCatching { getCategories(ContentKind.valueOf(section.uppercase())) }.getOrDefault(emptyList())

/** How many streams the line may play at once; null when the server does not say, or allows fewer than two. */
fun XtreamApi.maxConnections(): Int? = runCatching { getAccountInfo().maxConnections }.getOrNull()?.takeIf { it >= 2 }
