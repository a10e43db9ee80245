package unnamed

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.launch
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

/** Starts the screens' coroutine bodies: Jobs.launch(scope, null, task, 3) is scope.launch { task }. */
object Jobs {
    /**
     * A null context keeps the scope's own; the mask (3) says context and start are left at their
     * defaults, so the body starts at once on the scope's dispatcher.
     */
    @JvmStatic
    fun launch(scope: CoroutineScope, context: CoroutineContext?, block: suspend CoroutineScope.() -> Unit, mask: Int): LaunchedTask =
        LaunchedTask(scope.launch(context ?: EmptyCoroutineContext, CoroutineStart.DEFAULT, block))
}
