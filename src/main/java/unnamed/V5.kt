package unnamed

import kotlinx.coroutines.runInterruptible

class V5(@JvmField val a: nn, @JvmField val b: Cx, c: pD, @JvmField val d: Xh) {
    @JvmField
    val c: mD = c

    /**
     * c.c() in finally always follows c.a(), even if the block throws or is cancelled.
     */
    suspend fun a(): Kc {
        c.a()
        try {
            return runInterruptible(block = U5(0, this) as () -> Kc)
        } finally {
            c.c()
        }
    }
}
