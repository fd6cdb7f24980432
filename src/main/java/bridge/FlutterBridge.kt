package bridge

import io.flutter.plugin.common.MethodChannel

/** The SDK's method channel to Dart (TaskRunner tag 20). */
class FlutterBridge(@JvmField val channel: MethodChannel)
