// Stand-in for the firebase_crashlytics Flutter plugin: its lambda completes the task from the app it is given.
package io.flutter.plugins.firebase.crashlytics

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import standin.complete

class FlutterFirebaseCrashlyticsPlugin {
    companion object {
        @JvmStatic fun e(plugin: FlutterFirebaseCrashlyticsPlugin?, tcs: TaskCompletionSource<*>?, app: FirebaseApp?) =
            complete(tcs, app?.options?.projectId)
    }
}
