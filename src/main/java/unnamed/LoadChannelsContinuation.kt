package unnamed

import android.view.View
import com.brivetor.player.ui.LiveActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class LoadChannelsContinuation(
  private val requestId: Int,
  private val activity: LiveActivity,
  private val categoryName: String,
  private val scrollToSelected: Boolean,
  private val repository: EpgRepository
) {

  suspend fun invoke() {
    val list =
      withContext(
        Dispatchers.IO,
      ) {
        loadChannelsBlock(repository, activity, categoryName)
      }

    // The result is dropped if a newer load started or the category changed while loading.
    if (requestId != activity.categoryLoadSeq) return
    if (activity.currentCategoryId != categoryName) return

    activity.visibleChannels = list
    activity.channelAdapter.differ.submitList(list, null)
    activity.empty.isClickable = false
    activity.empty.isFocusable = false
    activity.empty.setOnClickListener(null)
    activity.empty.background = null
    activity.empty.visibility =
      if (activity.visibleChannels.isEmpty()) {
        View.VISIBLE
      } else {
        View.GONE
      }

    // The pending id is used only once, even when the list turns out empty.
    val pending = activity.pendingChannelId
      activity.pendingChannelId = ""
    if (activity.visibleChannels.isEmpty()) {
      activity.empty.text =
        "Sem canais nesta categoria."
      activity.stopPreview()
      activity.epgJob?.cancel()
      activity.currentChannel = null
      return
    }

    // Selection order is the pending id, then the last saved channel, then the first in the list.
    val channel =
      activity.visibleChannels
        .firstOrNull {
          pending.isNotEmpty() &&
            it.id == pending
        }
        ?: activity.visibleChannels
          .firstOrNull {
            it.id ==
              activity.prefs
                .lastChannelId()
          }
        ?: activity.visibleChannels.first()
    activity.setCurrentChannel(
      channel,
      true,
    )
    activity.channelAdapter.setSelectedId(
      channel.id,
    )

    // Falls back to position 0 when the channel is not in the list.
    val position =
      activity.visibleChannels
        .indexOf(
          channel,
        )
        .takeIf {
          it >= 0
        }
        ?: 0
    activity.channelsView.f0(position)

    // The sequence is captured here and passed to each guide load.
    val loadSeq =
      activity.categoryLoadSeq

    // fetch the guide for the first channels that have none cached yet
    activity.visibleChannels
      .take(12)
      .filter {
        // Only the first 12 channels are checked; excluded ones are skipped as well.
        activity.epgCache.lookup(
          it.id,
        ) == null &&
          !activity.categoryPrefs
            .isExcluded(it)
      }
      .take(12)
      .forEach { channel ->
        LifecycleScopes.of(activity).launch {
          loadEpgFor(
            loadSeq,
            channel,
            activity,
          )
        }
      }

    // Removing first leaves a single focus retry, 300 ms after this load.
    activity.channelsView.removeCallbacks(
      activity.focusRetryTask,
    )
    activity.channelsView.postDelayed(
      activity.focusRetryTask,
      300L,
    )

    // Scrolling happens only on TV and only when requested, 70 ms later and before the 300 ms
    // focus retry.
    if (activity.isTvLayout &&
      scrollToSelected
    ) {
      activity.channelsView.postDelayed(
        {
          activity.scrollAfterLoad(
            position,
          )
        },
        70L,
      )
    }
  }
}
