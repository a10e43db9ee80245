/*
 * Merges the constraint-tracking flows of the controllers that apply to one WorkSpec into a single
 * state and reports each change of that state to the listener.
 */
package unnamed

import androidx.work.impl.constraints.ConstraintsState
import androidx.work.impl.constraints.OnConstraintsStateChangedListener
import androidx.work.impl.constraints.controllers.ConstraintController
import androidx.work.impl.model.WorkSpec
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged

private suspend fun List<ConstraintController<*>>.filteredMerger(spec: WorkSpec, listener: OnConstraintsStateChangedListener) {
    // Only elements for which hasConstraint(spec) is true get a flow.
    val flows = this
        .filter { it.hasConstraint(spec) }
        .map { controller ->
            controller.track()
        }
    // The first state that is not ConstraintsMet wins, in list order, so [Met, NotMet] yields
    // NotMet and ConstraintsMet comes only when all are met; distinctUntilChanged stops repeated
    // equal states from reaching the listener.
    combine(*flows.toList().toTypedArray()) { states -> states.firstOrNull { it != ConstraintsState.ConstraintsMet } ?: ConstraintsState.ConstraintsMet }
        .distinctUntilChanged()
        .collect { listener.onConstraintsStateChanged(spec, it) }
}
