package unnamed

import android.content.Context
import android.util.TypedValue
import androidx.core.content.ContextCompat

object ThemeUtils {
    /** The colour a theme attribute holds, directly or through a colour resource. */
    @JvmStatic
    fun attrColor(context: Context, attr: Int): Int {
        val value = TypedValue()
        context.theme.resolveAttribute(attr, value, true)
        return if (value.resourceId != 0) ContextCompat.getColor(context, value.resourceId) else value.data
    }
}
