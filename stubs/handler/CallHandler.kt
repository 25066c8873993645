// Stand-in for the UI framework's embedding: answers the calls of one channel.
package handler

import app.channel.MethodCall
import callback.ResultCallback

interface CallHandler {
    fun onMethodCall(call: MethodCall, result: ResultCallback)
}
