/*
 * Gives a hex identity-hash label for any object, and one shared initial job state that is active
 * and has no node list.
 */
package jobs

/**
 * Debug names of objects, and the empty active state of a job.
 */
object DebugKt {
    fun hexAddress(o: Any): String = Integer.toHexString(System.identityHashCode(o))

    val emptyActive: Incomplete = object : Incomplete {
        override val list: NodeList? get() = null
        override val isActive: Boolean get() = true
    }
}
