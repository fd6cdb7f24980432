// Stand-in for the firebase_auth Flutter plugin: its lambdas complete the task or pigeon result they
// are given from their other inputs.
package io.flutter.plugins.firebase.auth

import com.google.android.gms.tasks.TaskCompletionSource
import standin.complete

class FlutterFirebaseAuthPlugin {
    companion object {
        @JvmStatic fun M(plugin: FlutterFirebaseAuthPlugin?, tcs: TaskCompletionSource<*>?) = complete(tcs, plugin)
    }
}

class FlutterFirebaseAuthUser {
    companion object {
        @JvmStatic fun F(app: GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp?, result: GeneratedAndroidFirebaseAuth.Result<Any?>?, flag: Boolean?) {
            result?.success(flag)
        }
    }
}

class GeneratedAndroidFirebaseAuth {
    class AuthPigeonFirebaseApp(@JvmField val appName: String)

    fun interface Result<T> {
        fun success(result: T)
    }
}
