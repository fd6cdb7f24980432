// Stand-in for the cloud_firestore Flutter plugin: its lambdas complete the task or pigeon result
// they are given from their other inputs.
package io.flutter.plugins.firebase.firestore

import com.google.android.gms.tasks.TaskCompletionSource
import standin.complete

class FlutterFirebaseFirestorePlugin {
    companion object {
        @JvmStatic fun G(plugin: FlutterFirebaseFirestorePlugin?, tcs: TaskCompletionSource<*>?) = complete(tcs, plugin)

        @JvmStatic fun P(enabled: Boolean?, result: GeneratedAndroidFirebaseFirestore.Result<*>?) = succeed(result, enabled)

        @JvmStatic fun H(app: GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?, list: List<Any?>?, result: GeneratedAndroidFirebaseFirestore.Result<Any?>?) =
            succeed(result, list)

        @JvmStatic fun y(
            app: GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?,
            request: GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest?,
            result: GeneratedAndroidFirebaseFirestore.Result<Any?>?,
        ) = succeed(result, request)

        @JvmStatic fun L(app: GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?, name: String?, result: GeneratedAndroidFirebaseFirestore.Result<Any?>?) =
            succeed(result, name)

        @Suppress("UNCHECKED_CAST")
        private fun succeed(result: GeneratedAndroidFirebaseFirestore.Result<*>?, value: Any?) {
            (result as GeneratedAndroidFirebaseFirestore.Result<Any?>?)?.success(value)
        }
    }
}

class GeneratedAndroidFirebaseFirestore {
    class FirestorePigeonFirebaseApp(@JvmField val appName: String)

    enum class PersistenceCacheIndexManagerRequest { ENABLE_INDEX_AUTO_CREATION, DISABLE_INDEX_AUTO_CREATION, DELETE_ALL_INDEXES }

    /**
     * Pigeon's generated Result also declares error(Throwable); this stub declares only success,
     * so nothing here can report a failure.
     */
    fun interface Result<T> {
        fun success(result: T)
    }
}
