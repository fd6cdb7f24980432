package viewutil

import android.view.View

/**
 * A dead observer throws when a listener is added or removed, so check this first.
 */
object ViewChecks {
    /** Whether [view]'s tree observer is still alive, so listeners can be added to or removed from it. */
    @JvmStatic
    fun canObserve(view: View) = view.viewTreeObserver.isAlive
}
