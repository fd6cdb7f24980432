// Stand-in for the cloud_functions Flutter plugin: its lambda completes the task with the call's arguments.
package io.flutter.plugins.firebase.functions

import com.google.android.gms.tasks.TaskCompletionSource
import standin.complete

class FlutterFirebaseFunctionsPlugin {
    companion object {
        @JvmStatic fun a(plugin: FlutterFirebaseFunctionsPlugin?, arguments: Map<String, Any?>?, tcs: TaskCompletionSource<*>?) =
            complete(tcs, arguments)
    }
}
