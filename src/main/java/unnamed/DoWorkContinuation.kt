package unnamed

import androidx.work.CoroutineWorker

class DoWorkContinuation(
  private val resultHolder: JobResultFuture,
  private val worker: CoroutineWorker
) {

  /**
   * Every call ends by throwing IllegalStateException.
   */
  suspend fun invoke() {
    throw IllegalStateException("Not implemented")
  }
}
