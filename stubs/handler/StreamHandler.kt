// Stand-in for the UI framework's embedding: starts and stops one event stream.
package handler

import callback.EventSink

interface StreamHandler {
    fun onListen(arguments: Any?, events: EventSink)
    fun onCancel(arguments: Any?)
}
