/*
 * Loads and sorts one category's channels on the IO dispatcher. If the request is still current,
 * it publishes them to the activity's list, adapter and empty-state view. It then picks the
 * channel to make current: a pending tune id first, else the last saved channel, else the first
 * one. After that it scrolls to that channel, starts guide loads for uncached channels among the
 * first twelve, and schedules focus and TV scroll tasks.
 */
package unnamed

import android.view.View
import com.brivetor.player.ui.LiveActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadChannelsContinuation(
  private val requestId: Int,
  private val activity: LiveActivity,
  private val categoryName: String,
  private val scrollToSelected: Boolean,
  private val sortMode: SortMode
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    val list =
      withContext(
        Dispatchers.IO,
      ) {
        sortMode.sort(LiveActivity.channelsForCategory(activity, categoryName).filterIsInstance<Channel>())
      }

    // The IO step can outlast a newer request. If cat_load_seq no longer equals requestId, or the
    // current category changed meanwhile, this result is discarded so it cannot overwrite newer
    // state.
    if (requestId != activity.cat_load_seq) return
    if (activity.current_cat != categoryName) return

    activity.visible = list
    activity.channelAdapter.submitList(list, null)
    activity.empty.isClickable = false
    activity.empty.isFocusable = false
    activity.empty.setOnClickListener(null)
    activity.empty.background = null
    activity.empty.visibility =
      if (activity.visible.isEmpty()) {
        View.VISIBLE
      } else {
        View.GONE
      }

    // The pending id is cleared before the empty check, so it is consumed even when the category
    // has no channels and is matched at most once.
    val pending = activity.pending_tune_id
      activity.pending_tune_id = ""
    if (activity.visible.isEmpty()) {
      activity.empty.text =
        "Sem canais nesta categoria."
      activity.clearPreviewState()
      activity.epg_job?.cancel()
      activity.current = null
      return
    }

    val channel =
      activity.visible
        .firstOrNull {
          pending.isNotEmpty() &&
            it.id == pending
        }
        ?: activity.visible
          .firstOrNull {
            it.id ==
              activity.prefs
                .lastChannelId()
          }
        ?: activity.visible.first()
    activity.setCurrentChannel(
      channel,
      true,
    )
    activity.channelAdapter.select(
      channel.id,
    )

    // The chosen channel comes from visible, so indexOf normally finds it; 0 is only a fallback
    // for a miss.
    val position =
      activity.visible
        .indexOf(
          channel,
        )
        .takeIf {
          it >= 0
        }
        ?: 0
    activity.channelsView.scrollToPosition(position)

    val loadSeq =
      activity.cat_load_seq

    // fetch the guide for the first channels that have none cached yet
    activity.visible
      .take(12)
      .filter {
        activity.epgCache.get(
          it.id,
        ) == null &&
          !activity.categoryPrefs
            .isEpgDisabled(it)
      }
      .take(12)
      .forEach { channel ->
        activity.lifecycleScope.launch {
          activity.epgLoadJob(
            loadSeq,
            channel,
          )
        }
      }

    // Removing before posting keeps a single pending focusRetryTask, so quick repeated loads
    // restart the 300 ms delay instead of stacking runs.
    activity.channelsView.removeCallbacks(
      activity.focusRetryTask,
    )
    activity.channelsView.postDelayed(
      activity.focusRetryTask,
      300L,
    )

    if (activity.isTv &&
      scrollToSelected
    ) {
      activity.channelsView.postDelayed(
        {
          ScrollToRunnable(
            activity, position, 1,
          ).run()
        },
        70L,
      )
    }
  }
}
