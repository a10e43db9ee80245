/*
 * Resumes a suspended continuation as a Runnable. run unwraps the DispatchedContinuation from
 * getDelegate and reads the saved state through the subclass hooks. It then resumes with the
 * unboxed value, the exceptional cause, or the Job's cancellation exception. Thread-context update
 * and restore surround the resume, and any throwable from that block goes to handleFatalException.
 * That method wraps it in a CoroutineException and reports it to the handler in the continuation's
 * context. updateThreadContext below always returns NO_THREAD_ELEMENTS, so no undispatched
 * completion is looked up and restoreThreadContext does nothing.
 */
package unnamed

import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.handleCoroutineException
import kotlin.coroutines.CoroutineContext

/**
 * The task starts with submission time 0 and the default context. Only resume modes 1 and 2 make
 * run check the Job for cancellation.
 */
abstract class DispatchedTask<T>(
    @JvmField var resumeMode: Int
) : SchedulerTask(0, TaskContexts.DEFAULT) {
    /**
     * Must return a DispatchedContinuation, because run casts it. Any other type throws
     * ClassCastException, which ends up in handleFatalException.
     */
    abstract fun getDelegate(): Continuation<T>

    /**
     * Either an ExceptionalState, whose cause becomes a failure, or a value that unboxState casts
     * to T.
     */
    abstract fun getSuspendedState(): Any?

    open fun getExceptionalResult(state: Any?): Throwable? =
        (state as? ExceptionalState)?.cause

    /**
     * The cast is unchecked, so a state of the wrong type fails only later, when the resumed code
     * uses the value.
     */
    @Suppress("UNCHECKED_CAST")
    open fun unboxState(state: Any?): T = state as T

    /**
     * Called just before the continuation is resumed with a cancellation failure, for a state it
     * will never receive.
     */
    abstract fun onCancellation(state: Any?, cause: CancellationException)

    @OptIn(InternalCoroutinesApi::class)
    final override fun run() {
        val taskContext = this.taskContext
        var fatalException: Throwable? = null
        try {
            val delegate = getDelegate() as DispatchedContinuation<T>
            val continuation = delegate.continuation
            val countOrElement = delegate.countOrElement
            val threadContext = continuation.context
            // Installs the continuation's thread context while it is resumed
            val oldValue = updateThreadContext(threadContext, countOrElement)
            // Compared by identity. While updateThreadContext returns NO_THREAD_ELEMENTS this
            // value is null.
            val undispatchedCompletion =
                if (oldValue !== NO_THREAD_ELEMENTS) updateUndispatchedCompletion(continuation, threadContext, oldValue) else null
            try {
                val context = continuation.context
                val state = getSuspendedState()
                val exception = getExceptionalResult(state)
                // Cancellation is checked only when the state has no exception and the mode is
                // cancellable. An exceptional state is delivered as it is, even under a cancelled
                // Job.
                val job = if (exception == null && resumeMode.isCancellableMode) context[Job] else null
                // Example: mode 1, state "x", Job no longer active. onCancellation runs, and the
                // continuation receives Result.failure with the Job's CancellationException
                // instead of "x".
                val result = if (job != null && !job.isActive) {
                    val cause = job.getCancellationException()
                    onCancellation(state, cause)
                    Result.failure(cause)
                } else {
                    if (exception != null) Result.failure(exception) else Result.success(unboxState(state))
                }
                continuation.resumeWith(result)
            } finally {
                // With no undispatched completion the context is always restored. Otherwise it is
                // restored only when clearThreadContext returns true.
                if (undispatchedCompletion == null || undispatchedCompletion.clearThreadContext()) {
                    restoreThreadContext(threadContext, oldValue)
                }
            }
        } catch (e: Throwable) {
            fatalException = e
        } finally {
            // While taskContext is non-null this check passes, and only an exception caught above
            // reaches handleFatalException.
            val result = runCatching { checkNotNull(taskContext) }
            handleFatalException(fatalException, result.exceptionOrNull())
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    fun handleFatalException(exception: Throwable?, finallyException: Throwable?) {
        // The normal path: nothing was thrown, so nothing is reported.
        if (exception === null && finallyException === null) return
        if (exception !== null && finallyException !== null) {
            exception.addSuppressed(finallyException)
        }
        val reason = exception ?: finallyException
        val message =
            "Fatal exception in coroutines machinery for $this. " +
                    "Please read KDoc to 'handleFatalException' method and report this incident to maintainers"
        // reason cannot be null here, because the early return covers the case where both are
        // null. The report goes to the handler found in the delegate's context.
        handleCoroutineException(getDelegate().context, CoroutineException(message, reason!!))
    }
}

/*
 * These stand in for kotlinx.coroutines' internal scheduler task, completed state, dispatched
 * continuation and thread-context machinery. No thread-context elements are installed here, so
 * there is never an undispatched completion to clear.
 */
interface TaskContext

object TaskContexts {
    @JvmField val DEFAULT: TaskContext = object : TaskContext {}
}

abstract class SchedulerTask(@JvmField var submissionTime: Long, @JvmField var taskContext: TaskContext) : Runnable

open class ExceptionalState(@JvmField val cause: Throwable)

class DispatchedContinuation<T>(@JvmField val continuation: Continuation<T>) : Continuation<T> by continuation {
    @JvmField val countOrElement: Any? = null
}

/**
 * A unique object that run compares by identity.
 */
@JvmField val NO_THREAD_ELEMENTS = Any()

fun updateThreadContext(context: CoroutineContext, countOrElement: Any?): Any? = NO_THREAD_ELEMENTS

fun restoreThreadContext(context: CoroutineContext, oldState: Any?) {}

class UndispatchedCompletion {
    fun clearThreadContext(): Boolean = true
}

fun updateUndispatchedCompletion(continuation: Continuation<*>, context: CoroutineContext, oldValue: Any?): UndispatchedCompletion? = null

/** Modes 1 and 2 are the cancellable ones. */
val Int.isCancellableMode: Boolean get() = this == 1 || this == 2

/**
 * This extends Error, not Exception.
 */
class CoroutineException(message: String, cause: Throwable) : Error(message, cause)
