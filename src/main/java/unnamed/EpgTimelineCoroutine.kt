/*
 * Loads the timeline channels on the IO dispatcher, or shows the empty view if there are none.
 * Otherwise it refreshes the adapter, builds a day-long hour ruler, picks the day from the catchup
 * extra and scrolls to the requested channel.
 */
package unnamed

import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.brivetor.player.ui.EpgActivity
import com.lusoplay.player.R
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun EpgTimelineCoroutine(activity: EpgActivity, loading: ProgressBar) {
    activity.channels = withContext(Dispatchers.IO) { activity.loadTimeline() }
    loading.visibility = View.GONE
    // Returning here skips the adapter refresh and the ruler.
    if (activity.channels.isEmpty()) {
        activity.findViewById<TextView>(R.id.empty).visibility = View.VISIBLE
        return
    }
    activity.adapter.notifyDataSetChanged()
    // cria a régua de horas (48 etiquetas de 30 min)
    activity.timeTrack.removeAllViews()
    // 1440 minutes is one day; at 4 px per minute the track is 5760 px, and 48 ticks of 120 px
    // fill it exactly.
    activity.timeTrack.layoutParams.width = (activity.pxPerMinute() * 1440).toInt()
    activity.timeTrack.layoutParams = activity.timeTrack.layoutParams
    for (i in 0 until 48) {
        val tick = TextView(activity).apply {
            // i / 2 gives the hour and odd i adds 30 minutes, so i = 5 shows "02:30".
            text = String.format(Locale.getDefault(), "%02d:%02d", i / 2, if (i % 2 == 0) 0 else 30)
            setTextColor(ColorUtils.parseColor(activity.prefs.textColor()))
            textSize = if (activity.isTv()) 13f else 11f
            gravity = Gravity.CENTER_VERTICAL
            setPadding(activity.dp(9f).toInt(), 0, 0, 0)

            background = GradientDrawable().apply { setColor(Color.TRANSPARENT); setStroke(1, 0x1827313C) }
        }
        activity.timeTrack.addView(tick, LinearLayout.LayoutParams((activity.pxPerMinute() * 30).toInt(), ViewGroup.LayoutParams.MATCH_PARENT))
    }
    // Passes -1 when the intent's catchup flag is true, otherwise 0.
    activity.showDay(if (activity.intent.getBooleanExtra("catchup", false)) -1 else 0, false)
    // a estação pedida fica visível na lista
    val wanted = activity.intent.getStringExtra("streamId").orEmpty()
    var pos = activity.channels.indexOfFirst { it.streamId == wanted }
    // If no channel has the requested streamId, the list starts at the first row.
    if (pos < 0) pos = 0
    (activity.list.layoutManager as? LinearLayoutManager)?.scrollToPositionWithOffset(pos, 0)
    // On TV only, focus moves to that row 120 ms later, after the scroll request.
    if (activity.isTv()) activity.list.postDelayed({ activity.focusChannel(pos) }, 120)
}
