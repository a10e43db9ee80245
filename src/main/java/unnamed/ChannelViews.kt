package unnamed

import android.view.View
import android.widget.TextView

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
