package unnamed

import com.brivetor.player.ui.LiveActivity

/**
 * The live categories and every live channel, from the catalogue XtreamApi keeps (the server's,
 * fetched when the stored copy is too old). Blocking: run it on IO.
 */
fun LiveActivity.loadChannelsAndCategories(): Pair<List<ZapperChannel>, List<Channel>> {
    val catalog = api.getCatalog(ContentKind.LIVE)
    return catalog.categories to catalog.items
}

/** The programme on now for a channel, or null when there is none or the server cannot be asked. Blocking. */
fun loadEpg(activity: LiveActivity, channel: Channel): EpgEntry? =
    runCatching { activity.api.getShortEpg(1, channel.id).firstOrNull() }.getOrNull()
