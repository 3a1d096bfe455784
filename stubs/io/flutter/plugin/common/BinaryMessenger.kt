/*
 * Stand-in for Flutter's BinaryMessenger, without a codec: it keeps the handler that each channel
 * sets, by channel name, so that whoever stands in for Dart can call a method and get the reply,
 * and listen on an event channel.
 */
package io.flutter.plugin.common

class BinaryMessenger {
    private val methodHandlers = HashMap<String, MethodChannel.MethodCallHandler>()
    private val streamHandlers = HashMap<String, EventChannel.StreamHandler>()

    internal fun setMethodCallHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    internal fun setStreamHandler(channel: String, handler: EventChannel.StreamHandler?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Dart's side of a method call; a channel without a handler answers notImplemented. */
    fun invokeMethod(channel: String, method: String, arguments: Any?, result: MethodChannel.Result) {
        val handler = methodHandlers[channel] ?: return result.notImplemented()
        handler.onMethodCall(MethodCall(method, arguments), result)
    }

    /** Dart's side of listening on an event channel; false when no handler is set. */
    fun listen(channel: String, arguments: Any?, sink: EventChannel.EventSink): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    fun cancel(channel: String, arguments: Any?) {
        streamHandlers[channel]?.onCancel(arguments)
    }
}
