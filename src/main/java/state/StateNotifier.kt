package state

import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicBoolean

/** Keeps the latest state, and tells its listeners of a change (DispatchTask tag 25). */
class StateNotifier {
    @JvmField val pendingChange = AtomicBoolean()
    @JvmField val listeners = CopyOnWriteArrayList<(Any) -> Unit>()
    @Volatile var state: Any? = null
        private set

    fun update(newState: Any) {
        // Only stores the state; listeners hear nothing until notifyChanged is called.
        state = newState
    }

    /**
     * Iterates over a snapshot, so listeners added during a call miss that call.
     */
    fun notifyChanged(newState: Any) = listeners.forEach { it(newState) }
}
