// Stand-in for Firestore's ActivityScope, FirestoreClient, TransactionRunner and AsyncEventListener:
// each lambda changes state on, or completes a task from, the objects it is given.
package com.google.firebase.firestore.core

import android.app.Activity
import androidx.fragment.app.M_2
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.bundle.BundleReader
import standin.complete

class ActivityScope {
    companion object {
        @JvmStatic fun a(activity: M_2?, action: Runnable?) {
            activity?.stopActions?.add(action)
        }

        @JvmStatic fun b(activity: Activity?, action: Runnable?) {
            activity?.runOnUiThread(action)
        }
    }
}

class FirestoreClient {
    @JvmField var user: User? = null
    @JvmField val received = ArrayList<Any?>()

    companion object {
        @JvmStatic fun u(client: FirestoreClient?, user: User?) {
            client?.user = user
        }

        @JvmStatic fun q(values: List<*>?, client: FirestoreClient?) {
            client?.received?.add(values)
        }

        @JvmStatic fun s(client: FirestoreClient?, tcs: TaskCompletionSource<*>?) = complete(tcs, client?.user)

        @JvmStatic fun c(client: FirestoreClient?, reader: BundleReader?, task: LoadBundleTask?) {
            task?.reader = reader
        }

        @JvmStatic fun e(client: FirestoreClient?, values: List<Any?>?, tcs: TaskCompletionSource<*>?) = complete(tcs, values)

        @JvmStatic fun i(client: FirestoreClient?, name: String?, tcs: TaskCompletionSource<*>?) = complete(tcs, name)
    }
}

class TransactionRunner {
    @JvmField var runs = 0

    companion object {
        @JvmStatic fun b(runner: TransactionRunner) {
            runner.runs++
        }
    }
}

class AsyncEventListener<T> {
    @JvmField val events = ArrayList<Any?>()

    companion object {
        // Firestore's AsyncEventListener passes both value and error to its wrapped listener
        // unless muted; this stub has no mute and keeps only the error when one is given, else the
        // value.
        @JvmStatic fun a(listener: AsyncEventListener<Any?>?, value: Any?, error: FirebaseFirestoreException?) {
            listener?.events?.add(error ?: value)
        }
    }
}
