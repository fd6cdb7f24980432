// Stand-in for FirebaseMessaging: getInstance().token is a gms Task completed with the token the
// instance holds, or failed while it holds none.
package com.google.firebase.messaging

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.io.IOException

class FirebaseMessaging {
    @Volatile @JvmField var currentToken: String? = null

    /**
     * Fails while no token is held, unlike Firebase, which fetches one.
     */
    val token: Task<String>
        get() = currentToken?.let { Tasks.forResult(it) } ?: Tasks.forException(IOException("No push token"))

    companion object {
        private val instance = FirebaseMessaging()

        @JvmStatic fun getInstance() = instance
    }
}
