// ContinuationImpl is internal to the standard library
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE", "UNCHECKED_CAST")

package unnamed

import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.jvm.internal.ContinuationImpl

/**
 * A continuation that, when first resumed, runs block on receiver with itself as the continuation.
 */
internal class CoroutineRunner(
    completion: Continuation<*>,
    context: CoroutineContext,
    val block: suspend Any?.() -> Any?,
    val receiver: Any?
) : ContinuationImpl(completion as Continuation<Any?>, context) {
	var label = 0

	override fun invokeSuspend(result: Result<Any?>): Any? {
		// Label 0 starts block, which either returns its result or suspends. Label 1 passes back
		// the value block later resumes with. Any further resume throws.
		when (label) {
			0 -> {
				label = 1
				result.getOrThrow()
				return (block as (Any?, Continuation<Any?>) -> Any?).invoke(receiver, this)
			}
			1 -> {
				label = 2
				return result.getOrThrow()
			}
			else -> {
				throw IllegalStateException("This coroutine had already completed")
			}
		}
	}
}
