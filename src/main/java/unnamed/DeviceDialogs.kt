package unnamed

import android.content.Context
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

object DeviceDialogs {
    /**
     * The line's devices, one to pick (deviceId, when listed, is picked already) and remove.
     * Without a report only the failure is shown. refresh says a device was removed since the
     * list first opened: closing it then runs onRemoved.
     */
    fun showDevices(context: Context, userId: String, deviceId: String, report: DeviceReport?, onRemoved: Runnable, refresh: Boolean) {
        val dialog = AlertDialog.Builder(context).setTitle("Dispositivos")
        dialog.setNegativeButton("Fechar") { _, _ -> if (refresh) onRemoved.run() }
        if (report == null) {
            dialog.setMessage("Não foi possível obter a lista de dispositivos.").show()
            return
        }
        dialog.setTitle("Dispositivos (${report.ids.size} de ${report.limit})")
        var picked = report.ids.indexOf(deviceId)
        dialog.setSingleChoiceItems(report.names.toTypedArray(), picked) { _, which -> picked = which }
        dialog.setPositiveButton("Remover") { _, _ ->
            if (picked < 0) {
                showDevices(context, userId, deviceId, report, onRemoved, refresh)
            } else {
                (context as LifecycleOwner).lifecycleScope.launch {
                    removeDevice(context, userId, report.ids[picked], report, onRemoved, refresh, report.credentials)
                }
            }
        }
        dialog.show()
    }
}
