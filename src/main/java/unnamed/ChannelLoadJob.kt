package unnamed

import kotlin.jvm.internal.Ref

internal suspend fun ChannelLoader.channelLoadJob(
    data: Ref.ObjectRef<CatalogData>,
    category: Ref.ObjectRef<Category>,
    controller: CatalogController,
    extra: Any?,
    sort: Ref.ObjectRef<SortMode>,
    observer: LoadObserver
): Any? {
    // Each Ref is read once here, so later changes to the refs don't affect this load.
    val c = data.element
    val ch = category.element
    val box = sort.element
    return load(c, ch, controller, extra, box, observer)
}
