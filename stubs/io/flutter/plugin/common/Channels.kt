// Stand-in for the Flutter engine's platform channels: a method call goes straight to the receiving
// side the channel was built with (the Dart side's place); results and event sinks are the caller's.
package io.flutter.plugin.common

class MethodChannel(private val receiver: (method: String, arguments: Any?) -> Unit) {
    /**
     * Runs the receiver at once on the caller's thread, unlike Flutter's asynchronous send.
     */
    fun invokeMethod(method: String, arguments: Any?) = receiver(method, arguments)

    fun interface Result {
        fun success(result: Any?)
    }
}

class EventChannel {
    fun interface EventSink {
        fun success(event: Any?)
    }
}
