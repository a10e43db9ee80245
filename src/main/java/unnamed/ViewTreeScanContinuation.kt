/*
 * Lazily yields the given view, then, if it is a ViewGroup, all of its descendants in androidx
 * descendants order.
 */
package unnamed

import android.view.View
import android.view.ViewGroup
import androidx.core.view.descendants

class ViewTreeScanContinuation(
    private val view: View,
) {

    fun scan(): Sequence<View> =
        sequence {
            yield(view)
            if (view is ViewGroup) {
                yieldAll(
                    view.descendants
                )
            }
        }
}
