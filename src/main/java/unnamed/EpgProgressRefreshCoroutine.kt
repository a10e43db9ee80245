package unnamed

import com.brivetor.player.ui.EpgActivity
import kotlinx.coroutines.delay

/// runs at intervals and updates event progression in the bar
suspend fun EpgProgressRefreshCoroutine(activity: EpgActivity) {
        while (true) {
            delay(15_000)
            activity.updateNowIndicator()
            // Block widths refresh only in view mode 0, but the now indicator updates in every
            // mode.
            if (activity.viewMode != 0) continue
            val nowSec = System.currentTimeMillis() / 1000
            for (i in 0 until activity.list.childCount) {
                val h = activity.list.getChildViewHolder(activity.list.getChildAt(i)) as? EpgRowHolder ?: continue
                val track = h.track // a faixa de programas dessa linha
                for (e in 0 until track.childCount) {
                    val block = track.getChildAt(e)
                    val epg = block.tag as? EpgBlock ?: continue
                    // Kept at 1 or more so a zero-length block never divides by zero.
                    val duration = (epg.end - epg.start).coerceAtLeast(1)
                    // Example: start 0, end 3600, now 900 and width 400 give 100 px, with 2 dp as
                    // the minimum.
                    val newWidth = (((nowSec - epg.start).coerceIn(0, duration)).toFloat() / duration * epg.width).toInt() // a barra avança dentro do bloco
                        .coerceAtLeast(activity.dp(2f).toInt())
                    if (block.layoutParams.width != newWidth) {
                        block.layoutParams.width = newWidth
                        block.layoutParams = block.layoutParams
                     } // atualiza so quando a barra avança
                }
            }
        }
    }
