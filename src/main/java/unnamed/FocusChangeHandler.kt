/*
 * Provides one focus listener whose behavior is picked by the integer event. The first and second
 * arguments are untyped and are cast to the pair each branch expects, so a mismatched pairing
 * throws ClassCastException on the first focus change. Branch 0 zooms a card and dims its
 * siblings. Branch 1 runs a hand-off runnable once a shared flag is set. Branch 2 scales a channel
 * row and reports it. Branch 3 delegates to MultiViewActivity, and any other value highlights a
 * player control and shows its label.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.View
import android.view.ViewPropertyAnimator
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.internal.Ref
import com.brivetor.player.ui.MultiViewActivity
import com.brivetor.player.ui.PlayerActivity

class FocusChangeHandler(private val first: Any?, private val second: Any?, private val event: Int) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View, hasFocus: Boolean) {
        when (event) {
            0 -> {
                val adapter = first as CardAdapter
                val holder = second as CardViewHolder
                val context = v.context
                val manager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
                val packageManager = context.packageManager
                // TV: modo de UI de televisão ou dispositivo leanback
                val tv = manager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                    packageManager.hasSystemFeature("android.software.leanback") ||
                    packageManager.hasSystemFeature("android.hardware.type.television")
                // For example, a focused card scales to 1.055 on TV and to 1.018 elsewhere, and an
                // unfocused one goes back to 1.0.
                val scale = if (hasFocus) (if (tv) 1.055f else 1.018f) else 1.0f
                // Dimming is on unless FocusEffects.dimDisabled returns true.
                val dim = !FocusEffects.dimDisabled(v.context)
                val recyclerView = v.parent as? RecyclerView
                v.elevation = if (hasFocus) (if (tv) 12.0f else 5.0f) else 0.0f
                if (hasFocus && recyclerView != null) {
                    // o item focado cresce, os restantes escurecem
                    for (i in 0 until recyclerView.childCount) {
                        val child = recyclerView.getChildAt(i)
                        val childScale = if (child === v) scale else 1.0f
                        val alpha = if (dim && child !== v) 0.7f else 1.0f
                        child.animate().scaleX(childScale).scaleY(childScale).alpha(alpha).setDuration(95L).start()
                    }
                } else {
                    // Runs when focus is lost, or when the parent is not a RecyclerView; only this
                    // view animates, taking 80 ms when shrinking.
                    v.animate().scaleX(scale).scaleY(scale).setDuration(if (hasFocus) 95L else 80L).start()
                    if (!hasFocus && dim && recyclerView != null) {
                        // Queued on the view's message queue rather than run at once.
                        v.post(RecyclerViewRunnable(recyclerView, 0))
                    }
                }
                if (hasFocus) {
                    val position = holder.bindingAdapterPosition
                    // A negative adapter position, such as NO_POSITION, is reported as 0.
                    adapter.onItemFocused(if (position < 0) 0 else position)
                    v.parent?.requestChildFocus(v, v)
                }
            }
            1 -> {
                // BooleanRef is a mutable box shared with whoever created the listener, so a later
                // change to the flag is seen here.
                val ready = first as Ref.BooleanRef
                val handOff = second as Runnable
                // Does nothing when focus is lost or the flag is still false.
                if (hasFocus && ready.element) {
                    handOff.run()
                }
            }
            2 -> {
                val holder = first as ChannelViewHolder
                val adapter = second as ChannelListAdapter
                val animator: ViewPropertyAnimator
                val duration: Long
                if (hasFocus) {
                    val position = holder.bindingAdapterPosition
                    // Skipping NO_POSITION keeps getItem from being called with -1.
                    if (position != RecyclerView.NO_POSITION) {
                        adapter.onChannelFocused(adapter.getItem(position))
                    }
                    animator = v.animate().scaleX(1.012f).scaleY(1.012f)
                    duration = 75L
                } else {
                    animator = v.animate().scaleX(1.0f).scaleY(1.0f)
                    duration = 65L
                }
                animator.setDuration(duration).start()
            }
            3 -> MultiViewActivity.onLabelFocus(first as TextView, second as MultiViewActivity, hasFocus)
            else -> {
                val activity = first as PlayerActivity
                val label = second as String
                // The highlight runs on both gain and loss, but the label is shown only on gain.
                FocusHighlighter.onFocusChanged(v, hasFocus)
                if (hasFocus) {
                    activity.showLabel(1050L, label)
                }
            }
        }
    }
}
