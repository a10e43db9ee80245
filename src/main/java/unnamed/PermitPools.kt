/*
 * Builds a PermitPool: a coroutine Semaphore limiting concurrent loads to permits.
 */
package unnamed

object PermitPools {
    @JvmStatic
    fun create(permits: Int): PermitPool = PermitPool(permits)
}
