// Stand-in for Firebase App Check's SafetyNet provider: its lambda `c` completes the task with the checked context's package.
package com.google.firebase.appcheck.safetynet.internal

import android.content.Context
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.TaskCompletionSource
import standin.complete

class SafetyNetAppCheckProvider {
    companion object {
        @JvmStatic fun c(availability: GoogleApiAvailability?, context: Context?, tcs: TaskCompletionSource<*>?) =
            complete(tcs, if (availability == null) null else context?.packageName)
    }
}
