// Stand-in for Firestore's AsyncQueue: `b` runs a runnable, keeps its failure and releases the
// semaphore; `c` runs a callable on the executor and completes the task with its outcome.
package com.google.firebase.firestore.util

import com.google.android.gms.tasks.TaskCompletionSource
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import standin.complete

class AsyncQueue {
    companion object {
        @JvmStatic fun b(runnable: Runnable?, failure: Array<Throwable?>?, done: Semaphore?) {
            try {
                runnable?.run()
            } catch (e: Throwable) {
                failure?.set(0, e)
            } finally {
                done?.release()
            }
        }

        @JvmStatic fun c(callable: Callable<Any?>?, executor: Executor?, tcs: TaskCompletionSource<*>?) {
            executor?.execute {
                try {
                    complete(tcs, callable?.call())
                } catch (e: Exception) {
                    tcs?.trySetException(e)
                }
            }
        }
    }
}
