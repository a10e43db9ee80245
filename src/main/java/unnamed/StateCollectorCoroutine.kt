package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose

/**
 * Registers a listener on the store's holder that forwards to [valueConsumer] and keeps it
 * registered until the producer is closed. The new listener receives the current state right away.
 */
suspend fun StateStore.collect(valueConsumer: ProducerScope<StateValue>) {
    val listener = StateListener(this, valueConsumer)
    synchronized(holder.lock) {
        // A listener that is already registered gets no initial callback.
        if (holder.listeners.add(listener)) {
            // The first listener resets state to initialState and triggers onFirstListener, both
            // under the lock.
            if (holder.listeners.size == 1) {
                // Update state to initial value if this is the first listener.
                holder.state = holder.initialState()
                LogWriter.get().log(LogTags.stateHolder, "${holder.javaClass.simpleName}: initial state = ${holder.state}")
                holder.onFirstListener()
            }
            // Notify the listener that it is added.
            listener.onStateChanged(holder.state)
        }
    }

    // Suspends until the producer closes or is cancelled, then unregisters.
    valueConsumer.awaitClose { holder.removeListener(listener) }
}
