/*
 * Shows a list of ZapperChannel categories in a RecyclerView. The row layout is a TV or a regular
 * one, chosen when each holder is created. Creation also sets a background derived from
 * selectedIndex and a click listener. Binding then fills each row's name, applies a text style
 * value of 28 on TV devices or 24 otherwise, and shows the indicator only for items that
 * categoryFilter accepts.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

class CategoryAdapter(
    val items: List<ZapperChannel>,
    val selectedIndex: Int,
    val categoryFilter: (ZapperChannel) -> Boolean,
    val onSelect: (ZapperChannel, Int) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val layout: Int = if (UserAgents.isTelevision(parent.context)) {
            R.layout.item_player_category_tv
        } else {
            R.layout.item_player_category
        }
        val view = inflater.inflate(layout, parent, false)
        val viewHolder = CategoryViewHolder(view)
        
        // The background depends on selectedIndex, not on position, and is set only at creation
        // time, so a recycled holder keeps it whatever row it is later bound to.
        view.background = UserAgents.itemBackground(parent.context, selectedIndex, UserAgents.focusColor)
        view.setOnClickListener(ChannelClickListener(viewHolder, this, 11))
        
        return viewHolder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val holder: CategoryViewHolder =  holder as CategoryViewHolder
        val category: ZapperChannel =  items[position]
        val label: String = category.name
        
        holder.label.text = label
        
        // larger text on TV devices
        val context = holder.itemView.context
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val packageManager = context.packageManager
        // A device counts as TV if the UI mode is television or it reports the leanback or
        // television feature. For example, a phone in normal mode with neither feature gets 24.
        val textStyle: Int =
            if (uiModeManager.currentModeType != Configuration.UI_MODE_TYPE_TELEVISION &&
                !packageManager.hasSystemFeature("android.software.leanback") &&
                !packageManager.hasSystemFeature("android.hardware.type.television")
            ) 24 else 28
        
        TextStyles.applyStyle(holder.label, category.icon, textStyle, 0, 44)
        
        // GONE rather than INVISIBLE, so a row whose item fails the filter reserves no space for
        // the indicator.
        holder.indicator.visibility = if (categoryFilter.invoke(category)) View.VISIBLE else View.GONE
    }

    override fun getItemCount(): Int {
        return items.size
    }
}
