// Stand-in for the UI framework's embedding: the answer to one channel call.
package callback

interface ResultCallback {
    fun success(result: Any?)
    fun error(code: String, message: String?, details: Any?)
    fun notImplemented()
}
