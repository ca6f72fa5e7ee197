// Stand-in for Flutter's method channel (no registry here serves Flutter's engine). The
// BinaryMessenger also plays the Dart side: dartCall sends a call to the handler set on a channel,
// and what native code invokes on Dart is kept in invokedOnDart.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}

class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()
    val invokedOnDart = mutableListOf<MethodCall>()

    fun setMessageHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        handlers[channel] = handler
    }

    fun dartCall(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) = messenger.setMessageHandler(name, handler)

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invokedOnDart += MethodCall(method, arguments)
    }
}
