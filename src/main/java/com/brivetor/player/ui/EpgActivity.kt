package com.brivetor.player.ui

import android.content.Intent
import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.StateListDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.core.view.doOnLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lusoplay.player.R
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.launch
import unnamed.AppConfig
import unnamed.BaseActivity
import unnamed.CatalogCache
import unnamed.Channel
import unnamed.ChannelContexts
import unnamed.ColorUtils
import unnamed.ContentKind
import unnamed.EpgBlock
import unnamed.EpgEntry
import unnamed.EpgProgressRefreshCoroutine
import unnamed.EpgRowHolder
import unnamed.EpgTimelineCoroutine
import unnamed.Prefs
import unnamed.UserAgents
import unnamed.XtreamApi

/**
 * The 24-hour guide. LiveActivity hands over its visible channels by context token (or just the
 * channel in the extras); each row is a track of that channel's programme blocks under a ruler of
 * 48 half-hour ticks, with a line at the current time. Day 0 is today; opened for catch-up the
 * guide shows yesterday. Choosing the programme on now plays the channel live; choosing one that
 * has ended and is in the channel's archive plays it as catch-up.
 */
class EpgActivity : BaseActivity() {
    /** One row of the guide: a channel and all the programmes the server has for it. */
    class Row(val channel: Channel, val programmes: List<EpgEntry>) {
        val streamId: String get() = channel.id
    }

