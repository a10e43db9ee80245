/*
 * A RecyclerView adapter that picks a layout for each position. Entries whose channel is a movie
 * or series get the poster card; every other entry, including one without a channel, gets the menu
 * row. Both kinds load images through Coil with the loader from UserAgents and pass the bound
 * PosterItem to clickCallback. favoriteCheck affects only the poster's favourite view. items is a
 * plain var with no notification of its own, so whoever replaces it must notify the adapter.
 */
package unnamed

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import coil.size.Scale
import com.lusoplay.player.R

class CustomMenuAdapter(
    private val mode: Int,
    @JvmField val favoriteCheck: (Channel) -> Boolean,
    @JvmField val clickCallback: (PosterItem) -> Unit,
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * getItemCount, getItemViewType and onBindViewHolder all read this list directly, so it must
     * not change between a notification and the binds that follow it.
     */
    @JvmField var items: List<PosterItem> = emptyList()

    /**
     * getOrNull makes an out-of-range position, like an entry without a channel, count as not
     * playable.
     */
    fun isPlayableItem(position: Int): Boolean {
        val channel = items.getOrNull(position)?.channel
        return channel != null &&
            (channel.kind == ContentKind.MOVIE || channel.kind == ContentKind.SERIES)
    }

    override fun getItemCount() = items.size

    // 1 = cartaz de filme/série, 0 = entrada de menu
    override fun getItemViewType(position: Int): Int =
        if (isPlayableItem(position)) 1 else 0

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = items[position]
        if (holder is PosterViewHolder) {
                // The view type already requires a channel at this position, so this return is
                // reached only if items changed without the adapter being notified.
                val channel = item.channel ?: return
                holder.title.text = item.title
                holder.itemView.background = UserAgents.flatBackground(holder.itemView.context, UserAgents.itemPadding)
                // favorite and badge are nullable because findViewById returns null when the
                // layout lacks the view, and the safe call then skips it.
                holder.favorite?.visibility =
                    if (favoriteCheck(channel)) View.VISIBLE else View.GONE
                ChannelViews.bindInfo(holder.subtitle, holder.badge, channel)
                val poster = item.imageUrl
                val hasPoster = poster.isNotBlank()
                val p = holder.image
                if (hasPoster) {
                    p.visibility = View.VISIBLE
                    val il = UserAgents.imageLoader(p.context)
                    val rq = ImageRequest.Builder(p.context)
                    rq.data(poster)
                    rq.target(p)
                    il.enqueue(rq.build())
                } else {
                    // Clearing the drawable stops a recycled card from keeping the previous
                    // poster. INVISIBLE rather than GONE keeps the image's space in the layout.
                    p.setImageDrawable(null)
                    p.visibility = View.INVISIBLE
                }
                holder.itemView.setOnClickListener {
                    clickCallback(item)
                }
                // A new listener is attached on every bind, with the adapter's mode. Mode 1 scales
                // the card up more on TV devices.
                holder.itemView.onFocusChangeListener = FocusEffectListener(mode)
        } else {
                holder as CustomMenuViewHolder
                holder.title.text = item.title
                holder.subtitle.text = item.subtitle
                holder.subtitle.visibility = if (item.subtitle.isBlank()) View.GONE else View.VISIBLE
                // Here the favourite view is shown only for rows without a channel, and
                // favoriteCheck is not consulted.
                holder.favorite.visibility = if (item.channel != null) View.GONE else View.VISIBLE
                val badge = item.label
                val logo = item.imageUrl
                // Sem logo, mostra-se o texto da etiqueta no lugar da imagem.
                val hasBadge = badge.isNotEmpty()
                val hasLogo = logo.isNotBlank()
                val b = holder.label
                val p = holder.image
                // For example, label "HD" with a blank logo shows the text. A label together with
                // a logo, or no label at all, takes the image branch.
                if (hasBadge && !hasLogo) {
                    p.visibility = View.GONE
                    b.visibility = View.VISIBLE
                    b.text = badge
                } else {
                    b.visibility = View.GONE
                    p.visibility = View.VISIBLE
                    val il = UserAgents.imageLoader(p.context)
                    val rq = ImageRequest.Builder(p.context)
                    // A blank logo is passed to Coil as null rather than as an empty string.
                    rq.data(logo.takeIf { it.isNotBlank() })
                    rq.target(p)
                    rq.scale(Scale.FIT)
                    il.enqueue(rq.build())
                }
                // Menu rows get no focus listener, unlike poster cards.
                holder.itemView.setOnClickListener { clickCallback(item) }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // View type 0 is the menu row; any other value builds a poster card.
        if (viewType == 0) {
            val view = inflater.inflate(R.layout.item_custom_menu, parent, false)
            return CustomMenuViewHolder(view)
        }
        val view = inflater.inflate(R.layout.item_poster, parent, false)
        // Ajusta o contentor do cartaz ao tamanho calculado para este ecrã.
        UserAgents.applyMargins(UserAgents.layoutHelper, view.findViewById<View>(R.id.poster).parent as View, UserAgents.spacing(parent.context), 8)
        return PosterViewHolder(view)
    }

    /** A movie or series card of item_poster: the info line is the subtitle, the status line the badge. */
    class PosterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.poster_title)
        val subtitle: TextView = view.findViewById(R.id.poster_info)
        val badge: TextView? = view.findViewById(R.id.poster_status)
        val favorite: View? = view.findViewById(R.id.poster_favourite)
        val image: ImageView = view.findViewById(R.id.poster)
    }
}
