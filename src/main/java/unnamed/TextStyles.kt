package unnamed

import android.text.SpannableString
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.widget.TextView

/** Decorations of list titles. */
object TextStyles {
    /** The styles object itself; CarouselAdapter reads it before styling a row title. */
    fun getStyles(): TextStyles = this

    /**
     * Puts the label (an icon or emoji) before the view's text at labelSizeSp; a null or blank
     * label leaves the text alone. The last two arguments (a padding and the call's
     * default-argument mask) change nothing here.
     */
    fun applyStyle(view: TextView, label: String?, labelSizeSp: Int, padding: Int, mask: Int) {
        if (label.isNullOrBlank()) return
        val text = SpannableString(label + " " + view.text)
        text.setSpan(AbsoluteSizeSpan(labelSizeSp, true), 0, label.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        view.text = text
    }
}
