package replay

import app.dispatch.DispatchTask
import config.SdkConfig
import java.util.concurrent.Executor

/** Session replay's link to the event queue: it flushes buffered events into the queue on [executor]. */
class ReplayIntegration(@JvmField val config: SdkConfig, private val executor: Executor) {
    @JvmField val lock = Any()
    @JvmField var isFlushing = false
    @Volatile @JvmField var isEnabled = true

    /** Marks a flush as running, and moves the buffer into [queue] on the executor (DispatchTask tag 22). */
    fun flush(queue: ReplayEventQueue) {
        // Set before the task is queued, so the flag already reads true while the task waits.
        synchronized(lock) { isFlushing = true }
        executor.execute {
            try {
                DispatchTask(22, queue, this).run()
            } finally {
                // Cleared in finally, so a flush that fails still ends the flushing state.
                synchronized(lock) { isFlushing = false }
            }
        }
    }
}
