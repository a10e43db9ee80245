package unnamed

import android.content.Context
import com.brivetor.player.ui.SettingsActivity
import java.io.File

/**
 * Deletes the cached copies that can be fetched again: the catalogues (CatalogCache's files and
 * memory), the programme guides (epg_<user>.json) and the images (the image loader's image_cache).
 * The folders stay. Returns the bytes freed.
 */
fun clearCache(context: Context): Long {
    val dir = context.applicationContext.cacheDir
    val roots = listOf(File(dir, "catalog"), File(dir, "image_cache")) +
        dir.listFiles { f -> f.name.startsWith("epg_") }.orEmpty()
    var freed = 0L
    for (file in roots.flatMap { it.walkBottomUp().filter(File::isFile).toList() }) {
        val length = file.length()
        if (file.delete()) freed += length
    }
    synchronized(CatalogCache.memory) { CatalogCache.memory.clear() }
    return freed
}

/** Empties the account's history. */
fun clearHistoryData(activity: SettingsActivity) {
    LocalLibrary(activity).writeList("history", emptyList())
}
