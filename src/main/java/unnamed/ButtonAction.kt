package unnamed

import android.widget.Button

/** Callbacks on a button; selector picks which one runs. */
class ButtonAction(@JvmField val selector: Int, @JvmField val button: Button) : Runnable {
    override fun run() {
        when (selector) {
            // A device was removed: the login is submitted again with what the form holds.
            4 -> button.performClick()
        }
    }
}
