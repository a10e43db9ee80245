package unnamed

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job

/** A started coroutine the screen keeps so it can stop it: its Job. */
open class CancellableTask(private val job: Job) {
    fun cancel(cause: CancellationException? = null) = job.cancel(cause)
}
