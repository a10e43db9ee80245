package unnamed

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.StateListDrawable
import androidx.core.graphics.ColorUtils

object FocusEffects {
    /** The "focus_dim_disabled" setting: focused cards do not dim their neighbours. */
    @JvmStatic
    fun dimDisabled(context: Context): Boolean = Prefs(context).preferences.getBoolean("focus_dim_disabled", false)
}

/** A background that shows only under D-pad focus: the accent at 40%. */
fun focusBackground(context: Context, accent: Int): Drawable =
    StateListDrawable().apply {
        addState(intArrayOf(android.R.attr.state_focused), ColorDrawable(ColorUtils.setAlphaComponent(accent, 102)))
        addState(intArrayOf(), ColorDrawable(Color.TRANSPARENT))
    }
