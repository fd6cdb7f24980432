package core

import state.OperationState

/** An operation waiting for its scheduled step (TaskRunner tag 3). */
class PendingOperation(@JvmField val controller: Controller?) {
    /** The scheduled step; cleared once it has run. */
    @JvmField var scheduled: Runnable? = null

    /** Drives the operation; [value] is its [OperationState]. The library's caller hands one in. */
    interface Controller {
        /**
         * Typed Any here; callers are expected to hand in an OperationState.
         */
        val value: Any?

        fun proceed()
    }
}
