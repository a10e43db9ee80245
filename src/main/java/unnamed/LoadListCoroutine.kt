/*
 * Runs loadList for the given kind and search text on the IO dispatcher, then passes the result to
 * onLoaded.
 */
package unnamed

import com.brivetor.player.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun LoadListCoroutine(onLoaded: (List<*>) -> Unit, activity: MainActivity, kind: ContentKind, search: String) {
    val items = withContext(Dispatchers.IO) { activity.loadList(kind, search) }
    onLoaded(items)
}
