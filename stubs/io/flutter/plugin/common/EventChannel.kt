/*
 * Stand-in for Flutter's EventChannel: sets the channel's stream handler on the messenger.
 */
package io.flutter.plugin.common

class EventChannel(private val messenger: BinaryMessenger, private val name: String) {
    interface EventSink {
        fun success(event: Any?)
    }

    interface StreamHandler {
        fun onListen(arguments: Any?, sink: EventSink)
        fun onCancel(arguments: Any?)
    }

    fun setStreamHandler(handler: StreamHandler?) {
        messenger.setStreamHandler(name, handler)
    }
}
