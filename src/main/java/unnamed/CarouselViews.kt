package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import coil.load
import com.lusoplay.player.R

/** The UI mode or the leanback or television feature marks the device as a TV. */
fun Context.isTelevision(): Boolean =
    (getSystemService(Context.UI_MODE_SERVICE) as UiModeManager).currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
        packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)

/** The home screen's resume card (item_continue_hero). */
class HeroViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.hero_title)
    val subtitleView: TextView = view.findViewById(R.id.hero_subtitle)
    val progressBar: ProgressBar = view.findViewById(R.id.hero_progress)
    val posterView: ImageView = view.findViewById(R.id.hero_image)
}

/** A titled home row (item_carousel): its horizontal list, and the spinner shown while it loads. */
class RowViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val titleView: TextView = view.findViewById(R.id.row_title)
    val recyclerView: RecyclerView = view.findViewById(R.id.row_list)
    val emptyView: View = view.findViewById(R.id.row_loading)
    /** CarouselAdapter.keyOf of the row last bound here. */
    var boundKey: String? = null
}

/** Rows are the same row when CarouselAdapter.keyOf matches; their contents when all fields do. */
class RowDiffCallback(private val old: List<HomeRow>, private val new: List<HomeRow>) : DiffUtil.Callback() {
    override fun getOldListSize() = old.size
    override fun getNewListSize() = new.size
    override fun areItemsTheSame(oldPosition: Int, newPosition: Int) =
        CarouselAdapter.keyOf(old[oldPosition]) == CarouselAdapter.keyOf(new[newPosition])
    override fun areContentsTheSame(oldPosition: Int, newPosition: Int) = old[oldPosition] == new[newPosition]
}

/**
 * The horizontal list of one home row. An item is a catalogue item, a saved position
 * (ProgressEntry, whose card shows how far playback got when the row has showLabel) or a
 * PosterItem. Highlighted rows use larger cards. A click goes to onSelect, a long press to
 * onLongClick, focus to onFocus. Rows come whole, so pageLoader and onClick are not asked here.
 */
class CarouselRowAdapter(
    val accent: Int,
    val pageLoader: (String, String?) -> Pair<List<Channel>, String?>,
    val onFocus: (Channel) -> Unit,
    val onClick: (Channel) -> Unit,
    val onLongClick: (Channel) -> Unit,
    val onSelect: (Channel) -> Unit,
) : RecyclerView.Adapter<PosterViewHolder>() {
    var items: List<*> = emptyList<Any>()
    var showLabel = false
    var highlighted = false

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        PosterViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

    override fun onBindViewHolder(holder: PosterViewHolder, position: Int) {
        val item = items[position]
        val channel = when (item) {
            is ProgressEntry -> item.item
            is PosterItem -> item.channel
            else -> item as? Channel
        }
        holder.title.text = (item as? PosterItem)?.title ?: channel?.name.orEmpty()
        // Highlighted rows show their cards half as large again.
        val frame = holder.poster!!.parent as View
        frame.layoutParams.width = UserAgents.cardWidth(frame.context) * (if (highlighted) 3 else 2) / 2
        frame.layoutParams.height = frame.layoutParams.width * 3 / 2
        val image = (item as? PosterItem)?.imageUrl ?: channel?.icon.orEmpty()
        if (image.isBlank()) holder.poster.setImageDrawable(null) else holder.poster.load(image)
        val progress = (item as? ProgressEntry)?.progress() ?: 0
        (holder.bottomBadge as ProgressBar).isVisible = showLabel && progress > 0
        holder.bottomBadge.progress = progress
        holder.bottomBadge.progressTintList = ColorStateList.valueOf(UserAgents.colorFor(accent, UserAgents.defaultAccent))
        holder.itemView.setOnClickListener { channel?.let(onSelect) }
        holder.itemView.setOnLongClickListener {
            channel?.let(onLongClick)
            true
        }
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) channel?.let(onFocus) }
    }
}
