package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

/**
 * A card of item_poster, item_channel or item_channel_tv: the title and image, a top badge, the
 * progress bar at the bottom, the favourite mark, the info line (a channel's programme) and the
 * status badge (catch-up days). The channel layouts have no top badge or progress bar.
 */
class PosterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.poster_title)
    val poster: ImageView? = view.findViewById(R.id.poster)
    val topBadge: View? = view.findViewById(R.id.poster_top)
    val bottomBadge: View? = view.findViewById(R.id.poster_progress)
    val liveBadge: View? = view.findViewById(R.id.poster_favourite)
    val infoBadge: TextView? = view.findViewById(R.id.poster_info)
    val statusBadge: TextView? = view.findViewById(R.id.poster_status)
}
