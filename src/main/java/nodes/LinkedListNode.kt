/*
 * Models a node of a circular doubly linked list whose two links both start at the node itself;
 * forward links and the shared removal marker change through the companion's atomic updaters,
 * while the back link is a plain volatile write.
 */
package nodes

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A node of a doubly linked list whose forward links are swapped atomically. A node is removed
 * once its next link holds a [RemovedNode] that wraps its successor.
 */
open class LinkedListNode {
    @Volatile @JvmField var _next: Any = this
    @Volatile @JvmField var _prev: LinkedListNode = this
    // The RemovedNode that wraps this node, made once and shared by whoever marks its predecessor.
    @Volatile @JvmField var _removedRef: RemovedNode? = null

    fun nextNode(): Any = _next

    // Points the back link past the predecessors that are marked removed.
    fun repairPrev() {
        var prev = _prev
        // The walk stops at a node whose back link points to itself, so a lone node ends it; with
        // A, then B marked removed, then this node, _prev becomes A.
        while (prev._next is RemovedNode && prev._prev !== prev) prev = prev._prev
        _prev = prev
    }

    companion object {
        @JvmField val nextUpdater: AtomicReferenceFieldUpdater<LinkedListNode, Any> =
            AtomicReferenceFieldUpdater.newUpdater(LinkedListNode::class.java, Any::class.java, "_next")
        @JvmField val removedRefUpdater: AtomicReferenceFieldUpdater<LinkedListNode, RemovedNode> =
            AtomicReferenceFieldUpdater.newUpdater(LinkedListNode::class.java, RemovedNode::class.java, "_removedRef")
    }
}
