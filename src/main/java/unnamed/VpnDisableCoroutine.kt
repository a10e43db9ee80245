/*
 * Clears the managed VPN flag, stops the VPN on the IO dispatcher, shows a toast and restarts the
 * app from the splash screen.
 */
package unnamed

import android.content.Intent
import android.widget.Toast
import com.brivetor.player.ui.SettingsActivity
import com.brivetor.player.ui.SplashActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VpnDisableCoroutine(activity: SettingsActivity) {
    activity.prefs.preferences.edit().putBoolean("vpn_managed", false).apply()
    withContext(Dispatchers.IO) { activity.stopVpn() }
    Toast.makeText(activity, "VPN desligada. A usar a ligação normal", Toast.LENGTH_SHORT).show()
    // NEW_TASK with CLEAR_TASK replaces the whole back stack with a new task.
    activity.startActivity(Intent(activity, SplashActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK,
        )
    )
    activity.finish()
}
