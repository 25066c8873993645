/*
 * Describes an unfinished job state by its active flag and an optional node list.
 */
package jobs

/**
 * A job state that is not yet complete; [list] holds its nodes when it has several.
 */
interface Incomplete {
    val list: NodeList?
    val isActive: Boolean
}
