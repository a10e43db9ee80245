package unnamed

import androidx.work.Logger
import androidx.work.impl.constraints.ConstraintsState
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Registers a listener on the store's holder that forwards to [valueConsumer] and keeps it
 * registered until the producer is closed. The new listener receives the current state right away.
 */
suspend fun StateStore.collect(valueConsumer: ProducerScope<ConstraintsState>) {
    val listener = StateListener(this, valueConsumer)
    synchronized(holder.lock) {
        // A listener that is already registered gets no initial callback.
        if (holder.listeners.add(listener)) {
            // The first listener resets state to initialState and triggers onFirstListener, both
            // under the lock.
            if (holder.listeners.size == 1) {
                // Update state to initial value if this is the first listener.
                holder.state = holder.initialState()
                Logger.get().debug(Logger.tagWithPrefix("ConstraintTracker"), "${holder.javaClass.simpleName}: initial state = ${holder.state}")
                holder.onFirstListener()
            }
            // Notify the listener that it is added.
            listener.onStateChanged(holder.state)
        }
    }

    // Suspends until the producer closes or is cancelled, then unregisters.
    valueConsumer.awaitClose { holder.removeListener(listener) }
}

/*
 * These stand in for androidx.work's ConstraintController and ConstraintTracker, whose tracker,
 * lock, listeners and state are private: the store turns a tracked value into a ConstraintsState,
 * the holder keeps the current value and its listeners.
 */
abstract class StateStore(@JvmField val holder: TrackedValue) {
    abstract fun stateOf(value: Any?): ConstraintsState
}

abstract class TrackedValue {
    @JvmField
    val lock = Any()

    @JvmField
    val listeners = LinkedHashSet<StateListener>()

    var state: Any? = null

    abstract fun initialState(): Any?

    abstract fun onFirstListener()

    fun removeListener(listener: StateListener) {
        synchronized(lock) { listeners.remove(listener) }
    }
}

class StateListener(private val store: StateStore, private val consumer: ProducerScope<ConstraintsState>) {
    fun onStateChanged(value: Any?) {
        consumer.trySend(store.stateOf(value))
    }
}
