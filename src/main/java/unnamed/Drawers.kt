package unnamed

import android.view.View

/** The side drawer of the sidebar layout: the navigation panel slides in from the left over a scrim. */
object Drawers {
    /** The drawer starts closed. */
    @JvmStatic
    fun attach(nav: View, scrim: View) {
        nav.visibility = View.GONE
        scrim.visibility = View.GONE
    }

    @JvmStatic
    fun open(nav: View, scrim: View) {
        scrim.visibility = View.VISIBLE
        nav.visibility = View.VISIBLE
        nav.translationX = -nav.width.toFloat()
        nav.animate().translationX(0f).setDuration(180L).start()
        nav.requestFocus()
    }

    /** Without animate the panel is hidden at once; with it, it slides out first. */
    @JvmStatic
    fun close(nav: View, scrim: View, animate: Boolean) {
        scrim.visibility = View.GONE
        if (!animate) {
            nav.visibility = View.GONE
            return
        }
        nav.animate().translationX(-nav.width.toFloat()).setDuration(160L)
            .withEndAction { nav.visibility = View.GONE }.start()
    }
}
