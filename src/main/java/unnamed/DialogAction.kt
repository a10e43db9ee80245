package unnamed

import android.content.DialogInterface
import androidx.lifecycle.lifecycleScope
import com.brivetor.player.ui.LoginActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Dialog buttons of the login screen; selector picks which one runs. */
class DialogAction(
    @JvmField val activity: LoginActivity,
    @JvmField val user: String,
    @JvmField val password: String,
    @JvmField val onRemoved: Runnable,
    @JvmField val selector: Int,
) : DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface?, which: Int) {
        when (selector) {
            // "Gerir dispositivos": reads the line's devices, then lists them.
            1 -> activity.lifecycleScope.launch {
                val report = withContext(Dispatchers.IO) { requestDevices(activity, Credentials(user, password)) }
                DeviceDialogs.showDevices(activity, user, "", report.getOrNull(), onRemoved, false)
            }
        }
    }
}
