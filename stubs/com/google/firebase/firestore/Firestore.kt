// Stand-in for Firestore's ListenerRegistration, FirebaseFirestoreException and LoadBundleTask.
package com.google.firebase.firestore

import com.google.firebase.firestore.bundle.BundleReader

fun interface ListenerRegistration {
    fun remove()
}

/**
 * Carries no error Code, unlike Firestore's.
 */
class FirebaseFirestoreException(message: String) : Exception(message)

class LoadBundleTask {
    @JvmField var reader: BundleReader? = null
}
