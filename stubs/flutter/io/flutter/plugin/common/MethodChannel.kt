// Stands in for the Flutter engine, which no registry serves: the channel members that the app calls.
package io.flutter.plugin.common

/** The engine's messenger: it keeps the handler that each channel name registers. */
class BinaryMessenger {
    internal val handlers = mutableMapOf<String, MethodChannel.MethodCallHandler>()
}

class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** Reads [key] from a map of arguments; null when it is absent. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<*, *>?)?.get(key) as T?
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun error(errorCode: String, errorMessage: String?, errorDetails: Any?)
        fun notImplemented()
    }

    /** Registers [handler] under this channel's name; null removes it. */
    fun setMethodCallHandler(handler: MethodCallHandler?) {
        if (handler == null) messenger.handlers.remove(name) else messenger.handlers[name] = handler
    }

    /** The Dart side's way in: with no handler registered the call answers as a missing plugin does. */
    fun invokeMethod(method: String, arguments: Any?, callback: Result) {
        // Calls the handler at once, on this side, with unencoded arguments; Flutter's
        // invokeMethod sends the call through the codec to Dart and answers asynchronously.
        messenger.handlers[name]?.onMethodCall(MethodCall(method, arguments), callback) ?: callback.notImplemented()
    }
}
