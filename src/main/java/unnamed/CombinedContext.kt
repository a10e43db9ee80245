/*
 * Holds a coroutine context as an immutable chain: each node keeps one element plus the older
 * context in left, and the innermost left is a single element. Lookups walk the chain from the
 * newest element; fold visits the oldest element first; minusKey rebuilds only the nodes that lie
 * above the removed element.
 */
package unnamed

import java.io.Serializable
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

public class CombinedContext(
    public val element: CoroutineContext.Element,
    public val left: CoroutineContext
) : CoroutineContext, Serializable {


    public override fun <E : CoroutineContext.Element> get(key: CoroutineContext.Key<E>): E? {
        // The chain is walked with a loop instead of recursion, so long chains do not deepen the
        // stack.
        var cur = this
        while (true) {
            cur.element[key]?.let { return it }
            val next = cur.left
            if (next is CombinedContext) {
                cur = next
            } else {
                return next[key]
            }
        }
    }

    public override fun <R> fold(initial: R, operation: (R, CoroutineContext.Element) -> R): R =
        operation(left.fold(initial, operation), element)

    public override fun minusKey(key: CoroutineContext.Key<*>): CoroutineContext {
        // If the head holds the key, removing it leaves exactly left.
        element[key]?.let { return left }
        val newLeft = left.minusKey(key)
        return when {
            // If nothing was removed, this same instance is returned, so callers can detect "no
            // change" by identity.
            newLeft === left -> this
            // If only one element remains, it is returned bare instead of wrapped in a node.
            newLeft === EmptyCoroutineContext -> element
            else -> CombinedContext(element, newLeft)
        }
    }

    public override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CombinedContext) return false
        // Equal when both chains hold the same number of elements and every element here is found there
        var otherSize = 2
        var otherNode: CombinedContext = other
        while (true) {
            otherNode = otherNode.left as? CombinedContext ?: break
            otherSize++
        }
        var thisSize = 2
        var thisNode: CombinedContext = this
        while (true) {
            thisNode = thisNode.left as? CombinedContext ?: break
            thisSize++
        }
        if (otherSize != thisSize) return false
        var cur: CombinedContext = this
        while (true) {
            val curElement = cur.element
            if (other[curElement.key] != curElement) return false
            val next = cur.left
            if (next !is CombinedContext) {
                val last = next as CoroutineContext.Element
                return other[last.key] == last
            }
            cur = next
        }
    }

    /**
     * A sum of element hashes does not depend on order, which matches an equals that ignores
     * order.
     */
    public override fun hashCode(): Int = left.hashCode() + element.hashCode()

    public override fun toString(): String =
        "[" + fold("") { acc, item ->
            if (acc.isEmpty()) item.toString() else "$acc, $item"
        } + "]"
}
