// Stand-in for Firebase App Check's DefaultFirebaseAppCheck and DefaultTokenRefresher: `a` keeps the
// token on the app check, `g` completes a task with the kept token, and the refresher counts its runs.
package com.google.firebase.appcheck.internal

import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.AppCheckToken
import standin.complete

class DefaultFirebaseAppCheck {
    @JvmField var token: AppCheckToken? = null

    companion object {
        @JvmStatic fun a(appCheck: DefaultFirebaseAppCheck?, token: AppCheckToken?) {
            appCheck?.token = token
        }

        @JvmStatic fun g(appCheck: DefaultFirebaseAppCheck?, tcs: TaskCompletionSource<*>?) = complete(tcs, appCheck?.token)
    }
}

class DefaultTokenRefresher {
    @JvmField var runs = 0

    companion object {
        @JvmStatic fun b(refresher: DefaultTokenRefresher) {
            refresher.runs++
        }
    }
}
