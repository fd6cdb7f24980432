// Stand-in for FirebaseInstallations: its lambda `d` counts its runs on the instance.
package com.google.firebase.installations

class FirebaseInstallations {
    @JvmField var runs = 0

    companion object {
        @JvmStatic fun d(installations: FirebaseInstallations) {
            installations.runs++
        }
    }
}
