// Stand-in for the Flutter embedding's method channels (no registry serves the engine). No Dart runs:
// a caller plays the Dart side with BinaryMessenger.callFromDart and reads what the platform invoked
// in BinaryMessenger.invoked.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as Map<String, Any?>?)?.get(key) as T?
}

class BinaryMessenger {
    internal val handlers = HashMap<String, MethodChannel.MethodCallHandler?>()

    /** Each call the platform made on a channel of this engine: channel, method, arguments. */
    val invoked = ArrayList<Triple<String, String, Any?>>()

    /** Hands a call to the channel's handler as Dart would; returns its reply, null when none. */
    fun callFromDart(channel: String, method: String, arguments: Any? = null): Any? {
        var reply: Any? = null
        handlers[channel]!!.onMethodCall(MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }
        })
        return reply
    }
}

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface Result {
        fun success(result: Any?)
    }

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.handlers[name] = handler
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.invoked.add(Triple(name, method, arguments))
    }
}
