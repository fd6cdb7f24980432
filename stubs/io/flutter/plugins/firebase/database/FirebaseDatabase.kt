// Stand-in for the firebase_database Flutter plugin: its lambdas complete the task, or keep the
// transaction result, on what they are given.
package io.flutter.plugins.firebase.database

import com.google.android.gms.tasks.TaskCompletionSource
import standin.complete

class FirebaseDatabasePlugin {
    companion object {
        @JvmStatic fun c(plugin: FirebaseDatabasePlugin?, tcs: TaskCompletionSource<*>?) = complete(tcs, plugin)
    }
}

class TransactionExecutor {
    @JvmField var result: Map<*, *>? = null

    companion object {
        @JvmStatic fun a(executor: TransactionExecutor?, result: Map<*, *>?) {
            executor?.result = result
        }
    }
}
