package unnamed

import com.brivetor.player.ui.PlayerActivity

/**
 * The zapper's live categories, blocking. Protected categories are left out, but for the one
 * opened with the PIN; a server that cannot be reached gives none.
 */
fun loadZapperCategoryList(activity: PlayerActivity): List<ZapperChannel> = runCatching {
    activity.api.getCategories(ContentKind.LIVE).filter {
        !activity.categoryLocks.isCategoryLocked(ContentKind.LIVE, it.id) || it.id == activity.unlockedCategoryId
    }
}.getOrDefault(emptyList())

/** The live channels of one category as the server lists them, blocking; none on failure. */
fun loadCategoryChannels(activity: PlayerActivity, category: ZapperChannel): List<Channel> =
    runCatching { activity.api.getItemsByCategory(ContentKind.LIVE, category.id) }.getOrDefault(emptyList())
