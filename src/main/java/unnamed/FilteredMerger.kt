package unnamed

import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.distinctUntilChanged

private suspend fun Mz.filteredMerger(spec: qN, listener: hx) {
    // Only elements for which b(spec) is true get a flow.
    val flows = c
        .filter { it.b(spec) }
        .map { controller ->
            channelFlow(La(controller, null) as suspend ProducerScope<Any?>.() -> Unit)
        }
    // Consecutive equal values are dropped before reaching the listener.
    TM(flows.toList().toTypedArray())
        .distinctUntilChanged()
        .collect(UM(listener, spec))
}
