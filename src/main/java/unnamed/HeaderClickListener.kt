package unnamed

import android.view.View
import android.widget.ImageView
import androidx.lifecycle.lifecycleScope
import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The live header's refresh and search buttons; the argument order tells them apart. Search opens
 * the main screen's search. Refresh fetches the live catalogue again from the server, with the
 * spinner shown, then reloads the screen from it; when the server cannot be reached the stored
 * copy stays and is shown again.
 */
class HeaderClickListener private constructor(private val activity: LiveActivity, private val search: Boolean) :
    View.OnClickListener {
    constructor(activity: LiveActivity, refresh: ImageView) : this(activity, false)

    constructor(search: ImageView, activity: LiveActivity) : this(activity, true)

    override fun onClick(view: View) {
        if (search) {
            LiveActivity.openSection(activity, "search", true, 0)
            return
        }
        activity.loading.visibility = View.VISIBLE
        activity.lifecycleScope.launch {
            withContext(Dispatchers.IO) { runCatching { activity.api.fetchCatalog(ContentKind.LIVE) } }
            activity.loadChannels()
        }
    }
}
