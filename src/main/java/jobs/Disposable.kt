/*
 * Lets an installed handle take itself out of its job through one call.
 */
package jobs

/**
 * A handle that can be taken out of the job it was installed in.
 */
interface Disposable {
    fun removeFromList()
}
