// Stand-in for Crashlytics' UserMetadata: its lambda `b` keeps the entries it is given on the metadata.
package com.google.firebase.crashlytics.internal.metadata

class UserMetadata {
    @JvmField var entries: List<*>? = null

    companion object {
        @JvmStatic fun b(metadata: UserMetadata?, entries: List<*>?) {
            metadata?.entries = entries
        }
    }
}
