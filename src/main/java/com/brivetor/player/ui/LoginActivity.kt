/*
 * Login screen: the form opens with the server and user last stored by LinkStore, and submitting
 * it hands the credentials to loginAndSync in the activity's lifecycle scope. onLoginComplete only
 * logs the stored user name.
 */
package com.brivetor.player.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lusoplay.player.R
import kotlinx.coroutines.launch
import unnamed.AppLog
import unnamed.BaseActivity
import unnamed.LinkStore
import unnamed.loginAndSync

class LoginActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)
        val form = LinkStore(this)
        val server = findViewById<EditText>(R.id.login_server)
        val user = findViewById<EditText>(R.id.login_user)
        val password = findViewById<EditText>(R.id.login_password)
        val submit = findViewById<Button>(R.id.login_submit)
        val error = findViewById<TextView>(R.id.login_error)
        // The last server and user are offered again.
        server.setText(form.serverUrl())
        user.setText(form.username())
        submit.setOnClickListener {
            // loginAndSync enables the button again when the login fails.
            submit.isEnabled = false
            error.visibility = View.GONE
            // The host is stored before the login is tried, so it is kept even when the login
            // fails.
            form.saveHost(server.text.toString().trim())
            lifecycleScope.launch {
                // The user name is trimmed but the password is passed exactly as typed.
                loginAndSync(this@LoginActivity, form, user.text.toString().trim(), password.text.toString(), submit, error)
            }
        }
    }

    /** The account is stored and its library ready; the main screen opens next. */
    fun onLoginComplete() {
        AppLog.log("Sessão iniciada: " + LinkStore(this).username())
    }
}
