/*
 * Holds a ListenableFuture and a CoroutineWorker; calling invoke throws IllegalStateException
 * without touching either.
 */
package unnamed

import androidx.work.CoroutineWorker
import com.google.common.util.concurrent.ListenableFuture

class DoWorkContinuation(
  private val resultHolder: ListenableFuture<*>,
  private val worker: CoroutineWorker
) {

  suspend fun invoke() {
    throw IllegalStateException("Not implemented")
  }
}
