/*
 * Builds a vertical home-screen list in which rows with layout "continue_hero" become a single
 * resume card, and every other row becomes a title above a horizontal poster list run by its own
 * CarouselRowAdapter. Each row holder creates its inner adapter once and, on later binds, only
 * swaps that adapter's items, and all rows share one recycled-view pool. A row bound without items
 * shows its empty view and calls heroLoader once for its keyOf(row). The answer is stored in
 * loadedRows on the main thread and applied to the holder, or the row is rebound wherever it now
 * sits. setRows replaces the list through a DiffUtil pass with RowDiffCallback.
 */
package unnamed

import android.app.UiModeManager
import android.content.Context
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.AdapterListUpdateCallback
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.imageLoader
import coil.request.ImageRequest
import coil.size.Scale
import com.lusoplay.player.R
import java.util.Collections
import java.util.WeakHashMap

/**
 * Outer vertical list. Rows whose layout is "continue_hero" use view type 1, a single hero card.
 * Every other row uses type 0, which is a title plus a horizontal CarouselRowAdapter list.
 */
class CarouselAdapter(
    val accentColorIndex: Int,
    val heroLoader: (HomeRow, (List<PosterItem>?) -> Unit) -> Unit,
    val posterLoader: (String, String?) -> Pair<List<Channel>, String?>,
    val onPosterFocus: (Channel) -> Unit,
    val onPosterClick: (Channel) -> Unit,
    val onPosterLongClick: (Channel) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Current rows. Every position lookup and keyOf search reads this list, so it must match what
     * the RecyclerView was last notified of.
     */
    var items: List<HomeRow> = emptyList()
    val sharedPool = RecyclerView.RecycledViewPool()
    /**
     * Horizontal start position per keyOf(row), read when a row's items are applied. A missing key
     * means the row starts at position 0.
     */
    val scrollPositions = mutableMapOf<String, Int>()
    /**
     * Keys that have already been handed to heroLoader. A key stays in this set after its load
     * finishes, so each key is requested once while it remains here.
     */
    val pendingLoads = mutableSetOf<String>()
    /** What heroLoader answered, by keyOf(row), so a later bind of a lazy row shows it. */
    val loadedRows = mutableMapOf<String, List<*>>()
    /**
     * Weak keys, so a CarouselRowAdapter dropped along with its view is not kept alive by this set.
     */
    val activeAdapters = Collections.newSetFromMap(WeakHashMap<CarouselRowAdapter, Boolean>())

    companion object {
        // Rows that agree on all four fields share one key, and so share their cached items, their
        // scroll position and their pending state.
        @JvmStatic
        fun keyOf(row: HomeRow): String =
            "${row.rowType}:${row.categoryId}:${row.title}:${row.layout}"
    }

    fun setRows(newItems: ArrayList<HomeRow>) {
        // The diff is computed against the old list before items is swapped. items is assigned
        // before dispatch, so getItemCount already gives the new size while the notifications are
        // delivered.
        val diffResult = DiffUtil.calculateDiff(RowDiffCallback(items, newItems))
        items = newItems
        diffResult.dispatchUpdatesTo(AdapterListUpdateCallback(this))
    }

    override fun getItemCount() = items.size

    override fun getItemViewType(position: Int): Int =
        if (items[position].layout == "continue_hero") 1 else 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        if (viewType == 1) {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.item_continue_hero, parent, false)
            val vh = HeroViewHolder(view)
            val context = parent.context
            val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
            val packageManager = context.packageManager
            // On a TV-like device (TV UI mode, or a leanback or television feature), D-pad keys
            // are handled on the card itself.
            if (uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
                packageManager.hasSystemFeature("android.software.leanback") ||
                packageManager.hasSystemFeature("android.hardware.type.television")
            ) {
                view.setOnKeyListener { v, keyCode, event ->
                    if (event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
                    return@setOnKeyListener when (keyCode) {
                        // Returning false lets the normal focus search move focus away from the
                        // card.
                        KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_UP -> false
                        KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_BUTTON_SELECT -> {
                            // Runs the click listener below, so center/select behaves like a tap.
                            v.performClick()
                            true
                        }
                        else -> false
                    }
                }
            }
            view.setOnClickListener {
                // bindingAdapterPosition is -1 while the holder is unbound; getOrNull then yields
                // null and the click does nothing.
                items.getOrNull(vh.bindingAdapterPosition)?.heroItem?.let { onPosterClick(it) }
            }
            view.setOnLongClickListener {
                items.getOrNull(vh.bindingAdapterPosition)?.heroItem?.let { onPosterLongClick(it) }
                // The long press is reported as consumed even when the row has no heroItem.
                true
            }
            view.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Enlarges the focused card by 2% over 120 ms; losing focus reverses it.
                    v.animate().scaleX(1.02f).scaleY(1.02f).setDuration(120).start()
                } else {
                    v.animate().scaleX(1f).scaleY(1f).setDuration(120).start()
                }
            }
            return vh
        }
        val layout = if (parent.context.isTelevision()) {
            R.layout.item_carousel_tv
        } else {
            R.layout.item_carousel
        }
        val view = LayoutInflater.from(parent.context).inflate(layout, parent, false)
        val vh = RowViewHolder(view)
        vh.recyclerView.apply {
            layoutManager = LinearLayoutManager(parent.context, LinearLayoutManager.HORIZONTAL, false).apply {
                // Lets a nested row prefetch its first 8 posters while it scrolls into view.
                initialPrefetchItemCount = 8
            }
            // All rows share one pool, so a poster holder scrolled out of one row can be reused in
            // another.
            setRecycledViewPool(sharedPool)
            setItemViewCacheSize(12)
            // With no item animator, the full notifyDataSetChanged refreshes below do not play
            // change animations.
            itemAnimator = null
            isNestedScrollingEnabled = false
            // The trailing callback forwards the click only while this holder is bound to a
            // position that still has a row in items.
            adapter = CarouselRowAdapter(accentColorIndex, posterLoader, onPosterFocus, onPosterClick, onPosterLongClick) { channel ->
                val pos = vh.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    val row = items.getOrNull(pos)
                    if (row != null) {
                        onPosterClick(channel)
                    }
                }
            }.also {
                // Registered in the weak set, so the adapter is tracked only while something else
                // still references it.
                activeAdapters.add(it)
            }
        }
        UserAgents.applyAccent(vh.emptyView, accentColorIndex)
        return vh
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val row = items[position]
        // A hero holder returns at the end of this branch and never reaches the row logic.
        if (holder is HeroViewHolder) {
            holder.titleView.text = row.heroItem?.name ?: ""

            val durationMs = row.durationMs
            val positionMs = row.positionMs
            // Example: duration 5,400,000 ms at 1,200,000 ms leaves 4,200,000 ms, which is 70
            // minutes, so the line reads "Faltam 1 h 10 min". Exactly 120 minutes gives "Faltam 2
            // h".
            holder.subtitleView.text = if (durationMs > 0 && positionMs > 0) {
                val remainingMs = (durationMs - positionMs).coerceAtLeast(0)
                // Under one minute left, or a position beyond the duration, still shows as 1
                // minute ("Falta 1 min").
                val remainingMinutes = (remainingMs / 60_000).toInt().coerceAtLeast(1)
                val hours = remainingMinutes / 60
                val minutes = remainingMinutes % 60
                when {
                    hours > 0 && minutes > 0 -> "Faltam $hours h $minutes min"
                    hours > 0 -> if (hours == 1) "Falta 1 h" else "Faltam $hours h"
                    remainingMinutes == 1 -> "Falta 1 min"
                    else -> "Faltam $remainingMinutes min"
                }
            } else {
                "Continuar a ver"
            }

            val progress = if (durationMs <= 0) {
                0
            } else {
                ((positionMs * 100) / durationMs).toInt().coerceIn(0, 100)
            }
            // The bar is hidden at 0%, and its value is only written when it is shown.
            holder.progressBar.isVisible = progress > 0
            if (progress > 0) holder.progressBar.progress = progress
            val defaultAccent = UserAgents.defaultAccent
            holder.progressBar.progressTintList = ColorStateList.valueOf(
                UserAgents.colorFor(accentColorIndex, defaultAccent)
            )

            val logo = row.heroItem?.logo
            if (logo.isNullOrBlank()) {
                // Clearing the image stops a recycled holder from still showing the previous row's
                // logo.
                holder.posterView.setImageDrawable(null)
            } else {
                val imageLoader = holder.posterView.context.imageLoader
                imageLoader.enqueue(
                    ImageRequest.Builder(holder.posterView.context)
                        .data(logo)
                        .target(holder.posterView)
                        .size(640, 360)
                        .scale(Scale.FILL)
                        .build()
                )
            }
            return
        }

        // Type-0 holders are always created as RowViewHolder in onCreateViewHolder.
        val vh = holder as RowViewHolder
        vh.titleView.text = row.title
        val context = vh.itemView.context
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        val packageManager = context.packageManager
        // This is the same TV test as the key handling. It chooses a title size of 30 on TV and 26
        // elsewhere.
        val isTv = uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION ||
            packageManager.hasSystemFeature("android.software.leanback") ||
            packageManager.hasSystemFeature("android.hardware.type.television")
        val styles = TextStyles.getStyles()
        TextStyles.applyStyle(vh.titleView, row.label, if (isTv) 30 else 26, 10, 12)

        // Items carried on the row take priority. Otherwise a cached heroLoader answer is used. If
        // both are missing, the row goes down the loading path below.
        val rowItems = row.items ?: loadedRows[keyOf(row)]
        if (rowItems != null) {
            vh.emptyView.isGone = true
            vh.recyclerView.isVisible = true

            val rowKey = keyOf(row)
            // True on the first bind of this holder, or when it last showed a row with a different
            // key.
            val rowChanged = vh.boundKey != rowKey

            val adapter = vh.recyclerView.adapter as CarouselRowAdapter
            // The comparison is by reference, so a new list with equal contents still counts as a
            // change.
            val needsUpdate = rowChanged || rowItems !== adapter.items ||
                               row.showLabel != adapter.showLabel ||
                               row.highlighted != adapter.highlighted

            vh.boundKey = rowKey
            if (needsUpdate) {
                // A holder that only changed key, with the same list and flags, skips the refresh
                // but still has its scroll position restored.
                if (rowItems !== adapter.items || row.showLabel != adapter.showLabel ||
                    row.highlighted != adapter.highlighted
                ) {
                    adapter.items = rowItems
                    adapter.showLabel = row.showLabel
                    adapter.highlighted = row.highlighted
                    adapter.notifyDataSetChanged()
                }
                val savedPos = scrollPositions[rowKey] ?: 0
                // Example: a saved position of 15 in a 10-item row becomes 9; an empty row gives
                // 0.
                val safePos = savedPos.coerceIn(0, (rowItems.size - 1).coerceAtLeast(0))
                (vh.recyclerView.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(safePos, 0)
            }
            return
        }

        vh.emptyView.isVisible = true
        vh.recyclerView.isGone = true

        val rowKey = keyOf(row)
        // Set before the asynchronous load, so the callback can tell whether this holder has since
        // been rebound to another row.
        vh.boundKey = rowKey
        // A key already requested returns here, and its empty view stays until a later bind finds
        // the result in loadedRows.
        if (!pendingLoads.add(rowKey)) return
        heroLoader(row) { data ->
            val newItems = data ?: emptyList()
            // Posting to the view runs the cache write and the adapter updates on the main thread,
            // whatever thread heroLoader answers on.
            vh.recyclerView.post {
                loadedRows[rowKey] = newItems
                // A holder rebound to another row meanwhile keeps that row; the row is bound again
                // wherever it is shown now, and takes the result from loadedRows.
                if (vh.boundKey != rowKey) {
                    // If the row is no longer in items, indexOfFirst gives -1 and nothing is
                    // rebound.
                    val position = items.indexOfFirst { keyOf(it) == rowKey }
                    if (position >= 0) notifyItemChanged(position)
                    return@post
                }
                // If the holder no longer has a CarouselRowAdapter, the result is dropped.
                val ractive = vh.recyclerView.adapter as? CarouselRowAdapter ?: return@post
                vh.emptyView.isGone = true
                vh.recyclerView.isVisible = true
                ractive.items = newItems
                ractive.showLabel = row.showLabel
                ractive.highlighted = row.highlighted
                ractive.notifyDataSetChanged()
            }
        }
    }
}
