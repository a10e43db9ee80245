package unnamed

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalLibraryTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()
    private val library = LocalLibrary(ctx)

    private fun item(id: String, kind: ContentKind = ContentKind.MOVIE) = Channel(id, "Item $id", "", kind, "mp4")

    @Test
    fun favouriteTogglesAsTheLiveScreenDoes() {
        val ch = item("5", ContentKind.LIVE)
        // LiveActivity: not a favourite yet, so it adds with the category name.
        library.setFavouriteList(ch, "Desporto")
        assertTrue(library.isFavourite(ch))
        assertEquals(listOf(ch), library.favourites)
        library.removeFavourite(ch)
        assertFalse(library.isFavourite(ch))
        // Without a category name LiveActivity calls removeFavourite, which adds when absent.
        library.removeFavourite(ch)
        assertTrue(library.isFavourite(ch))
    }

    @Test
    fun progressRules() {
        val short = item("1")
        library.saveProgress(short, 30_000, 600_000)
        assertEquals(0L, library.getSavedPosition(short))

        val done = item("2")
        library.saveProgress(done, 114_000, 120_000)
        assertEquals(0L, library.getSavedPosition(done))
        assertTrue("MOVIE:2" in library.watched)

        val a = item("3")
        val b = item("4")
        library.saveProgress(a, 60_000, 120_000)
        assertEquals(listOf(a), library.loadProgress().map { it.item })
        // The cached list is dropped when progress is written, so the next load sees b first.
        library.saveProgress(b, 90_000, 120_000)
        val loaded = library.loadProgress()
        assertEquals(listOf(b, a), loaded.map { it.channel })
        assertEquals(75, loaded[0].progress())
    }

    @Test
    fun historyMovesToFrontAndIsCapped() {
        for (i in 0 until 151) library.addToHistory(item("$i", ContentKind.LIVE))
        library.addToHistory(item("1", ContentKind.LIVE))
        val history = library.history
        assertEquals(150, history.size)
        assertEquals("1", (history[0] as Channel).id)
        assertEquals("150", (history[1] as Channel).id)
        assertFalse(history.any { (it as Channel).id == "0" })
    }
}
