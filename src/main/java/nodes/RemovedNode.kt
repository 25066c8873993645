package nodes

/**
 * Stands in a removed node's next link and keeps the successor that it had.
 */
class RemovedNode(@JvmField val ref: LinkedListNode)
