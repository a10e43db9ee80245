/*
 * Downloads an update file on IO with progress shown in a bar, then dismisses the dialog and
 * either reports the failure or hands the file to installUpdate. The activity is read from ref
 * again after the download.
 */
package unnamed

import android.widget.ProgressBar
import android.widget.Toast
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun updateDownloadJob(
    progressDialog: DownloadDialog,
    ref: ActivityRef,
    info: AvailableUpdate,
    bar: ProgressBar
) {
    var downloadedFile: File? = null
    var failure: Throwable? = null
    try {
        val host = ref.activity
        val updateInfo = info.info
        val cb = ProgressCallback(ref, bar, 3)
        downloadedFile = withContext(Dispatchers.IO) {
            downloadUpdate(host, updateInfo, cb)
        }
    } catch (e: CancellationException) {
        // On cancellation the job returns at once, without dismissing the dialog or showing
        // anything.
        return
    } catch (e: Throwable) {
        failure = e
    }
    progressDialog.dismiss()
    // Nothing is shown once the host activity is going away.
    val activity = ref.activity
    if (activity.isFinishing || activity.isDestroyed) return
    if (failure != null) {
        // A corrupt download gets its own message; every other failure gets the generic one.
        val message = if (failure is CorruptUpdateException) {
            "O ficheiro descarregado não é válido. Tente novamente."
        } else {
            "Não foi possível descarregar a atualização."
        }
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
        // A retry is offered only when info.canRetry() allows it.
        if (info.canRetry()) ref.offerRetry(info)
        return
    }
    // No failure means downloadUpdate returned, so checkNotNull throws only if it returned null.
    ref.installUpdate(checkNotNull(downloadedFile), info)
}
