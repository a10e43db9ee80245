package unnamed

import android.content.Context
import android.net.Uri
import org.json.JSONObject
import java.io.File

/**
 * The account's last known programme per channel id, kept in a JSON file in the cache folder so
 * the lists show a guide at once after a restart. A programme that has ended is not served.
 */
class EpgCache(context: Context, user: String) {
    private val file = File(context.applicationContext.cacheDir, "epg_" + Uri.encode(user) + ".json")
    private val entries = HashMap<String, EpgEntry>()
    private var loaded = false

    /** Reads the file once; get and put call it too. A missing or bad file gives an empty cache. */
    @Synchronized
    fun load() {
        if (loaded) return
        loaded = true
        val json = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return
        for (id in json.keys()) {
            val o = json.getJSONObject(id)
            entries[id] = EpgEntry(o.optString("title"), o.optString("description"), o.optLong("start"),
                o.optLong("end"), o.optBoolean("hasArchive"))
        }
    }

    @Synchronized
    fun get(id: String): EpgEntry? {
        load()
        val entry = entries[id] ?: return null
        if (entry.isOver()) {
            entries.remove(id)
            return null
        }
        return entry
    }

    /** Stores the programme and writes the file, leaving out the programmes that have ended. */
    @Synchronized
    fun put(id: String, entry: EpgEntry) {
        load()
        entries[id] = entry
        entries.values.removeAll { it.isOver() }
        val json = JSONObject()
        for ((key, e) in entries) {
            json.put(key, JSONObject().put("title", e.title).put("description", e.description)
                .put("start", e.start).put("end", e.end).put("hasArchive", e.hasArchive))
        }
        runCatching {
            val tmp = File(file.path + ".tmp")
            tmp.writeText(json.toString())
            tmp.renameTo(file)
        }
    }
}
