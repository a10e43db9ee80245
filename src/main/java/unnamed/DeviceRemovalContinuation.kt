/*
 * Asks for a device's removal on the IO dispatcher, then shows a toast and reopens the device
 * list. On failure the list reopens with the caller's previous device and refresh flag. On success
 * it reopens with the returned report, and refresh is forced to true.
 */
package unnamed

import android.content.Context
import android.widget.Toast

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun removeDevice(context: Context, userId: String, deviceId: String, device: DeviceReport?, callback: Runnable, refresh: Boolean, credentials: Credentials) {
  val result: Result<DeviceReport?> = withContext(Dispatchers.IO) {
        requestDeviceRemoval(context, userId, deviceId, credentials)
    }
  val removal: DeviceReport? = result.getOrNull()
  if (
  removal == null) {
    // Only a DeviceRemovalException carries a code, so any other failure or a null success value
    // gives a null slug and the generic retry message.
    val slug: String? = (result.exceptionOrNull() as? DeviceRemovalException)?.code
    val feedback: String = if (slug == "removal_limit") {
          "Limite de remoções atingido. Tente mais tarde."
      } else if (slug == "removal_disabled") {
          "O fornecedor não permite remover dispositivos aqui. Contacte o fornecedor."
      } else {
          "Não foi possível remover. Tente novamente."
      }
    Toast.makeText(context, feedback, Toast.LENGTH_LONG).show()
    // Show the device list again with the previous state
    DeviceDialogs.showDevices(context, userId, deviceId, device, callback, refresh)
  } else {
    Toast.makeText(context, "Dispositivo removido.", Toast.LENGTH_SHORT).show()
    DeviceDialogs.showDevices(context, userId, deviceId, removal, callback, true)
  }
}
