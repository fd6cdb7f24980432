// Stand-in for the firebase_messaging Flutter plugin: its lambda completes the task with the call's arguments.
package io.flutter.plugins.firebase.messaging

import com.google.android.gms.tasks.TaskCompletionSource
import standin.complete

class FlutterFirebaseMessagingPlugin {
    companion object {
        @JvmStatic fun p(plugin: FlutterFirebaseMessagingPlugin?, arguments: Map<String, Any?>?, tcs: TaskCompletionSource<*>?) =
            complete(tcs, arguments)
    }
}
