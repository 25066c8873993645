/*
 * Base for a node that is either a job's whole state or one entry in the job's node list, and that
 * can take itself out of either. A lone node acts as an incomplete, always active state with no
 * list of its own. It can also be disposed and invoked with a Throwable cause. removeFromList
 * rereads the job's state in a loop and changes it only by compare-and-set on the job state or on
 * list links, so it can run while other threads change the same state.
 */
package jobs

import nodes.LinkedListNode
import nodes.RemovedNode

internal abstract class JobNode : LinkedListNode(), Disposable, Incomplete, (Throwable?) -> Unit {
    /**
     * Must be assigned before toString or removeFromList runs, since both read it.
     */
    lateinit var job: JobSupport

    // incomplete
    final override val list: NodeList? get() = null
    final override val isActive: Boolean get() = true

    abstract fun onCancelled(cause: Throwable?)

    final override fun toString(): String =
        "${this::class.java.simpleName}@${DebugKt.hexAddress(this)}[job@${DebugKt.hexAddress(job)}]"

    // If the job's state is this node alone, reset it to the empty active state;
    // if the state holds a node list, unlink this node from that list.
    final override fun removeFromList() {
        val currentJob = job
        while (true) {
            val state = currentJob.currentState()

            if (state !is JobNode) {
                if (state is Incomplete && state.list != null) {
                    while (true) {
                        val next = nextNode()
                        if (next is RemovedNode) return
                        if (next === this) return
                        next as LinkedListNode
                        // Mark the successor as removed, then let it repair its back link.
                        val removedRefUpdater = LinkedListNode.removedRefUpdater
                        var removed = removedRefUpdater.get(next) as RemovedNode?
                        if (removed == null) {
                            removed = RemovedNode(next)
                            removedRefUpdater.lazySet(next, removed)
                        }
                        do {
                            // The swap succeeds only while next is still this node's successor; if
                            // another thread changed the link, the inner loop ends and the loop
                            // above reads the new successor.
                            if (LinkedListNode.nextUpdater.compareAndSet(this, next, removed)) {
                                next.repairPrev()
                                return
                            }
                        } while (LinkedListNode.nextUpdater.get(this) === next)
                    }
                }
                return
            }
            // When the state is a different single node, this node is not attached to the job and
            // there is nothing to remove.
            if (state !== this) return
            val emptyState = DebugKt.emptyActive
            // Swaps this node for the empty active state and retries only while the state still
            // holds this node, since any other value means another thread already replaced it.
            do {
                if (JobSupport.state.compareAndSet(currentJob, state, emptyState)) return
            } while (JobSupport.state.get(currentJob) === state)
        }
    }
}
