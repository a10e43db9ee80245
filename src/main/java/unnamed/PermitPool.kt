package unnamed

import kotlinx.coroutines.sync.Semaphore

/** A limit on loads running at once: a coroutine Semaphore with this many permits. */
class PermitPool(permits: Int) : Semaphore by Semaphore(permits)
