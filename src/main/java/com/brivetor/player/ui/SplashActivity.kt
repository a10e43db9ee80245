package com.brivetor.player.ui

import android.content.Intent
import android.os.Bundle
import unnamed.BaseActivity
import unnamed.Prefs

class SplashActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without a stored sign-in the login comes first; otherwise the main screen, which opens
        // on the start screen kept in the settings.
        val prefs = Prefs(this)
        val signedIn = prefs.session().isNotBlank() && prefs.username().isNotBlank()
        startActivity(Intent(this, if (signedIn) MainActivity::class.java else LoginActivity::class.java))
        finish()
    }
}
