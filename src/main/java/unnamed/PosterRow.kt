package unnamed

import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R

/**
 * A row of PosterAdapter (SearchCoroutine builds them): without an item it is a header; with one,
 * a channel row (channelRow, showing the programme on now) or a poster.
 */
data class PosterRow @JvmOverloads constructor(
    @JvmField val title: String,
    @JvmField val imageUrl: String,
    @JvmField val item: Channel?,
    @JvmField val channelRow: Boolean = false,
) {
    /** 0 header, 1 channel row, 2 poster. */
    fun viewType(): Int = if (item == null) 0 else if (channelRow) 1 else 2
}

/** A check on a card's item. */
typealias ChannelPredicate = (Channel) -> Boolean

/** Asks a channel's programme on now; onLoaded runs on the main thread, and only if one is found. */
fun interface SuspendFunction {
    fun request(id: String, onLoaded: (EpgEntry) -> Unit)
}

/** Puts a programme on the info line of the card that asked, if it still shows that row. */
class ChannelBindCallback(private val holder: RecyclerView.ViewHolder, private val position: Int, adapter: PosterAdapter) :
    (EpgEntry) -> Unit {
    override fun invoke(programme: EpgEntry) {
        if (holder.bindingAdapterPosition != position) return
        val info = (holder as PosterViewHolder).infoBadge ?: return
        info.text = programme.title
        info.visibility = View.VISIBLE
    }
}

/** The badges of a card that come from its item alone. */
object ChannelViews {
    /** The info line waits for the programme; the status shows a channel's catch-up days. */
    @JvmStatic
    fun bindInfo(info: TextView?, status: TextView?, channel: Channel) {
        info?.visibility = View.GONE
        status?.text = "↺ " + channel.archiveDays + " d"
        status?.visibility = if (channel.archiveDays > 0) View.VISIBLE else View.GONE
    }
}

class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    val title: TextView = view.findViewById(R.id.header_title)
}

/** Rows are the same when their item (or a header's title) is; their contents when all fields are. */
class PosterDiffCallback : DiffUtil.ItemCallback<PosterRow>() {
    override fun areItemsTheSame(old: PosterRow, new: PosterRow) =
        if (old.item == null || new.item == null) old.title == new.title else old.item.kind == new.item.kind && old.item.id == new.item.id
    override fun areContentsTheSame(old: PosterRow, new: PosterRow) = old == new
}

object ChannelKeyHandlers {
    @JvmField val EMPTY: () -> Unit = {}
}

/** Runs the handler once a submitted list is committed (selector 22: PosterAdapter.submitRows). */
class CommitCallback(private val selector: Int, private val handler: () -> Unit) : Runnable {
    override fun run() = handler()
}

/** Click listeners of the lists; selector 8: a PosterAdapter card, whose item goes to titleSelector. */
class ChannelClickListener(private val first: Any, private val second: Any, private val selector: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (selector) {
            8 -> (second as PosterRow).item?.let { (first as PosterAdapter).titleSelector.invoke(it) }
        }
    }
}

/** A long press on a PosterAdapter card (selector 5) goes to subtitleSelector, which says if it was used. */
class ChannelLongClickListener(private val row: PosterRow, private val adapter: PosterAdapter, private val selector: Int) :
    View.OnLongClickListener {
    override fun onLongClick(v: View): Boolean = row.item?.let { adapter.subtitleSelector.invoke(it) } ?: false
}

/** TV keys on a card: centre and enter select it, up and down move the focus over the headers. */
class TvKeyListener(private val holder: RecyclerView.ViewHolder, private val select: TvSelectMover, private val focus: TvFocusMover) :
    View.OnKeyListener {
    override fun onKey(v: View, keyCode: Int, event: KeyEvent): Boolean {
        if (event.action != KeyEvent.ACTION_DOWN) return false
        return when (keyCode) {
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> select.move(holder)
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_DPAD_DOWN -> focus.move(holder, keyCode == KeyEvent.KEYCODE_DPAD_DOWN)
            else -> false
        }
    }
}

/** Selects a card (mode 4: a click). */
class TvSelectMover(private val mode: Int, private val adapter: PosterAdapter) {
    fun move(holder: RecyclerView.ViewHolder): Boolean = holder.itemView.performClick()
}

/**
 * Moves the focus a grid line up or down (mode 5); headers take no focus, so the card beyond one
 * is taken. At either end the key is left to the screen.
 */
class TvFocusMover(private val mode: Int, private val adapter: PosterAdapter) {
    fun move(holder: RecyclerView.ViewHolder, down: Boolean): Boolean {
        val list = holder.itemView.parent as? RecyclerView ?: return false
        val step = if (down) 1 else -1
        var target = holder.bindingAdapterPosition + step * ((list.layoutManager as? GridLayoutManager)?.spanCount ?: 1)
        while (target in 0 until adapter.itemCount && adapter.viewTypeAt(target) == 0) target += step
        if (target !in 0 until adapter.itemCount) return false
        list.scrollToPosition(target)
        return list.findViewHolderForAdapterPosition(target)?.itemView?.requestFocus() ?: false
    }
}
