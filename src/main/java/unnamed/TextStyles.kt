package unnamed

import android.util.TypedValue
import android.widget.TextView

/** Text styles of list labels. */
object TextStyles {
    /**
     * Styles a row label: [size] sp text, cut with "…" past [maxLength] characters; a non-blank
     * [icon] (a short symbol) goes before the text, [padding] spaces apart.
     */
    @JvmStatic
    fun style(view: TextView, icon: String, size: Int, padding: Int, maxLength: Int) {
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, size.toFloat())
        val text = view.text.toString().let { if (it.length > maxLength) it.take(maxLength - 1) + "…" else it }
        view.text = if (icon.isBlank()) text else icon + " ".repeat(padding + 1) + text
    }
}
