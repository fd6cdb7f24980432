package app.dispatch

import connectivity.Connectivity
import io.flutter.plugin.common.EventChannel

/** Sends the device's network types to [events] (TaskRunner tag 0). */
class ConnectivityReceiver(@JvmField val connectivity: Connectivity, @JvmField val events: EventChannel.EventSink)
