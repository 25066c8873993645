// Stand-in for the UI framework's embedding: the host activity. It keeps the channel handlers and
// streams that the activity registers and hands them calls as the engine would.
package base

import app.channel.MethodCall
import android.app.Activity
import callback.ResultCallback
import handler.CallHandler
import handler.StreamHandler

open class BaseActivity : Activity() {
    val channels = HashMap<String, CallHandler>()
    val streams = HashMap<String, StreamHandler>()

    fun registerChannel(name: String, handler: CallHandler) {
        channels[name] = handler
    }

    fun registerStream(name: String, handler: StreamHandler) {
        streams[name] = handler
    }

    // Sends one call as the engine would; an unknown channel answers notImplemented.
    fun send(channel: String, method: String, payload: Any?, result: ResultCallback) {
        val handler = channels[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, payload), result)
    }
}
