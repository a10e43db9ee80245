package unnamed

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/** One card of a CardAdapter's grid. */
open class CardViewHolder(view: View) : RecyclerView.ViewHolder(view)
