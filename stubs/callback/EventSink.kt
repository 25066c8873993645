// Stand-in for the UI framework's embedding: the engine's end of an event stream.
package callback

interface EventSink {
    fun success(event: Any?)
}
