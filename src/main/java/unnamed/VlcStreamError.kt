/*
 * Resolves the failing stream's name on the IO dispatcher, then shows a VLC error message whose
 * hint depends on whether alternate servers exist.
 */
package unnamed

import com.brivetor.player.ui.VlcPlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun VlcPlayerActivity.vlcStreamError(
    serverIndex: Int,
    hasAlternateServers: Boolean,
    url: String
) {
    val name = withContext(Dispatchers.IO) { resolveStreamName(url) }
    // Drops the message if the player finished or moved to another server while the name was being
    // resolved.
    if (finished || serverIndex != currentServerIndex) return
    showStatus("", false)
    val suggestion = if (hasAlternateServers) " · Verifique a ligação e tente novamente."
    else " · Nenhum servidor alternativo disponível."
    showMessage("VLC · $name$suggestion", true)
}
