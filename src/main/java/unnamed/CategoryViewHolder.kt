package unnamed

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

/** A row of the player's zapper list (item_player_category): its label and the indicator mark. */
class CategoryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val label: TextView = view.findViewById(R.id.category_name)
    val indicator: View = view.findViewById(R.id.category_indicator)
}
