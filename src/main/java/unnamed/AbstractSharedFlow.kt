package unnamed

abstract class AbstractSharedFlow<S : AbstractSharedFlowSlot<*>> {
	var slots: Array<S?>? = null

	var collectorCount: Int = 0

	var nextIndex: Int = 0

	/**
	 * Guarded by this flow's monitor. When the last collector leaves, nextIndex goes back to 0, so
	 * slot searches start from the beginning again.
	 */
	fun freeSlot(slot: S) {
		synchronized(this) {
			collectorCount--
			if (collectorCount == 0) {
				nextIndex = 0
			}
			// Releases the slot so another collector can take it
			@Suppress("UNCHECKED_CAST")
			(slot as AbstractSharedFlowSlot<Any>).state.set(null)
		}
	}
}

/** Stands in for kotlinx.coroutines' internal slot class: state holds what the collector waits on. */
abstract class AbstractSharedFlowSlot<F> {
	val state = java.util.concurrent.atomic.AtomicReference<Any?>(null)
}
