package app.dispatch

import io.flutter.plugin.common.MethodChannel

/** A method call's reply still to be sent to [result] (DispatchTask tag 0). */
class PendingReply(@JvmField val result: MethodChannel.Result)
