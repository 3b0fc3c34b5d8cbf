// Stand-ins for Flutter's method channels, without codecs: calls and answers pass as objects.
package io.flutter.plugin.common

interface BinaryMessenger {
    /**
     * Takes method call handlers, unlike Flutter, whose messenger takes handlers of encoded binary
     * messages.
     */
    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?)
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)

        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)

        fun notImplemented()
    }
}

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String) = (arguments as Map<*, *>?)?.get(key) as T?
}

interface MessageCodec<T>

object StandardMessageCodec : MessageCodec<Any?>
