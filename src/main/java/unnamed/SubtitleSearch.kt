/*
 * Runs a subtitle search on the IO dispatcher and then dismisses the progress dialog. It then
 * shows either a no-results dialog that offers a new search or a pick list of the results, and it
 * hands any failure to host.showError.
 */
package unnamed

import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun subtitleSearch(dialog: AlertDialog, host: SubtitleHost, request: SubtitleRequest) {
    val result = withContext(Dispatchers.IO) { host.searchSubtitles(request) }
    dialog.dismiss()
    // If the activity is finishing, it returns without building any dialog.
    if (host.activity.isFinishing) return
    result.fold(onSuccess = { subtitles ->
        if (subtitles.isEmpty()) {
            AlertDialog.Builder(host.activity)
                .setMessage("Sem resultados para esta pesquisa")
                .setPositiveButton("Procurar") { _, _ ->
                    host.showSearchDialog(request)
                }
                .setNegativeButton("Fechar") { _, _ -> host.onSubtitleDialogClosed() }
                .setOnCancelListener { host.onSubtitleDialogClosed() }
                .show()
        } else {
            val labels = subtitles.map { subtitle ->
                val title = subtitle.title.let {
                    // Long titles are cut to 64 characters including the ellipsis; an 80-character
                    // title keeps its first 63.
                    if (it.length > 64) it.take(63) + "…" else it
                }
                // Blank parts are dropped, so a result that is not hearing-impaired gives
                // something like "Title · pt · ↓120" with no empty "CC" slot.
                listOf(
                    title,
                    subtitle.language,
                    if (subtitle.hearingImpaired) "CC" else "",
                    "↓${subtitle.downloads}"
                ).filter { it.isNotBlank() }.joinToString(" · ")
            }
            // labels is built from subtitles in the same order, so `which` indexes the chosen
            // subtitle directly; both Cancel and back-cancel call onSubtitleDialogClosed.
            AlertDialog.Builder(host.activity)
                .setTitle("Escolha a legenda")
                .setItems(labels.toTypedArray()) { _, which ->
                    host.fetchSelectedSubtitle(subtitles, which)
                }
                .setNegativeButton("Cancelar") { _, _ -> host.onSubtitleDialogClosed() }
                .setNeutralButton("Procurar") { _, _ ->
                    host.showSearchDialog(request)
                }
                .setOnCancelListener { host.onSubtitleDialogClosed() }
                .show()
        }
    }, onFailure = {
        host.showError(it)
    })
}
