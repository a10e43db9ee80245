package unnamed

import org.robolectric.RuntimeEnvironment
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalStoresTest {
    private val ctx: Context = RuntimeEnvironment.getApplication()

    @Test
    fun settingSavedUnderOneNameIsReadUnderTheOthers() {
        // The login form saves through LinkStore; the live screen and the player read Prefs.
        val form = LinkStore(ctx)
        form.saveHost("http://127.0.0.1:8080")
        form.setUsername("ana")
        val prefs = Prefs(ctx)
        assertEquals("http://127.0.0.1:8080", prefs.serverUrl())
        assertEquals("http://127.0.0.1:8080", form.serverAddress())
        assertEquals("ana", prefs.savedUser())
        prefs.setLastCategoryId("12")
        assertEquals("12", prefs.preferences.getString("last_live_category_id", ""))
    }

    @Test
    fun lockedCategoryAndItsChannelAreLocked() {
        CategoryLocks(ctx, "ana").setLockedCategories(setOf("7"), mapOf("7" to "Adultos"))
        val locks = CategoryLocks(ctx, "ana")
        assertTrue(locks.isCategoryLocked(ContentKind.LIVE, "7"))
        assertTrue(locks.isChannelLocked(Channel("1", "Canal", "", ContentKind.LIVE, "ts", categoryId = "7")))
        assertFalse(locks.isChannelLocked(Channel("2", "Outro", "", ContentKind.LIVE, "ts", categoryId = "8")))
    }

    @Test
    fun endedProgrammeIsNotServedAfterReload() {
        val now = System.currentTimeMillis() / 1000
        val cache = EpgCache(ctx, "ana")
        cache.load()
        cache.put("1", EpgEntry("Notícias", "", now - 60, now + 600))
        cache.put("2", EpgEntry("Filme", "", now - 60, now + 1))
        // The second programme ends while the screen is closed.
        Thread.sleep(1_100)
        val reloaded = EpgCache(ctx, "ana")
        reloaded.load()
        assertEquals("Notícias", reloaded.get("1")?.title)
        assertNull(reloaded.get("2"))
    }
}
