/*
 * Reads the current values out of the three Ref holders and passes them, with the filter, extra
 * value and observer, to load, returning whatever load returns.
 */
package unnamed

import com.brivetor.player.ui.MainActivity
import kotlin.jvm.internal.Ref

internal suspend fun MainActivity.channelLoadJob(
    data: Ref.ObjectRef<ContentKind>,
    category: Ref.ObjectRef<ZapperChannel?>,
    controller: ChannelFilter,
    extra: Any?,
    sort: Ref.ObjectRef<SortMode>,
    observer: (List<*>) -> Unit
): Any? {
    val c = data.element
    val ch = category.element
    val box = sort.element
    return load(c, ch, controller, extra, box, observer)
}
