/*
 * Opens the multi-view screen. It asks the source on the IO dispatcher for the connection limit
 * and closes the activity with a message when none comes back. Otherwise it restores the saved
 * channels up to that limit and lays out the tiles. Then it sets the selection and labels in that
 * order and focuses the first tile.
 */
package unnamed

import android.widget.Toast
import com.brivetor.player.ui.MultiViewActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Prepara o ecrã múltiplo com o número de ligações da linha e os canais guardados. */
suspend fun loadMultiView(a: MultiViewActivity) {
    // A missing source also gives null and leaves through the same exit.
    val maxViews = withContext(Dispatchers.IO) { xtreamSource(a)?.maxConnections() }
    if (maxViews == null) {
        Toast.makeText(a,
            "Esta linha só permite uma ligação. O ecrã múltiplo precisa de duas ou mais.",
            Toast.LENGTH_LONG).show()
        a.finish(); return
    }
    a.maxViews = maxViews
    // Canais guardados, no máximo um por ligação permitida.
    val remembered = a.prefs.preferences.getString("multiview_channels", "")
        .orEmpty().split(',').map { it.trim() }.filter { it.isNotBlank() }.take(maxViews)
    remembered.forEach { id ->
        a.channels.firstOrNull { it.id == id }
            ?.let { a.addChannel(it, false) }
    }
    a.selectedTile = 0
    a.layoutTiles()
    a.updateSelection()
    a.updateTileLabels()
    a.tiles.firstOrNull()?.view?.requestFocus()
    Toast.makeText(a,
        "Toque para ouvir. Mantenha premido para mudar, ampliar ou remover o canal. Cada quadro usa uma ligação da linha.",
        Toast.LENGTH_LONG).show()
    // With no channel restored, selectTile(-1) runs after the hint toast.
    if (a.tiles.isEmpty()) a.selectTile(-1)
}
