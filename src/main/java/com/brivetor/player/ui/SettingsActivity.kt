/*
 * Builds the settings screen from code: each row is inflated into R.id.settings_rows with a title,
 * a hint computed from a lambda, and a click action. Those actions launch coroutines, dialogs or
 * the permission launcher. Clicking a row records its id in activeRowId, so a later result can
 * recompute that row's hint through activeRowHint. The update check runs on Dispatchers.IO,
 * reports a three-way result and then starts a download. Diagnostics lines are gathered into a
 * shared list and shown as they arrive on the main thread.
 */
package com.brivetor.player.ui

import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.lusoplay.player.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ActivityRef
import unnamed.BaseActivity
import unnamed.CategoryLocks
import unnamed.ClearHistoryContinuation
import unnamed.GateConfig
import unnamed.LaunchTarget
import unnamed.Prefs
import unnamed.SettingsLoadCoroutine
import unnamed.UpdateHelper
import unnamed.VpnDisableCoroutine
import unnamed.VpnState
import unnamed.cacheClearJob
import unnamed.installedVersionName
import unnamed.onLaunchTargetPicked
import unnamed.onRowSettingApplied
import unnamed.onUpdateCheckResult
import unnamed.requestNotificationPermission
import unnamed.showCategoryLockDialog

/**
 * The settings: a list of rows, each a title and a hint (R.id.row_hint), and the diagnostics
 * below them. A row remembers itself as activeRowId when used, so that a setting it changes can
 * refresh its hint (onRowSettingApplied).
 */
class SettingsActivity : BaseActivity() {
    lateinit var prefs: Prefs
    /**
     * Scoped to the signed-in username, so prefs must be created before it in onCreate.
     */
    lateinit var categoryLocks: CategoryLocks

    /** True while "Procurar atualizações" runs; further taps are ignored until it ends. */
    var checkingUpdates = false

    /** The last update check's error, shown when it could not complete. */
    val updates = Updates()

