// Stand-in for the UI framework's embedding: one call that the engine sends over a channel.
package app.channel

class MethodCall(val method: String, val payload: Any?)
