package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** Row clicks; event 11 is a zapper category row (first the holder, second its CategoryAdapter). */
class ChannelClickListener(private val first: Any?, private val second: Any?, private val event: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (event) {
            11 -> {
                val holder = first as CategoryViewHolder
                val adapter = second as CategoryAdapter
                // A row that is being removed has no position and is ignored.
                val position = holder.bindingAdapterPosition
                if (position != RecyclerView.NO_POSITION) adapter.onSelect(adapter.items[position], position)
            }
        }
    }
}