    /**
     * Receives the launcher's granted flag; while it is null, a permission result is dropped.
     */
    var notificationPermissionCallback: ((Boolean) -> Unit)? = null
    /**
     * Registered in a field initializer so it exists before the activity starts, since AndroidX
     * rejects registerForActivityResult calls made after that point.
     */
    val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            notificationPermissionCallback?.invoke(granted)
        }

    /**
     * Stays NO_ID until a row is clicked, and activeRowHint then returns an empty string.
     */
    var activeRowId = View.NO_ID
    /**
     * Keeps each row's hint lambda so the text can be recomputed after a setting changes, not only
     * at inflation.
     */
    private val rowHints = HashMap<Int, () -> CharSequence>()
    /**
     * Shared with SettingsLoadCoroutine; each diagnostics run clears it first.
     */
    private val diagnostics = ArrayList<Any>()

    class Updates {
        @JvmField
        var lastError: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        prefs = Prefs(this)
        categoryLocks = CategoryLocks(this, prefs.username())
        GateConfig.load(this)
        addRow(R.id.row_cache, "Limpar cache", { "Listas, guia e imagens guardados" }) {
            lifecycleScope.launch { cacheClearJob() }
        }
        addRow(R.id.row_history, "Limpar histórico", { "Vistos recentemente" }) {
            lifecycleScope.launch { ClearHistoryContinuation(this@SettingsActivity).invoke() }
        }
        addRow(R.id.row_locked_categories, "Categorias protegidas", { "Pedem o PIN na TV em direto" }) {
            lifecycleScope.launch { showCategoryLockDialog(this@SettingsActivity) }
        }
        // A stored key that matches no LaunchTarget falls back to the HOME label.
        addRow(R.id.row_start_screen, "Ecrã inicial", {
            LaunchTarget.entries.firstOrNull { it.key == prefs.mainDestination() }?.label ?: LaunchTarget.HOME.label
        }) {
            AlertDialog.Builder(this)
                .setTitle("Ecrã inicial")
                .setItems(LaunchTarget.entries.map { it.label }.toTypedArray()) { _, i ->
                    onLaunchTargetPicked(LaunchTarget.entries[i])
                }
                .show()
        }
        addRow(R.id.row_updates, "Procurar atualizações", { "Versão instalada: " + installedVersionName(this) }) {
            checkForUpdates()
        }
        addRow(R.id.row_notifications, "Notificações", {
            // Below API 33 notifications need no runtime permission, so the hint reads
            // "Permitidas" without checking.
            if (Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(this, "android.permission.POST_NOTIFICATIONS") ==
                PackageManager.PERMISSION_GRANTED) "Permitidas" else "Não permitidas"
        }) {
            requestNotificationPermission { onRowSettingApplied(false) }
        }
        addRow(R.id.row_vpn, "Desligar VPN", { "Volta à ligação normal e reinicia a app" }) {
            lifecycleScope.launch { VpnDisableCoroutine(this@SettingsActivity) }
        }
        val button = findViewById<Button>(R.id.diagnostics_button)
        button.setOnClickListener {
            // Disabled while a run is under way, so a second tap cannot start an overlapping run
            // on the same list.
            button.isEnabled = false
            diagnostics.clear()
            lifecycleScope.launch {
                SettingsLoadCoroutine(button, this@SettingsActivity, diagnostics, findViewById(R.id.diagnostics_output))
            }
        }
    }

    /**
     * The view id set here is what setUpdateStatus and activeRowHint use to find the row again.
     * The hint is evaluated once now and stored for later refreshes.
     */
    private fun addRow(id: Int, title: String, hint: () -> CharSequence, onClick: () -> Unit) {
        val rows = findViewById<ViewGroup>(R.id.settings_rows)
        // Passing the parent with attachToRoot false applies its layout params, and addView below
        // does the attaching.
        val row = layoutInflater.inflate(R.layout.settings_row, rows, false)
        row.id = id
        row.findViewById<TextView>(R.id.row_title).text = title
        row.findViewById<TextView>(R.id.row_hint).text = hint()
        rowHints[id] = hint
        row.setOnClickListener {
            activeRowId = id
            onClick()
        }
        rows.addView(row)
    }

    fun activeRowHint(): CharSequence = rowHints[activeRowId]?.invoke() ?: ""

    /** Saves the start screen ("home", "recent", "favourites", "movies") that SplashActivity opens. */
    fun selectStartScreen(destination: String, restart: Boolean) {
        prefs.setMainDestination(destination)
        onRowSettingApplied(restart)
    }

    fun setUpdateStatus(status: String, ok: Boolean) {
        val hint = findViewById<View>(R.id.row_updates).findViewById<TextView>(R.id.row_hint)
        hint.text = status
        // ARGB colours: green when ok, red otherwise.
        hint.setTextColor(if (ok) 0xFF81C784.toInt() else 0xFFE57373.toInt())
    }

    /** Asks the gate off the main thread; an update it offers is downloaded and installed. */
    private fun checkForUpdates() {
        if (checkingUpdates) return
        checkingUpdates = true
        lifecycleScope.launch {
            // runCatching inside the IO block turns a thrown error into a failed Result instead of
            // cancelling the coroutine.
            val result = withContext(Dispatchers.IO) { runCatching { UpdateHelper.checkForUpdate(this@SettingsActivity) } }
            // A success leaves null here, clearing the error of an earlier failed check.
            updates.lastError = result.exceptionOrNull()?.let { it.message ?: it.javaClass.simpleName }
            val update = result.getOrNull()
            // Three-way result: null if the check threw, true if an update was returned, false if
            // none was.
            onUpdateCheckResult(if (result.isFailure) null else update != null)
            if (update != null) ActivityRef(this@SettingsActivity).download(update)
        }
    }

    /**
     * The diagnostics (UpdateHelper.runDiagnostics), run by SettingsLoadCoroutine off the main
     * thread: each line is added to items and the text shown so far is set on the main thread.
     */
    fun loadSettings(items: ArrayList<Any>, textView: TextView) {
        UpdateHelper.runDiagnostics(this) { line ->
            items.add(line)
            // The text is built from every line so far before posting, so after lines "a" and "b"
            // the view shows "a\nb".
            val text = items.joinToString("\n")
            runOnUiThread { textView.text = text }
        }
    }

    fun stopVpn() {
        VpnState.stop()
    }
}
