// Stand-in for the firebase_core Flutter plugin: its lambdas complete the task they are given from their other inputs.
package io.flutter.plugins.firebase.core

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import standin.complete

class FlutterFirebaseCorePlugin {
    companion object {
        @JvmStatic fun m(tcs: TaskCompletionSource<*>?, name: String?) = complete(tcs, name)

        @JvmStatic fun n(plugin: FlutterFirebaseCorePlugin?, app: FirebaseApp?, tcs: TaskCompletionSource<*>?) =
            complete(tcs, app?.options?.projectId)
    }
}
