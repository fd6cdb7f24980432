// Stand-in for Crashlytics' CrashlyticsCore: its lambda `i` records the throwable it is given on the core.
package com.google.firebase.crashlytics.internal.common

class CrashlyticsCore {
    @JvmField val recorded = ArrayList<Throwable?>()

    companion object {
        @JvmStatic fun i(core: CrashlyticsCore?, throwable: Throwable?, keys: Map<String, Any?>?) {
            core?.recorded?.add(throwable)
        }
    }
}
