/*
 * Handles results on the settings screen: applies a picked start screen, reports the outcome of an
 * update check in a status and a toast, starts the notification permission request and refreshes a
 * row after a setting changes.
 */
package unnamed

import android.app.UiModeManager
import android.content.res.Configuration
import android.view.View
import android.widget.TextView
import android.widget.Toast
import com.brivetor.player.ui.SettingsActivity
import com.lusoplay.player.R

fun SettingsActivity.onLaunchTargetPicked(target: LaunchTarget) {
    // Targets are matched by ordinal position, so reordering LaunchTarget's constants changes
    // which screen is picked; any ordinal above 3 does nothing.
    when (target.ordinal) {
        0 -> selectStartScreen("home", false)
        1 -> selectStartScreen("recent", false)
        2 -> selectStartScreen("favourites", false)
        3 -> selectStartScreen("movies", false)
    }
}

/**
 * true means an update is available, false means the app is up to date, and null is reported as no
 * connection.
 */
fun SettingsActivity.onUpdateCheckResult(available: Boolean?) {
    checkingUpdates = false
    if (available == true) {
        setUpdateStatus("Disponível", true)
    } else if (available == false) {
        setUpdateStatus("Atualizada", true)
        val serverVersion = UpdateGate.publishedVersionCode
        // 0 means nothing is published, a negative value shows only the installed version, and a
        // positive one such as 42 appends "· Versão no servidor: 42".
        val details = if (serverVersion == 0L) "Sem versão publicada no servidor"
        else if (serverVersion < 0L) "Versão instalada: " + installedVersionName(this)
        else "Versão instalada: " + installedVersionName(this) + " · Versão no servidor: " + serverVersion
        Toast.makeText(this, "A app está atualizada\n" + details, Toast.LENGTH_LONG).show()
    } else {
        setUpdateStatus("Sem ligação", false)
        val error = updates.lastError
        // "uimode" is the value of Context.UI_MODE_SERVICE.
        val uiModeManager = getSystemService("uimode") as UiModeManager
        val pm = packageManager
        // Fora da TV sugere-se uma alternativa de rede; na TV só se mostra o erro.
        val isTv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            pm.hasSystemFeature("android.software.leanback") ||
            pm.hasSystemFeature("android.hardware.type.television")
        // On TV both entries are the error, and distinct keeps one copy; listOfNotNull drops a
        // null error, so on TV with no error the details are empty.
        val details = listOfNotNull(
            error,
            if (!isTv) "Se estiver em Wi-Fi, tente os dados móveis ou defina o DNS privado do telemóvel (one.one.one.one)."
            else error
        ).distinct().joinToString("\n")
        Toast.makeText(this, "Não foi possível procurar atualizações\n" + details, Toast.LENGTH_LONG).show()
    }
}

fun SettingsActivity.requestNotificationPermission(onResult: (Boolean) -> Unit) {
    // The callback is kept in an activity field, so a second request overwrites one that is still
    // pending.
    notificationPermissionCallback = onResult
    notificationPermissionLauncher.launch("android.permission.POST_NOTIFICATIONS")
}

fun SettingsActivity.onRowSettingApplied(restart: Boolean) {
    if (restart) {
        recreate()
    } else {
        // If the active row's view or its hint is missing, the lookup yields null and the hint is
        // left unchanged.
        val hint = findViewById<View>(activeRowId)?.findViewById<TextView>(R.id.row_hint)
        if (hint != null) {
            hint.text = activeRowHint()
        }
    }
}
