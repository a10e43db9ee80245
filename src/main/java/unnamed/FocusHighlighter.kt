package unnamed

import android.view.View

/** The plain focus effect: the focused view is raised a little and fully opaque, the others as they were. */
object FocusHighlighter {
    @JvmStatic
    fun onFocusChanged(view: View, hasFocus: Boolean) {
        view.elevation = if (hasFocus) 4f else 0f
        view.alpha = if (hasFocus) 1f else 0.95f
    }
}
