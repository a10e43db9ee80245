package unnamed

import com.brivetor.player.ui.PlayerActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun PlayerActivity.channelPlayer(channelNumber: Int) {
    // null means the number matches no channel, so nothing is tuned.
    val direct = withContext(Dispatchers.IO) { findChannel(channelNumber) }
    if (direct == null) {
        showMessage("Canal $channelNumber indisponível")
        return
    }
    // A channel already in the current list is tuned without reloading.
    if (channels.any { it.id == direct.id }) {
        tune(direct)
        return
    }
    // O canal não está na lista atual: carrega todos os canais antes de sintonizar.
    val allChannels = withContext(Dispatchers.IO) { loadAllChannels() }
    // An empty load keeps the current list and title, but direct is still tuned.
    if (allChannels.isNotEmpty()) {
        channels = allChannels
        filterTitle = "Todos os canais"
    }
    tune(direct)
}
