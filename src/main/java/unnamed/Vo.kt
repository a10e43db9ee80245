package unnamed

import kotlinx.coroutines.DisposableHandle
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class Vo : wr(), DisposableHandle, sf, On {
    @JvmField
    var f: ap? = null

    /**
     * Loops until this node is unlinked or the state no longer refers to it.
     */
    final override fun dispose() {
        val job = j()
        while (true) {
            val state = job.H()
            if (state !is Vo) {
                // O nó está numa lista: desliga-o dela.
                if (state is On && state.d() != null) {
                    while (true) {
                        val next = g()
                        // Returns without change when the successor is a QB or this node itself.
                        if (next is QB) return
                        if (next === this) return
                        next as wr
                        // The QB for next is cached in wr.e and reused, so every remover installs
                        // the same instance.
                        var removed = wr.e.get(next) as QB?
                        if (removed == null) {
                            removed = QB(next)
                            wr.e.set(next, removed)
                        }
                        do {
                            if (wr.c.compareAndSet(this, next, removed)) {
                                next.e()
                                return
                            }
                        } while (wr.c.get(this) === next)
                    }
                }
                return
            }
            if (state !== this) return
            // Este nó é o próprio estado do job: troca-o pelo estado vazio.
            do {
                // The CAS is retried while the job's state is still this node. A changed state is
                // read again by the outer loop.
                if (ap.c.compareAndSet(job, state, zJ.h)) return
            } while (ap.c.get(job) === state)
        }
    }

    final override fun d(): Tv? = null

    final override val isActive: Boolean
        get() = true

    /**
     * Throws if f was never set.
     */
    fun j(): ap = f ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")

    final override fun toString(): String =
        "${javaClass.simpleName}@${Ic.B(this)}[job@${Ic.B(j())}]"
}

/*
 * These stand in for kotlinx.coroutines' internal job machinery that Vo works on: wr the
 * linked-list node (c its next pointer, e the cached Removed marker, g() reads next, e() mends the
 * previous pointers, which these nodes do not keep), QB the Removed marker, ap the job with its
 * state (H() reads it, c updates it), zJ.h the empty active state, On an incomplete state with its
 * node list d(), Tv that list, sf a completion handler, and Ic.B the hex identity used by toString.
 */
open class wr {
    @Volatile
    @JvmField
    var next: Any? = this

    @Volatile
    @JvmField
    var removedRef: QB? = null

    fun g(): Any? = next

    fun e() {}

    companion object {
        @JvmField
        val c: AtomicReferenceFieldUpdater<wr, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(wr::class.java, Any::class.java, "next")

        @JvmField
        val e: AtomicReferenceFieldUpdater<wr, QB?> =
            AtomicReferenceFieldUpdater.newUpdater(wr::class.java, QB::class.java, "removedRef")
    }
}

class QB(@JvmField val ref: wr)

class Tv : wr()

interface sf

interface On {
    val isActive: Boolean

    fun d(): Tv?
}

open class ap {
    @Volatile
    @JvmField
    var state: Any? = zJ.h

    fun H(): Any? = state

    companion object {
        @JvmField
        val c: AtomicReferenceFieldUpdater<ap, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(ap::class.java, Any::class.java, "state")
    }
}

object zJ {
    @JvmField
    val h: Any = Any()
}

object Ic {
    fun B(any: Any): String = Integer.toHexString(System.identityHashCode(any))
}
