package unnamed

import kotlinx.coroutines.DisposableHandle
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

abstract class JobNode : LockFreeLinkedListNode(), DisposableHandle, InternalCompletionHandler, Incomplete {
    @JvmField
    var job: JobSupport? = null

    /**
     * Loops until this node is unlinked or the state no longer refers to it.
     */
    final override fun dispose() {
        val job = requireJob()
        while (true) {
            val state = job.state
            if (state !is JobNode) {
                // O nó está numa lista: desliga-o dela.
                if (state is Incomplete && state.list != null) {
                    while (true) {
                        val next = this.next
                        // Returns without change when the successor is a Removed or this node
                        // itself.
                        if (next is Removed) return
                        if (next === this) return
                        next as LockFreeLinkedListNode
                        // The Removed for next is cached in its removedRef and reused, so every
                        // remover installs the same instance.
                        var removed = LockFreeLinkedListNode.REMOVED_REF.get(next)
                        if (removed == null) {
                            removed = Removed(next)
                            LockFreeLinkedListNode.REMOVED_REF.set(next, removed)
                        }
                        do {
                            if (LockFreeLinkedListNode.NEXT.compareAndSet(this, next, removed)) {
                                next.correctPrev()
                                return
                            }
                        } while (LockFreeLinkedListNode.NEXT.get(this) === next)
                    }
                }
                return
            }
            if (state !== this) return
            // Este nó é o próprio estado do job: troca-o pelo estado vazio.
            do {
                // The CAS is retried while the job's state is still this node. A changed state is
                // read again by the outer loop.
                if (JobSupport.STATE.compareAndSet(job, state, JobStates.EMPTY_ACTIVE)) return
            } while (JobSupport.STATE.get(job) === state)
        }
    }

    final override val list: NodeList?
        get() = null

    final override val isActive: Boolean
        get() = true

    /**
     * Throws if job was never set.
     */
    fun requireJob(): JobSupport = job ?: throw UninitializedPropertyAccessException("lateinit property job has not been initialized")

    final override fun toString(): String =
        "${javaClass.simpleName}@${DebugStrings.hexAddress(this)}[job@${DebugStrings.hexAddress(requireJob())}]"
}

/*
 * These stand in for kotlinx.coroutines' internal job machinery that JobNode works on: the
 * linked-list node (NEXT updates its next pointer, REMOVED_REF caches its Removed marker,
 * correctPrev() mends the previous pointers, which these nodes do not keep), the Removed marker,
 * the job with its state (STATE updates it), the empty active state, an incomplete state with its
 * node list, that list, a completion handler, and the hex identity used by toString.
 */
open class LockFreeLinkedListNode {
    @Volatile
    @JvmField
    var next: Any? = this

    @Volatile
    @JvmField
    var removedRef: Removed? = null

    fun correctPrev() {}

    companion object {
        @JvmField
        val NEXT: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Any::class.java, "next")

        @JvmField
        val REMOVED_REF: AtomicReferenceFieldUpdater<LockFreeLinkedListNode, Removed?> =
            AtomicReferenceFieldUpdater.newUpdater(LockFreeLinkedListNode::class.java, Removed::class.java, "removedRef")
    }
}

class Removed(@JvmField val ref: LockFreeLinkedListNode)

class NodeList : LockFreeLinkedListNode()

interface InternalCompletionHandler

interface Incomplete {
    val isActive: Boolean

    val list: NodeList?
}

open class JobSupport {
    @Volatile
    @JvmField
    var state: Any? = JobStates.EMPTY_ACTIVE

    companion object {
        @JvmField
        val STATE: AtomicReferenceFieldUpdater<JobSupport, Any?> =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport::class.java, Any::class.java, "state")
    }
}

object JobStates {
    @JvmField
    val EMPTY_ACTIVE: Any = Any()
}

object DebugStrings {
    fun hexAddress(any: Any): String = Integer.toHexString(System.identityHashCode(any))
}
