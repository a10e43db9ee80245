package unnamed

import androidx.recyclerview.widget.DiffUtil

/** List diffs by mode; mode 1: live channels, the same id is the same row, equal data the same content. */
class ChannelDiffCallback(private val mode: Int) : DiffUtil.ItemCallback<Channel>() {
    override fun areItemsTheSame(oldItem: Channel, newItem: Channel): Boolean = when (mode) {
        1 -> oldItem.id == newItem.id
        else -> oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: Channel, newItem: Channel): Boolean = oldItem == newItem
}
