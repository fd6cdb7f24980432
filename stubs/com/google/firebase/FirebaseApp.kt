// Stand-in for Firebase's FirebaseApp: getInstance() throws IllegalStateException until an app was initialized, as the real one does.
package com.google.firebase

class FirebaseOptions(@JvmField val projectId: String?)

class FirebaseApp(@JvmField val options: FirebaseOptions) {
    companion object {
        @Volatile private var instance: FirebaseApp? = null

        @JvmStatic fun getInstance(): FirebaseApp =
            instance ?: throw IllegalStateException("Default FirebaseApp is not initialized in this process.")

        /**
         * Replaces any earlier default app, unlike Firebase, which throws.
         */
        @JvmStatic fun initializeApp(options: FirebaseOptions): FirebaseApp = FirebaseApp(options).also { instance = it }
    }
}
