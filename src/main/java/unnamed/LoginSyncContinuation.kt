/*
 * Checks the credentials off the main thread. On success it stores the session, username and
 * password, disables the button with a syncing label, syncs the library on the IO dispatcher, then
 * opens MainActivity and finishes the login screen. On failure it re-enables the button, clears
 * the stored session, and shows a message chosen by error type. A device_limit rejection also
 * opens a dialog for managing devices.
 */
package unnamed

import android.content.Intent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

import com.brivetor.player.ui.LoginActivity
import com.brivetor.player.ui.MainActivity
import com.lusoplay.player.R

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loginAndSync(loginActivity: LoginActivity, form: LinkStore, username: String, password: String, submitButton: Button, errorView: TextView) {
  val result: Result<CredentialCheck> = withContext(Dispatchers.IO) {
            checkCredentials(loginActivity, form, username, password)
        }
  val savedConfig: CredentialCheck? = result.getOrNull()
  if
    (
      savedConfig != null) {
          // Store the new session, then sync before opening the main screen
          form.setSession(savedConfig.session)
          form.setUsername(username)
          form.setPassword(password)
          // The button stays disabled through the sync, so the form can't be submitted again while
          // it runs.
          submitButton.setEnabled(false)
          submitButton.setText("A sincronizar…")
          withContext(Dispatchers.IO) {
            syncLibrary(loginActivity)
          }
          loginActivity.onLoginComplete()
          loginActivity.startActivity(Intent(loginActivity, MainActivity::class.java))
          loginActivity.finish()
       }
  // A Result holds either a non-null CredentialCheck or an exception, so exactly one of the two
  // blocks runs.
  val error: Throwable? = result.exceptionOrNull()
  if
    (error != null) {
      submitButton.setEnabled(true)
      submitButton.setText(loginActivity.getString(R.string.enter))
      // This clears any session stored earlier, so no session is kept after a failed check.
      form.setSession("")
      val code = (error as? LoginRejectedException)?.code
      // The message is chosen in this order: the rejection code's message, a non-blank API
      // message, a connection diagnosis, then the generic text.
      val msg: String? = if (error is LoginRejectedException) {
            LoginErrors.messageFor(error.code)
        } else if (error is ApiException && !error.message.isNullOrBlank()) {
            error.message
        } else if (error is ConnectionException) {
            ConnectionErrors.describe(loginActivity, error.target, ConnectionErrors.diagnose(loginActivity, error), error.detail)
        } else {
            "Credenciais inválidas ou servidores temporariamente indisponíveis."
        }
      errorView.setText(msg)
      errorView.setVisibility(View.VISIBLE)
      // code is null unless the error is a LoginRejectedException, so the dialog appears only for
      // rejections with code device_limit.
      if (code == "device_limit") {
          val onRemoved = ButtonAction(4, submitButton)
          val dialog = AlertDialog.Builder(loginActivity)
              .setTitle("Limite de dispositivos")
          dialog.setMessage("Esta linha já está a ser usada no número máximo de dispositivos. Remova um dispositivo para entrar neste.")
          dialog.setPositiveButton("Fechar", null)
          // The neutral button passes the entered credentials and the submit-button action to
          // DialogAction; Fechar has no listener, so it only closes the dialog.
          dialog.setNeutralButton("Gerir dispositivos", DialogAction(loginActivity, username, password, onRemoved, 1))
          dialog.show()
      }
  }
}
