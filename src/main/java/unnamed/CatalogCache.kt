package unnamed

import android.content.Context
import android.util.JsonReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.util.zip.GZIPInputStream

/**
 * The catalogues of one account: in memory, shared by every instance, and on disk as the gzip
 * JSON that XtreamApi.fetchCatalog writes. get gives only a copy younger than MAX_AGE_MS;
 * getStale gives any stored copy, which XtreamApi serves when the server cannot be reached.
 */
class CatalogCache(context: Context, private val user: String) {
    // In the cache folder: the files only copy the server's lists, which can be fetched again.
    private val dir = File(context.applicationContext.cacheDir, "catalog")

    init {
        dir.mkdirs()
    }

    fun getKey(kind: ContentKind): String = user + ":" + kind.name

    // The user name goes into the file name as hex, so any characters are safe.
    fun getFile(kind: ContentKind): File =
        File(dir, user.toByteArray().joinToString("") { "%02x".format(it) } + "_" + kind.name.lowercase() + ".json.gz")

    fun get(kind: ContentKind): CachedCatalog? {
        val cached = getStale(kind) ?: return null
        return if (System.currentTimeMillis() - cached.updatedAt in 0 until MAX_AGE_MS) cached else null
    }

    fun getStale(kind: ContentKind): CachedCatalog? {
        val key = getKey(kind)
        synchronized(memory) { memory[key] }?.let { return it }
        // Not in memory yet: read the file once and keep it there.
        val read = read(getFile(kind), kind) ?: return null
        synchronized(memory) { memory.putIfAbsent(key, read) }
        return read
    }

    // A missing or unreadable file counts as no copy.
    private fun read(file: File, kind: ContentKind): CachedCatalog? {
        if (!file.isFile) return null
        return try {
            JsonReader(InputStreamReader(GZIPInputStream(FileInputStream(file), 65536), Charsets.UTF_8)).use { r ->
                var updatedAt = 0L
                val categories = ArrayList<ZapperChannel>()
                val items = ArrayList<Channel>()
                r.beginObject()
                while (r.hasNext()) {
                    when (r.nextName()) {
                        "updated_at" -> updatedAt = r.nextLong()
                        "categories" -> {
                            r.beginArray()
                            while (r.hasNext()) categories.add(readCategory(r))
                            r.endArray()
                        }
                        "items" -> {
                            r.beginArray()
                            while (r.hasNext()) items.add(readItem(r, kind))
                            r.endArray()
                        }
                        else -> r.skipValue()
                    }
                }
                r.endObject()
                CachedCatalog(updatedAt, categories, items)
            }
        } catch (e: Exception) {
            null
        }
    }

    private fun readCategory(r: JsonReader): ZapperChannel {
        var id = ""
        var name = ""
        var logo = ""
        var adult = false
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "id" -> id = r.nextString()
                "name" -> name = r.nextString()
                "logo" -> logo = r.nextString()
                "adult" -> adult = r.nextBoolean()
                else -> r.skipValue()
            }
        }
        r.endObject()
        return ZapperChannel(id, name, logo, adult)
    }

    // The kind is not stored: every item of a file has the kind the file is for.
    private fun readItem(r: JsonReader, kind: ContentKind): Channel {
        var id = ""
        var name = ""
        var icon = ""
        var extension = ""
        var archiveDays = 0
        var added = 0L
        var categoryId = ""
        var number = 0
        r.beginObject()
        while (r.hasNext()) {
            when (r.nextName()) {
                "id" -> id = r.nextString()
                "name" -> name = r.nextString()
                "icon" -> icon = r.nextString()
                "extension" -> extension = r.nextString()
                "archive_days" -> archiveDays = r.nextInt()
                "added" -> added = r.nextLong()
                "category_id" -> categoryId = r.nextString()
                "number" -> number = r.nextInt()
                else -> r.skipValue()
            }
        }
        r.endObject()
        return Channel(id, name, icon, kind, extension, archiveDays, added, categoryId, number)
    }

    companion object {
        /** A catalogue younger than this is served without asking the server. */
        const val MAX_AGE_MS = 6L * 60 * 60 * 1000

        /** Catalogues by getKey, shared by all instances; XtreamApi replaces them after a fetch. */
        @JvmField val memory: MutableMap<String, CachedCatalog> = HashMap()

        @JvmStatic
        fun getInstance(context: Context, user: String): CatalogCache = CatalogCache(context, user)
    }
}