    lateinit var prefs: Prefs
    lateinit var api: XtreamApi
    var channels: List<Row> = emptyList()
    lateinit var adapter: RecyclerView.Adapter<EpgRowHolder>
    lateinit var list: RecyclerView
    lateinit var timeTrack: LinearLayout
    lateinit var scroll: HorizontalScrollView
    lateinit var nowLine: View
    // 0 is the timeline, the only mode whose blocks show progress bars.
    var viewMode = 0
    // The day shown (0 today, -1 yesterday) and its local midnight in epoch seconds.
    var day = 0
    var dayStart = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_epg)
        prefs = Prefs(this)
        api = XtreamApi(prefs.serverUrl(), prefs.username(), prefs.password(), CatalogCache(this, prefs.username()),
            UserAgents.userAgent(this, AppConfig.brandName))
        val textColor = ColorUtils.parseColor(prefs.textColor())
        findViewById<View>(R.id.epg_root).setBackgroundColor(prefs.backgroundColor())
        // The header names the category the channels came from, else the channel.
        val title = intent.getStringExtra("categoryTitle").orEmpty().ifBlank { intent.getStringExtra("title").orEmpty() }
        for (id in intArrayOf(R.id.epg_title, R.id.epg_day, R.id.empty)) findViewById<TextView>(id).setTextColor(textColor)
        findViewById<TextView>(R.id.epg_title).text = getString(R.string.epg_header, title)
        list = findViewById(R.id.epg_list)
        timeTrack = findViewById(R.id.epg_time_track)
        scroll = findViewById(R.id.epg_scroll)
        nowLine = findViewById(R.id.epg_now)
        nowLine.setBackgroundColor(prefs.accentColor())
        list.layoutManager = LinearLayoutManager(this)
        adapter = RowAdapter()
        list.adapter = adapter
        // The channel names stay at the left edge while the timeline scrolls under them.
        scroll.viewTreeObserver.addOnScrollChangedListener {
            for (i in 0 until list.childCount) (list.getChildViewHolder(list.getChildAt(i)) as EpgRowHolder).name.translationX = scroll.scrollX.toFloat()
        }
        lifecycleScope.launch { EpgTimelineCoroutine(this@EpgActivity, findViewById<ProgressBar>(R.id.epg_loading)) }
        lifecycleScope.launch { EpgProgressRefreshCoroutine(this@EpgActivity) }
    }

    /**
     * The channels of the context token, else the one channel of the extras (none without a
     * streamId), each with its programmes from the server. Blocking; a channel whose guide can't
     * be read gets an empty track.
     */
    fun loadTimeline(): List<Row> {
        val streamId = intent.getStringExtra("streamId").orEmpty()
        val wanted = ChannelContexts.get(intent.getStringExtra("channelContextToken"))
            ?: if (streamId.isBlank()) emptyList()
            else listOf(Channel(streamId, intent.getStringExtra("title").orEmpty(), "", ContentKind.LIVE, "ts", intent.getIntExtra("archiveDays", 0)))
        return wanted.map { Row(it, runCatching { api.getFullEpg(it.id) }.getOrDefault(emptyList())) }
    }

    fun isTv(): Boolean = (resources.configuration.uiMode and Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION

    fun dp(value: Float): Float = value * resources.displayMetrics.density

    // Every minute of the day is this wide on the ruler and in the rows.
    fun pxPerMinute(): Float = dp(4f)

    /**
     * Shows one day (0 today, -1 yesterday): its label, the rows' blocks for it and the now line.
     * Today opens half an hour before now, another day at its midnight; smooth animates the scroll.
     */
    fun showDay(day: Int, smooth: Boolean) {
        this.day = day
        val midnight = Calendar.getInstance()
        midnight.set(Calendar.HOUR_OF_DAY, 0)
        midnight.set(Calendar.MINUTE, 0)
        midnight.set(Calendar.SECOND, 0)
        midnight.set(Calendar.MILLISECOND, 0)
        midnight.add(Calendar.DAY_OF_YEAR, day)
        dayStart = midnight.timeInMillis / 1000
        val date = SimpleDateFormat("dd/MM", Locale.getDefault()).format(midnight.time)
        findViewById<TextView>(R.id.epg_day).text = getString(if (day == 0) R.string.epg_today else R.string.epg_yesterday, date)
        adapter.notifyDataSetChanged()
        updateNowIndicator()
        val x = if (day == 0) (((System.currentTimeMillis() / 1000 - dayStart) / 60 - 30) * pxPerMinute()).toInt().coerceAtLeast(0) else 0
        // Waits for the layout that gives the ruler its full width, or the scroll would be cut short.
        scroll.doOnLayout { if (smooth) scroll.smoothScrollTo(x, 0) else scroll.scrollTo(x, 0) }
    }

    /** Puts the now line at the current minute of the day shown; on another day it is hidden. */
    fun updateNowIndicator() {
        val minutes = (System.currentTimeMillis() / 1000 - dayStart) / 60f
        nowLine.visibility = if (minutes >= 0 && minutes < 1440) View.VISIBLE else View.GONE
        nowLine.translationX = (timeTrack.layoutParams as ViewGroup.MarginLayoutParams).leftMargin + minutes * pxPerMinute()
    }

    /** Focuses the programme on now in the channel's row, else the row's first programme. */
    fun focusChannel(position: Int) {
        val holder = list.findViewHolderForAdapterPosition(position) as? EpgRowHolder ?: return
        val now = System.currentTimeMillis() / 1000
        val blocks = (0 until holder.track.childCount).map { holder.track.getChildAt(it) }.filter { it.tag is EpgEntry }
        val onNow = blocks.firstOrNull { (it.tag as EpgEntry).let { p -> p.start <= now && now < p.end } }
        (onNow ?: blocks.firstOrNull() ?: holder.itemView).requestFocus()
    }

    /**
     * Lays a channel's programmes of the day shown on its track: one block per programme, cut at
     * the day's edges, and a progress bar along the bottom of each block that has not ended.
     */
    fun bindRow(holder: EpgRowHolder, row: Row) {
        val textColor = ColorUtils.parseColor(prefs.textColor())
        holder.name.text = row.channel.name
        holder.name.setTextColor(textColor)
        holder.name.setBackgroundColor(prefs.backgroundColor())
        holder.name.translationX = scroll.scrollX.toFloat()
        holder.track.removeAllViews()
        holder.track.layoutParams.width = (pxPerMinute() * 1440).toInt()
        val now = System.currentTimeMillis() / 1000
        for (p in row.programmes) {
            val from = maxOf(p.start, dayStart)
            val to = minOf(p.end, dayStart + 86400)
            if (to <= from) continue
            val left = ((from - dayStart) / 60f * pxPerMinute()).toInt()
            val width = ((to - from) / 60f * pxPerMinute()).toInt()
            val block = TextView(this)
            block.text = p.title
            block.tag = p
            block.setTextColor(textColor)
            block.setSingleLine()
            block.ellipsize = TextUtils.TruncateAt.END
            block.gravity = Gravity.CENTER_VERTICAL
            block.setPadding(dp(8f).toInt(), 0, dp(8f).toInt(), 0)
            block.background = blockBackground()
            block.isFocusable = true
            block.setOnClickListener { choose(row.channel, p) }
            holder.track.addView(block, FrameLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT).apply { leftMargin = left })
            if (to <= now) continue
            // The same rule as EpgProgressRefreshCoroutine: elapsed / duration of the block's width, at least 2 dp.
            val barWidth = ((now - from).coerceIn(0, to - from).toFloat() / (to - from) * width).toInt().coerceAtLeast(dp(2f).toInt())
            val bar = View(this)
            bar.tag = EpgBlock(from, to, width)
            bar.setBackgroundColor(prefs.accentColor())
            holder.track.addView(bar, FrameLayout.LayoutParams(barWidth, dp(3f).toInt(), Gravity.BOTTOM).apply { leftMargin = left })
        }
    }

    // A block is a surface-coloured box with a thin edge, outlined in the accent colour when focused.
    private fun blockBackground(): StateListDrawable {
        val normal = GradientDrawable()
        normal.setColor(prefs.surfaceColor())
        normal.setStroke(1, prefs.backgroundColor())
        val focused = GradientDrawable()
        focused.setColor(prefs.surfaceColor())
        focused.setStroke(dp(2f).toInt(), prefs.accentColor())
        val states = StateListDrawable()
        states.addState(intArrayOf(android.R.attr.state_focused), focused)
        states.addState(intArrayOf(), normal)
        return states
    }

    /**
     * The programme on now plays the channel live; one that has ended, has archive and started
     * within the channel's archive days plays as catch-up. Anything else only shows a toast.
     */
    fun choose(channel: Channel, programme: EpgEntry) {
        val now = System.currentTimeMillis() / 1000
        val player = Intent(this, PlayerActivity::class.java).putExtra("streamId", channel.id).putExtra("kind", channel.kind.name)
            .putExtra("icon", channel.icon).putExtra("archiveDays", channel.archiveDays)
        if (programme.start <= now && now < programme.end) {
            startActivity(player.putExtra("url", api.getStreamUrl(channel)).putExtra("title", channel.name).putExtra("live", true))
        } else if (programme.isOver() && programme.hasArchive && programme.start >= now - channel.archiveDays * 86400L) {
            val minutes = ((programme.end - programme.start) / 60).toInt()
            startActivity(player.putExtra("url", api.getArchiveUrl(minutes, programme.start, channel.id))
                .putExtra("title", channel.name + " · " + programme.title).putExtra("live", false))
        } else {
            Toast.makeText(this, R.string.epg_no_archive, Toast.LENGTH_SHORT).show()
        }
    }

    inner class RowAdapter : RecyclerView.Adapter<EpgRowHolder>() {
        override fun getItemCount(): Int = channels.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EpgRowHolder =
            EpgRowHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_epg_row, parent, false))

        override fun onBindViewHolder(holder: EpgRowHolder, position: Int) = bindRow(holder, channels[position])
    }
}
