/*
 * Robolectric tests that open SettingsActivity, click one row each, and check the toast, row hint,
 * dialog or started activity it gives, as well as the files and preferences it changes. Once per
 * class, the companion object starts stubs/GateServer.java as a child java process on a free port
 * and reads its URL from the first line the process prints. Before each test, that URL and KEY are
 * stored as gate_url and gate_key, and the update description the process reads is reset. Rows
 * that work off the main thread are awaited with waitFor, which idles the main looper until a
 * condition holds. The category tests open an XtreamStandIn line of their own.
 */
package com.brivetor.player.ui

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.lusoplay.player.R
import java.io.File
import java.net.ServerSocket
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import unnamed.Channel
import unnamed.CategoryLocks
import unnamed.ContentKind
import unnamed.LocalLibrary
import unnamed.Prefs
import unnamed.VpnState
import unnamed.XtreamStandIn

/** The settings screen's rows, against the gate stand-in (stubs/GateServer.java) and the Xtream one. */
@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    /**
     * The context from which the tests build Prefs, LocalLibrary and CategoryLocks, to seed what
     * the activity reads and to read back what it stored.
     */
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Set by open(); click and hint read it, so each test must call open() before using them.
     */
    private lateinit var activity: SettingsActivity

    companion object {
        private const val KEY = "gate-test-key"
        /**
         * Its path is handed to the gate process, and tests rewrite its content to change the
         * update description they expect the gate to report.
         */
        private val description: File = File.createTempFile("gate-update", ".json")
        private lateinit var gate: Process
        private var gateUrl = ""

        @BeforeClass
        @JvmStatic
        fun startGate() {
            // Port 0 lets the OS pick a free port; use closes the socket so the gate process can
            // bind that port itself.
            val port = ServerSocket(0).use { it.localPort }
            description.writeText(File("stubs/gate-update.json").readText())
            // Runs the single-file Java source with the same JVM's launcher, passing port, key,
            // description path and apk path in that order; stderr is inherited so the server's
            // errors show in the test output.
            gate = ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GateServer.java", "$port", KEY,
                description.path, "stubs/gate-update.apk").redirectError(ProcessBuilder.Redirect.INHERIT).start()
            // Blocks until the process prints its first line; if the process exits first, readLine
            // gives null, which orEmpty turns into an empty string, and the error below reports
            // it.
            val first = gate.inputStream.bufferedReader().readLine()
            gateUrl = Regex("http://\\S+").find(first.orEmpty())?.value ?: error("the gate stand-in did not start: $first")
        }

        @AfterClass
        @JvmStatic
        fun stopGate() {
            // Ends the child process so it does not outlive the test class.
            gate.destroy()
        }
    }

    @Before
    fun pointAtTheGate() {
        // Written before each open() so that every test's activity talks to this class's gate with
        // the matching key; one test overwrites the key afterwards.
        Prefs(app).preferences.edit().putString("gate_url", gateUrl).putString("gate_key", KEY).apply()
        // Undoes any rewrite an earlier test made to the description.
        description.writeText(File("stubs/gate-update.json").readText())
        // VpnState is reached through the class, so a true value left by the VPN test would carry
        // into the next test.
        VpnState.connected = false
    }

    private fun open() {
        // setup() takes the activity through create, start and resume, so its rows are laid out
        // and clickable.
        activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
    }

    private fun click(row: Int) = activity.findViewById<View>(row).performClick()

    /**
     * Each row holds its own R.id.row_hint text view, so the lookup is scoped to the row view.
     */
    private fun hint(row: Int) = activity.findViewById<View>(row).findViewById<TextView>(R.id.row_hint).text.toString()

    /**
     * Null while no toast has been shown in this test.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()?.toString()

    private fun dialog() = ShadowDialog.getLatestDialog()

    /**
     * Background work posts its results to the main looper, which Robolectric only runs when
     * idled, so every pass idles it before checking the condition.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            // check throws IllegalStateException with "timed out" once 10 s have passed without
            // the condition holding.
            check(System.currentTimeMillis() < deadline) { "timed out" }
            // Gives the background threads time to progress between polls.
            Thread.sleep(20)
        }
    }

    @Test
    fun clearCacheFreesCataloguesGuidesAndImages() {
        // 1,048,576 + 262,144 + 262,144 = 1,572,864 bytes, which is 1.5 × 1,048,576; the toast
        // below reports exactly that as 1.5 MB.
        File(app.cacheDir, "catalog").apply { mkdirs() }.resolve("demo_live.json.gz").writeBytes(ByteArray(1_048_576))
        File(app.cacheDir, "epg_demo.json").writeBytes(ByteArray(262_144))
        File(app.cacheDir, "image_cache").apply { mkdirs() }.resolve("poster").writeBytes(ByteArray(262_144))
        open()
        click(R.id.row_cache)
        waitFor { toast() != null }
        assertEquals("Cache limpa (1.5 MB)\nAs listas são descarregadas de novo quando precisar.", toast())
        assertFalse(File(app.cacheDir, "epg_demo.json").exists())
        // The image_cache folder itself is kept, but only emptied.
        assertEquals(0, File(app.cacheDir, "image_cache").list()!!.size)
    }

    @Test
    fun clearHistoryEmptiesTheHistory() {
        // One entry, so clearing has something to remove.
        LocalLibrary(app).addToHistory(Channel("101", "Notícias 24", "", ContentKind.LIVE, "ts"))
        open()
        click(R.id.row_history)
        waitFor { toast() != null }
        assertEquals("Histórico limpo", toast())
        assertTrue(LocalLibrary(app).history.isEmpty())
    }

    @Test
    fun protectedCategoriesAreChosenFromTheLine() {
        XtreamStandIn.start().use { line ->
            Prefs(app).run { saveHost(line.baseUrl); setUsername(line.user); setPassword(line.password) }
            open()
            click(R.id.row_locked_categories)
            waitFor { dialog() is AlertDialog }
            val dialog = dialog() as AlertDialog
            // Position 3 of the list is "Adultos +18"; after it is clicked and OK is pressed, the
            // only locked id is "9".
            assertEquals("Adultos +18", dialog.listView.adapter.getItem(3))
            dialog.listView.performItemClick(null, 3, 3)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            waitFor { toast() != null }
            assertEquals("1 categoria protegida", toast())
            assertEquals(setOf("9"), CategoryLocks(app, line.user).lockedCategoryIds())
        }
    }

    @Test
    fun noLineGivesNoCategories() {
        // With no line saved, fetching the categories fails and only a toast appears.
        open()
        click(R.id.row_locked_categories)
        waitFor { toast() != null }
        assertEquals("Não foi possível obter as categorias", toast())
    }

    @Test
    fun startScreenIsSavedAndShown() {
        open()
        // With nothing saved, the hint shows Início.
        assertEquals("Início", hint(R.id.row_start_screen))
        click(R.id.row_start_screen)
        (dialog() as AlertDialog).listView.performItemClick(null, 3, 3)
        assertEquals("movies", Prefs(app).mainDestination())
        assertEquals("Filmes", hint(R.id.row_start_screen))
    }

    @Test
    fun availableUpdateIsDownloadedAndHandedToTheInstaller() {
        open()
        click(R.id.row_updates)
        // The update is found, downloaded and then handed on as a started activity, so that intent
        // marks the end of the work.
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("Disponível", hint(R.id.row_updates))
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        // The installer receives a content URI, not a file path, for the file that is checked on
        // the next line in externalCacheDir/updates.
        assertEquals("content://com.lusoplay.player.updates/updates/update-2.apk", install.data.toString())
        // The downloaded bytes must equal the apk the gate served.
        assertEquals(File("stubs/gate-update.apk").readText(), File(app.externalCacheDir, "updates/update-2.apk").readText())
    }

    @Test
    fun fileThatIsNotTheDescribedOneIsRefusedAndARetryOffered() {
        // Adds a sha256 entry after every opening brace of the description; the served apk does
        // not match it, so the download is refused.
        description.writeText(File("stubs/gate-update.json").readText().replace("{", "{\"sha256\": \"${"0".repeat(64)}\","))
        open()
        click(R.id.row_updates)
        waitFor { toast() != null }
        assertEquals("O ficheiro descarregado não é válido. Tente novamente.", toast())
        assertEquals("Tentar novamente", (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).text)
        // A refused file is not left in the updates folder.
        assertFalse(File(app.externalCacheDir, "updates/update-2.apk").exists())
    }

    @Test
    fun upToDateShowsBothVersions() {
        // With versionCode 1 on the server, the same as the installed build, no download happens
        // and both versions are reported.
        description.writeText(File("stubs/gate-update.json").readText().replace("\"versionCode\": 2", "\"versionCode\": 1"))
        open()
        click(R.id.row_updates)
        waitFor { toast() != null }
        assertEquals("Atualizada", hint(R.id.row_updates))
        assertEquals("A app está atualizada\nVersão instalada: 1.0 · Versão no servidor: 1", toast())
    }

    @Test
    fun replyWithAnotherKeysSignatureIsNotTrusted() {
        // The gate still signs with KEY, so checking its reply against a different key fails.
        Prefs(app).preferences.edit().putString("gate_key", "another-key").apply()
        open()
        click(R.id.row_updates)
        waitFor { toast() != null }
        assertEquals("Sem ligação", hint(R.id.row_updates))
        // Only the start is compared, because the toast goes on after the reason.
        assertTrue(toast()!!.startsWith("Não foi possível procurar atualizações\ngate response without a valid signature"))
    }

    @Test
    fun diagnosticsLinesAndTheButtonBack() {
        // The blank line in the log is expected to be dropped: only two log lines are listed
        // below.
        File(app.filesDir, "playlog.txt").writeText("play 101 ok\n\nplay 102 erro 404\n")
        // Host set to the gate URL, so the server check reaches a running server.
        Prefs(app).saveHost(gateUrl)
        open()
        val button = activity.findViewById<Button>(R.id.diagnostics_button)
        button.performClick()
        // The button stays disabled while the checks run, and is enabled again when they finish;
        // waitFor relies on that.
        assertFalse(button.isEnabled)
        waitFor { button.isEnabled }
        val lines = activity.findViewById<TextView>(R.id.diagnostics_output).text.lines()
        val expected = listOf("Ligação: ", "VPN da app: desligada", "DNS da verificação: OK", "Verificação: OK (", "Servidor: OK (",
            "Versão instalada: 1", "Versão publicada: ", "Aparelho: ", "log play 101 ok", "log play 102 erro 404")
        // The line count must match exactly, but each line is checked only by its prefix; what
        // follows each prefix is not compared.
        assertEquals(expected.size, lines.size)
        expected.zip(lines).forEach { (start, line) -> assertTrue(line, line.startsWith(start)) }
    }

    @Test
    fun turningTheVpnOffRestartsTheApp() {
        // A managed VPN that is connected, so the row turns it off.
        Prefs(app).preferences.edit().putBoolean("vpn_managed", true).apply()
        VpnState.connected = true
        open()
        click(R.id.row_vpn)
        // Turning the VPN off finishes this screen and starts SplashActivity, with
        // FLAG_ACTIVITY_CLEAR_TASK set in its flags.
        waitFor { activity.isFinishing }
        assertEquals("VPN desligada. A usar a ligação normal", toast())
        val restart = shadowOf(activity).nextStartedActivity
        assertEquals(SplashActivity::class.java.name, restart.component!!.className)
        assertTrue(restart.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        assertFalse(Prefs(app).isVpnEnabled() || VpnState.isConnected())
    }

    @Test
    fun notificationPermissionRefreshesItsHint() {
        open()
        // Robolectric grants no runtime permission by default, so the hint starts as not allowed.
        assertEquals("Não permitidas", hint(R.id.row_notifications))
        click(R.id.row_notifications)
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions[0])
        // Robolectric does not answer a permission request itself, so the test grants the
        // permission and then delivers the result by hand.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals("Permitidas", hint(R.id.row_notifications))
    }
}
