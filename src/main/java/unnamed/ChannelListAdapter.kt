/*
 * Turns a list of Channel items into RecyclerView rows, picking a TV or regular layout and
 * colouring each row from the two gradient colours. Clicks, long-clicks, focus gains and TV key
 * events go to the constructor callbacks with the row's current item. A full bind sets the number,
 * name, logo, indicators and EPG. select and putEpg post partial payloads that rebind only the
 * selection or the EPG line. Id lookups use positionById, which is rebuilt on every list change,
 * and EPG entries are kept in epgById ahead of epgCache.
 */
package unnamed

import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import coil.request.ImageRequest
import coil.size.Scale
import com.lusoplay.player.R

/**
 * RecyclerView adapter for live channel list.
 * Handles selection, EPG, favourite/recording indicators.
 */
class ChannelListAdapter(
    private val gradientStart: Int,
    private val gradientEnd: Int,
    @JvmField val epgCache: EpgCache,
    private val isLive: (Channel) -> Boolean,
    private val isRecording: (Channel) -> Boolean,
    private val isLocked: (Channel) -> Boolean,
    private val isFavourite: (Channel) -> Boolean,
    private val isPlaceholder: (Channel) -> Boolean,
    private val keyHandler: (Int, Int, KeyEvent) -> Boolean,
) : ListAdapter<Channel, ChannelViewHolder>(DIFF_CALLBACK) {

    /**
     * Id of the highlighted row; the empty string means none, and indexOfId returns -1 for it so
     * no row is notified.
     */
    private var selectedId = ""
    /**
     * Per-id EPG memo filled by putEpg and by bindEpg lookups; a stored null counts as missing, so
     * bindEpg then asks epgCache again.
     */
    @JvmField val epgById = LinkedHashMap<String, EpgEntry?>()
    /**
     * Channel id to adapter index, rebuilt in onCurrentListChanged; on a miss, indexOfId falls
     * back to a linear scan.
     */
    private val positionById = HashMap<String, Int>()
    private val accentColor = UserAgents.accentFor(gradientStart, gradientEnd)

    // ─────────────────────────────────────────────────────────────────────────────
    // VIEW CREATION
    // ─────────────────────────────────────────────────────────────────────────────

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ChannelViewHolder {
        val layout = if (UserAgents.isTvDevice(parent.context)) {
            R.layout.item_live_channel_tv
        } else {
            R.layout.item_live_channel
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val card = resolveCardView(view)
        val spacing = UserAgents.spacingFor(parent.context)
        UserAgents.setupItemView(view, card, spacing)

        val holder = ChannelViewHolder(view)

        if (UserAgents.isTvDevice(parent.context)) {
            // Only TV devices get a key listener; other devices rely on the click listeners below.
            holder.itemView.setOnKeyListener(ChannelKeyListener(holder, keyHandler))
        }

        view.background = UserAgents.gradientDrawable(parent.context, gradientStart, gradientEnd)
        applyTextColors(holder, parent.context)

        view.setOnClickListener {
            // bindingAdapterPosition is NO_POSITION when the holder is not bound to an adapter
            // item, so the guard keeps getItem from getting an invalid index.
            val position = holder.bindingAdapterPosition
            if (position != RecyclerView.NO_POSITION) isLive(getItem(position))
        }
        view.setOnLongClickListener {
            val position = holder.bindingAdapterPosition
            // The long-click counts as consumed only for a valid row whose isRecording callback
            // returns true.
            position != RecyclerView.NO_POSITION && isRecording(getItem(position))
        }
        view.setOnFocusChangeListener { _, hasFocus ->
            val position = holder.bindingAdapterPosition
            // Only focus gains are forwarded; losing focus does nothing.
            if (hasFocus && position != RecyclerView.NO_POSITION) isLocked(getItem(position))
        }

        return holder
    }

    private fun resolveCardView(view: View): View = view.findViewById<View>(R.id.channel_logo).parent as View

    private fun applyTextColors(holder: ChannelViewHolder, context: android.content.Context) {
        val views = listOf<View>(
            holder.numberView,
            holder.nameView,
            holder.epgView,
            holder.recordingView,
            holder.progressView
        )
        // Children copy the item view's drawable state, so selected and focused states set on the
        // row reach the texts and the progress bar.
        views.forEach { it.isDuplicateParentStateEnabled = true }

        // Each colour is a theme attribute passed through tintColor with a per-view level: 200 for
        // the number, 255 for the name, 220 for the EPG line.
        holder.numberView.setTextColor(
            UserAgents.tintColor(
                ThemeUtils.attrColor(context, R.attr.cOnSurfaceFaint),
                gradientStart, gradientEnd, 200
            )
        )
        holder.nameView.setTextColor(
            UserAgents.tintColor(
                ThemeUtils.attrColor(context, R.attr.cOnSurface),
                gradientStart, gradientEnd, 255
            )
        )
        holder.epgView.setTextColor(
            UserAgents.tintColor(
                ThemeUtils.attrColor(context, R.attr.cOnSurfaceMuted),
                gradientStart, gradientEnd, 220
            )
        )
        holder.recordingView.setTextColor(
            UserAgents.tintColor(accentColor, gradientStart, gradientEnd, 255)
        )
        holder.progressView.progressTintList = UserAgents.tintColor(
            UserAgents.accentFor(gradientStart, gradientEnd),
            gradientStart, gradientEnd, 255
        )
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // VIEW BINDING
    // ─────────────────────────────────────────────────────────────────────────────

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int) {
        val channel = getItem(position)
        bindItem(holder, channel, position)
    }

    fun bindItem(holder: ChannelViewHolder, channel: Channel, position: Int) {
        // A non-positive number falls back to the 1-based position, then is padded to three
        // digits: number 0 at position 4 shows 005, and 1234 stays 1234.
        val number = channel.number.takeIf { it > 0 } ?: (position + 1)
        holder.numberView.text = number.toString().padStart(3, '0')
        holder.nameView.text = channel.name

        if (channel.logo.isNotBlank()) {
            val logoView = holder.logoView
            val imageLoader = UserAgents.imageLoader(logoView.context)
            val request = ImageRequest.Builder(logoView.context)
            request.data(channel.logo)
            request.target(logoView)
            request.size(192, 192)
            request.scale(Scale.FIT)
            imageLoader.enqueue(request.build())
        } else {
            // Clearing the drawable keeps a recycled holder from showing the logo of the channel
            // it last displayed.
            holder.logoView.setImageDrawable(null)
        }

        holder.recordingView.visibility = if (channel.recordingCount > 0) View.VISIBLE else View.GONE
        holder.favouriteView.visibility = if (isFavourite(channel)) View.VISIBLE else View.GONE

        holder.itemView.isSelected = channel.id == selectedId

        bindEpg(holder, channel)
    }

    fun bindEpg(holder: ChannelViewHolder, channel: Channel) {
        // Placeholder rows get no EPG text and a hidden progress bar; INVISIBLE keeps the bar's
        // space in the layout.
        if (isPlaceholder(channel)) {
            holder.epgView.text = ""
            holder.progressView.progress = 0
            holder.progressView.visibility = View.INVISIBLE
            return
        }

        // Only entries actually found are cached
        val epg = epgById[channel.id]
            ?: epgCache.get(channel.id)?.also { epgById[channel.id] = it }

        // An expired entry is shown like a missing one: fallback text, zero progress and an
        // invisible bar.
        val current = if (epg?.isExpired() == true) null else epg
        holder.epgView.text = current?.title ?: "Sem informação EPG"
        holder.progressView.progress = current?.getProgress() ?: 0
        holder.progressView.visibility = if (current != null) View.VISIBLE else View.INVISIBLE
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // PAYLOAD UPDATES (granular)
    // ─────────────────────────────────────────────────────────────────────────────

    override fun onBindViewHolder(holder: ChannelViewHolder, position: Int, payloads: MutableList<Any>) {
        if (payloads.isEmpty()) {
            bindItem(holder, getItem(position), position)
            return
        }
        val channel = getItem(position)
        // Payloads from several notifications can arrive merged, so each token is checked on its
        // own.
        if (payloads.contains("select")) {
            holder.itemView.isSelected = channel.id == selectedId
        }
        if (payloads.contains("epg")) bindEpg(holder, channel)
        if (payloads.contains("favourite")) holder.favouriteView.visibility =
            if (isFavourite(channel)) View.VISIBLE else View.GONE
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // SELECTION & EPG
    // ─────────────────────────────────────────────────────────────────────────────

    override fun onCurrentListChanged(previousList: List<Channel>, currentList: List<Channel>) {
        positionById.clear()
        // With duplicate ids, the later index overwrites the earlier one.
        currentList.forEachIndexed { idx, ch -> positionById[ch.id] = idx }
    }

    /**
     * Both the old and the new row get a select payload, so one loses its highlight and the other
     * gains it.
     */
    fun select(id: String) {
        val old = selectedId
        selectedId = id
        indexOfId(old).takeIf { it >= 0 }?.let { notifyItemChanged(it, "select") }
        indexOfId(id).takeIf { it >= 0 }?.let { notifyItemChanged(it, "select") }
    }

    fun putEpg(id: String, epg: EpgEntry?) {
        epgById[id] = epg
        // Only rows present in the current list are notified; the entry is stored anyway, for when
        // the row binds later.
        indexOfId(id).takeIf { it >= 0 }?.let { notifyItemChanged(it, "epg") }
    }

    fun indexOfId(id: String): Int {
        if (id.isEmpty()) return -1
        // Example: with positionById mapping a to 0, indexOfId(a) is 0; an id in neither the map
        // nor currentList gives -1.
        return positionById[id] ?: currentList.indexOfFirst { it.id == id }
    }

    /** Public for FocusChangeHandler, which reads the focused row's channel. */
    public override fun getItem(position: Int): Channel = super.getItem(position)

    /** A row gaining focus (FocusChangeHandler event 2): the focus callback. */
    fun onChannelFocused(channel: Channel) {
        isLocked(channel)
    }

    // ─────────────────────────────────────────────────────────────────────────────
    // DIFF CALLBACK
    // ─────────────────────────────────────────────────────────────────────────────

    companion object {
        private val DIFF_CALLBACK = ChannelDiffCallback(1)
    }
}
