package unnamed

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

/**
 * The live screen's category list: one row per category with a lock badge on protected ones; the
 * chosen category is shown selected. Clicks, focus (TV) and D-pad keys (TV) go to the callbacks.
 */
class LiveCategoryAdapter(
    private val accent: Int,
    private val surface: Int,
    private val onClick: (ZapperChannel) -> Unit,
    private val onFocus: (ZapperChannel) -> Unit,
    private val keyHandler: (Int, Int, KeyEvent) -> Boolean,
    private val isLocked: (ZapperChannel) -> Boolean,
) : ListAdapter<ZapperChannel, LiveCategoryAdapter.Holder>(DIFF) {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.category_name)
        val lock: ImageView = view.findViewById(R.id.category_lock)
    }

    /** "" is a category ("Todos"), so no selection is null. */
    private var selectedId: String? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_live_category, parent, false)
        val holder = Holder(view)
        view.background = UserAgents.gradientDrawable(parent.context, accent, surface)
        holder.name.setTextColor(
            UserAgents.tintColor(ThemeUtils.attrColor(parent.context, R.attr.cOnSurface), accent, surface, 255)
        )
        holder.name.isDuplicateParentStateEnabled = true
        view.setOnClickListener {
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) onClick(getItem(position))
        }
        view.setOnFocusChangeListener { _, hasFocus ->
            val position = holder.bindingAdapterPosition
            if (hasFocus && position != RecyclerView.NO_POSITION) onFocus(getItem(position))
        }
        if (UserAgents.isTvDevice(parent.context)) {
            view.setOnKeyListener(ChannelKeyListener(holder, keyHandler))
        }
        return holder
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val category = getItem(position)
        holder.name.text = category.name
        holder.lock.visibility = if (isLocked(category)) View.VISIBLE else View.GONE
        holder.itemView.isSelected = category.id == selectedId
    }

    /** Marks the category with this id as the chosen one; the rows of the old and new choice are redrawn. */
    fun select(id: String) {
        val old = selectedId
        selectedId = id
        currentList.forEachIndexed { index, category ->
            if (category.id == old || category.id == id) notifyItemChanged(index)
        }
    }

    companion object {
        private val DIFF = object : DiffUtil.ItemCallback<ZapperChannel>() {
            override fun areItemsTheSame(oldItem: ZapperChannel, newItem: ZapperChannel) = oldItem.id == newItem.id
            override fun areContentsTheSame(oldItem: ZapperChannel, newItem: ZapperChannel) = oldItem == newItem
        }
    }
}
