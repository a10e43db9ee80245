package unnamed

import android.app.Activity
import android.net.Uri
import okhttp3.Request
import org.json.JSONArray
import java.io.File

/** A screen that offers subtitle search (the player): what subtitleSearch asks of it. */
interface SubtitleHost {
    val activity: Activity

    /** Blocking: the subtitles found for the request, or the failure. */
    fun searchSubtitles(request: SubtitleRequest): Result<List<Subtitle>>
    fun showSearchDialog(request: SubtitleRequest)
    fun onSubtitleDialogClosed()
    fun fetchSelectedSubtitle(subtitles: List<Subtitle>, index: Int)
    fun showError(error: Throwable)
}

/** A search of the subtitle service: the title typed and the language wanted ("pt", "en", ...). */
data class SubtitleRequest(val query: String, val language: String)

/** One subtitle file the service offers. */
data class Subtitle(
    val id: String,
    val title: String,
    val language: String,
    val hearingImpaired: Boolean,
    val downloads: Int,
)

/**
 * The subtitle service (the setting subtitle_server_url): GET /search?query=&lang= answers a JSON
 * list of subtitles, GET /download?id= the SubRip file. Both block and throw on failure.
 */
object SubtitleClient {
    fun search(baseUrl: String, request: SubtitleRequest): List<Subtitle> {
        val url = "$baseUrl/search?query=" + Uri.encode(request.query) + "&lang=" + Uri.encode(request.language)
        val list = JSONArray(get(url))
        return (0 until list.length()).map {
            val o = list.getJSONObject(it)
            Subtitle(o.getString("id"), o.optString("title"), o.optString("language"),
                o.optBoolean("hearing_impaired"), o.optInt("downloads"))
        }
    }

    /** Writes the subtitle's file to [target]. */
    fun download(baseUrl: String, subtitle: Subtitle, target: File) {
        target.writeText(get("$baseUrl/download?id=" + Uri.encode(subtitle.id)))
    }

    private fun get(url: String): String {
        NetworkHttpClient.client.value.newCall(Request.Builder().url(url).build()).execute().use { response ->
            if (!response.isSuccessful) throw IllegalStateException("serviço de legendas respondeu " + response.code)
            return response.body?.string().orEmpty()
        }
    }
}
