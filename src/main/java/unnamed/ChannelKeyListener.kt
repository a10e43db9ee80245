package unnamed

import android.view.KeyEvent
import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * A row's D-pad keys on TV: each key press goes to the handler with the row's position; what the
 * handler returns says whether the key was used.
 */
class ChannelKeyListener(
    private val holder: RecyclerView.ViewHolder,
    private val handler: (Int, Int, KeyEvent) -> Boolean,
) : View.OnKeyListener {
    override fun onKey(view: View, keyCode: Int, event: KeyEvent): Boolean {
        val position = holder.bindingAdapterPosition
        return event.action == KeyEvent.ACTION_DOWN && position != RecyclerView.NO_POSITION &&
            handler(position, keyCode, event)
    }
}
