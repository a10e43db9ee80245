/*
 * Shows a RecyclerView grid of PosterRow items. View type 0 is a header that shows only its title,
 * type 1 is a channel card with its own layout on television, and any other type is a poster card.
 * Rows arrive through submitRows, and ListAdapter diffs them with DIFF_CALLBACK. A full bind sets
 * the title, badges, background, progress bar, image and listeners, while a bind with payloads
 * refreshes only the badges and progress. Television mode is checked again on every call, and on
 * TV each card also gets a key listener that is tied back to this adapter.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import com.lusoplay.player.R

class PosterAdapter(
    val gridSpan: Int,
    val imageLoader: SuspendFunction,
    val liveCheck: ChannelPredicate,
    val titleSelector: ChannelPredicate,
    val subtitleSelector: ChannelPredicate,
    val visibilityCheck: ChannelPredicate
) : ListAdapter<PosterRow, RecyclerView.ViewHolder>(DIFF_CALLBACK) {
    var emptyHandler: () -> Unit = ChannelKeyHandlers.EMPTY
    /** A card's saved progress, 0 to 100; shown on the bottom badge when above 0. */
    var progressOf: (Channel) -> Int = { 0 }

    companion object {
        val DIFF_CALLBACK = PosterDiffCallback()
    }

    /**
     * With no handler, the list is submitted without a commit callback; otherwise the handler is
     * wrapped in a CommitCallback.
     */
    fun submitRows(newRows: List<PosterRow>, handler: (() -> Unit)?) {
        val callback =
            if (handler != null) CommitCallback(22, handler) else null
        submitList(newRows, callback)
    }

    /**
     * Out-of-range positions return 0, the header type, instead of reaching getItem. For example,
     * -1 or itemCount both give 0.
     */
    fun viewTypeAt(position: Int): Int {
        if (position < 0) return 0
        if (position >= itemCount) return 0
        return getItem(position).viewType()
    }

    override fun getItemViewType(position: Int): Int = getItem(position).viewType()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        if (viewType == 0) {
            val inflate = inflater.inflate(R.layout.item_header, parent, false)
            return HeaderViewHolder(inflate)
        }
        // For example, view type 1 on a television uses item_channel_tv, and view type 2 always
        // uses item_poster.
        val layoutId = when {
            viewType == 1 && isTelevision(parent.context) -> R.layout.item_channel_tv
            viewType == 1 -> R.layout.item_channel
            else -> R.layout.item_poster
        }
        val itemView = inflater.inflate(layoutId, parent, false)
        val layoutHelper = UserAgents.layoutHelper
        val applyCardSize = UserAgents.cardWidth(parent.context)
        // Both branches size the parent of R.id.poster. Channel cards get the width from
        // UserAgents.cardWidth, and other cards get margins from UserAgents.spacing instead.
        if (viewType == 1) {
            val posterFrame =
                (itemView.findViewById<View>(R.id.poster).parent) as View
            layoutHelper.applyCardSize(itemView, posterFrame, applyCardSize)
        } else {
            val posterFrame =
                (itemView.findViewById<View>(R.id.poster).parent) as View
            UserAgents.applyMargins(layoutHelper, posterFrame, UserAgents.spacing(parent.context), 8)
        }
        val holder = PosterViewHolder(itemView)
        // Only television builds attach the key listener, so touch devices keep the default key
        // handling.
        if (isTelevision(parent.context)) {
            val focusMover = TvFocusMover(5, this)
            val selectMover = TvSelectMover(4, this)
            holder.itemView.setOnKeyListener(TvKeyListener(holder, selectMover, focusMover))
        }
        return holder
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)
        // Headers bind only their title. Every other holder was created as a PosterViewHolder in
        // onCreateViewHolder, which is why the cast below holds.
        if (holder is HeaderViewHolder) {
            holder.title.setText(item.title)
            return
        }
        val pv = holder as PosterViewHolder
        pv.title.setText(item.title)
        bindBadges(pv, item)
        val type = item.viewType()
        val isChannel = type == 1
        val itemView = holder.itemView
        // Channel cards on television use a fixed drawable. Other cards get a background built
        // from the context and item padding, and the channel version also takes gridSpan.
        val background = if (isChannel && isTelevision(itemView.context)) {
            itemView.context.getDrawable(R.drawable.channel_tv_item)
        } else {
            val applyCardSize = itemView.context
            val itemPadding = UserAgents.itemPadding
            if (isChannel) {
                UserAgents.gridBackground(applyCardSize, gridSpan, itemPadding)
            } else {
                UserAgents.flatBackground(applyCardSize, itemPadding)
            }
        }
        itemView.setBackground(background)
        // Both badges are hidden before bindProgress runs, because that call may show the bottom
        // badge again. Reversing the order would always hide the progress bar.
        pv.topBadge?.setVisibility(View.GONE)
        pv.bottomBadge?.setVisibility(View.GONE)
        bindProgress(pv, item)
        val channel = item.item
        // A request is made only for a type-1 row that has a channel which passes liveCheck. The
        // callback carries the holder and position so the result can be matched back to this card.
        val liveChannel = if (isChannel && channel != null && liveCheck.invoke(channel)) {
            channel
        } else {
            null
        }
        if (liveChannel != null) {
            imageLoader.request(
                liveChannel.id, ChannelBindCallback(
                    holder,
                    position,
                    this
                )
            )
        }
        pv.poster?.let { poster ->
            if (type == 2) {
                val kind = channel?.kind
                val live = kind == ContentKind.LIVE
                poster.scaleType =
                    if (live) ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
                val paddingPx = if (live) {
                    (22 *
                            poster.resources.displayMetrics.density).toInt()
                } else {
                    0
                }
                poster.setPadding(paddingPx, paddingPx, paddingPx, paddingPx)
            }


            val imageUrl = item.imageUrl
            // An empty URL clears any recycled image and makes the poster INVISIBLE, so the card
            // keeps its size.
            if (imageUrl.isNotEmpty()) {
                poster.visibility = View.VISIBLE
                val imageLoader = UserAgents.imageLoader(poster.context)
                val requestBuilder = ImageRequest.Builder(poster.context)
                requestBuilder.data(imageUrl)
                requestBuilder.target(poster)
                imageLoader.enqueue(requestBuilder.build())
            } else {
                poster.setImageDrawable(null)
                poster.visibility = View.INVISIBLE
            }

        }
        holder.itemView.setOnClickListener(ChannelClickListener(this, item, 8))
        holder.itemView.setOnLongClickListener(
            ChannelLongClickListener(
                item,
                this,
                5
            )
        )
        holder.itemView.setOnFocusChangeListener(FocusEffectListener(7))
    }

    private fun isTelevision(context: Context): Boolean {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val packageManager = context.getPackageManager()
        return uiModeManager.getCurrentModeType() == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK) ||
            packageManager.hasSystemFeature(PackageManager.FEATURE_TELEVISION)
    }

    /** The item's saved progress as the card's bar, hidden when there is none. */
    private fun bindProgress(holder: PosterViewHolder, row: PosterRow) {
        // A row with no channel counts as 0 and hides the bar. If the bottom badge is not a
        // ProgressBar, nothing changes.
        val percent = row.item?.let(progressOf) ?: 0
        (holder.bottomBadge as? ProgressBar)?.apply {
            progress = percent
            visibility = if (percent > 0) View.VISIBLE else View.GONE
        }
    }

    /**
     * The live badge shows only when there is a channel and visibilityCheck accepts it. The info
     * and status badges are passed to ChannelViews.bindInfo when there is a channel, and otherwise
     * both are hidden.
     */
    fun bindBadges(holder: PosterViewHolder, row: PosterRow) {
        val channel = row.item
        val liveBadge = holder.liveBadge
        if (liveBadge != null) {
            var visibility: Int
            if (channel != null) {
                val visible = visibilityCheck.invoke(channel)
                visibility = if (visible) View.VISIBLE else View.GONE
            } else {
                visibility = View.GONE
            }
            liveBadge.visibility = visibility
        }
        val infoBadge = holder.infoBadge
        val statusBadge = holder.statusBadge
        if (channel != null) {
            ChannelViews.bindInfo(infoBadge, statusBadge, channel)
            return
        }
        infoBadge?.visibility = View.GONE
        statusBadge?.visibility = View.GONE
    }

    override fun onBindViewHolder(
        holder: RecyclerView.ViewHolder,
        position: Int,
        payloads: MutableList<Any?>,
    ) {
        // A non-empty payload on a poster card refreshes only the badges and progress, leaving the
        // image and listeners as they are. Anything else goes to super, which falls back to the
        // full two-argument bind.
        if (!payloads.isEmpty() && holder is PosterViewHolder) {
            bindBadges(holder, getItem(position))
            bindProgress(holder, getItem(position))
        } else {
            super.onBindViewHolder(holder, position, payloads)
        }
    }
}
