/*
 * Keeps a job's state in one volatile field that starts at the shared empty active state; the
 * companion's updater lets callers compare-and-set that field atomically.
 */
package jobs

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater

/**
 * A job whose state is swapped atomically: empty, one node, or a node list.
 */
open class JobSupport {
    @Volatile @JvmField var _state: Any = DebugKt.emptyActive

    fun currentState(): Any = _state

    companion object {
        @JvmField val state: AtomicReferenceFieldUpdater<JobSupport, Any> =
            AtomicReferenceFieldUpdater.newUpdater(JobSupport::class.java, Any::class.java, "_state")
    }
}
