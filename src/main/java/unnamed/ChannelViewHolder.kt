/*
 * Looks up the views of one live channel row once, when the holder is created, so each bind can
 * set them directly instead of searching the row again.
 */
package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

/** A live channel row (item_live_channel / item_live_channel_tv). */
class ChannelViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Every layout this holder wraps must have each of these ids, because the properties are
     * non-null and a missing id makes construction fail.
     */
    val numberView: TextView = view.findViewById(R.id.channel_number)
    val nameView: TextView = view.findViewById(R.id.channel_name)
    val epgView: TextView = view.findViewById(R.id.channel_epg)
    /** The catch-up badge. */
    val recordingView: TextView = view.findViewById(R.id.channel_rec)
    val progressView: ProgressBar = view.findViewById(R.id.channel_progress)
    val logoView: ImageView = view.findViewById(R.id.channel_logo)
    /**
     * Typed as a plain View, so the layout may use any view class for it.
     */
    val favouriteView: View = view.findViewById(R.id.channel_fav)
}
