package unnamed

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

/** One channel row of the guide: its name and the track that holds its programme blocks. */
class EpgRowHolder(view: View) : RecyclerView.ViewHolder(view) {
    val name: TextView = view.findViewById(R.id.epg_row_name)
    val track: ViewGroup = view.findViewById(R.id.epg_row_track)
}
