/*
 * Loads home recommendations off the main thread, then builds the home row list and installs it
 * into the activity's vertical grid. The result is dropped when the activity's homeRequestId no
 * longer equals expectedId, or when homeShown is false. This stops a slow load from overwriting a
 * newer one. Each row is added only when its source has content, and rows go in a fixed order:
 * continue hero, continue list, live, favourites, then the three pick lists.
 */
package unnamed

import android.view.View

import androidx.recyclerview.widget.LinearLayoutManager

import com.brivetor.player.ui.MainActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun loadHomeCarousel(expectedId: Int, activity: MainActivity, continueWatching: ProgressEntry?, continueList: ArrayList<*>, liveList: ArrayList<*>, favouriteList: List<*>, heroItem: Channel?) {
  val picks: HomePicks = withContext(Dispatchers.IO) {
        loadHomePicks(heroItem, activity)
    }
  // Drop the result if a newer load started or the home screen is no longer shown
  if (expectedId != activity.homeRequestId) {
    return
  }
  if (!activity.homeShown) {
    return
  }

  // The order of these adds is the order passed to the carousel.
  val rows: ArrayList<HomeRow> = ArrayList()
  if (continueWatching != null) {
      // This hero row takes its title, item, position and duration from the progress entry itself,
      // not from a list.
      rows.add(HomeRow(title = continueWatching.item.title, id = "continue_hero", hero = continueWatching.item, positionMs = continueWatching.positionMs, durationMs = continueWatching.durationMs))
  }
  if (continueList.isNotEmpty()) {
      rows.add(HomeRow(title = "Continuar a ver", items = continueList, showProgress = true, id = "continue"))
  }
  if (liveList.isNotEmpty()) {
      rows.add(HomeRow(title = "Voltar à TV", items = liveList, kind = ContentKind.LIVE, id = "recent_live"))
  }
  if (favouriteList.isNotEmpty()) {
      rows.add(HomeRow(title = "Favoritos", items = favouriteList, id = "favourites"))
  }
  if (picks.recommended.isNotEmpty()) {
      rows.add(HomeRow(title = "Recomendado para si", items = picks.recommended, large = true))
  }
  if (picks.recentMovies.isNotEmpty()) {
      rows.add(HomeRow(title = "Filmes adicionados recentemente", items = picks.recentMovies, large = true))
  }
  if (picks.recentSeries.isNotEmpty()) {
      rows.add(HomeRow(title = "Séries adicionadas recentemente", items = picks.recentSeries, large = true))
  }
  activity.homeRows = rows
  activity.loading.setVisibility(View.GONE)
  // The empty view shows only when no row was added. For example, with no progress entry, all
  // three lists empty and no picks, the catalogue message below appears.
  activity.empty.setVisibility(if (rows.isEmpty()) View.VISIBLE else View.GONE)
  if (rows.isEmpty()) {
      activity.empty.setText("A sua biblioteca aparecerá aqui assim que o catálogo estiver disponível.")
  }
  activity.carousel.setRows(rows)
  // The layout manager and adapter are set again on every completed load, and the grid then
  // returns to its first row.
  activity.grid.setLayoutManager(LinearLayoutManager(activity, LinearLayoutManager.VERTICAL, false))
  activity.grid.setAdapter(activity.carousel)
  activity.refreshHomeState()
  activity.grid.scrollToPosition(0)
}
