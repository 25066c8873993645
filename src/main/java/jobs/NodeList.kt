package jobs

import nodes.LinkedListNode

/**
 * The head of the list of a job's nodes.
 */
class NodeList : LinkedListNode()
