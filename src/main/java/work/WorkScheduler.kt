package work

import com.google.firebase.firestore.ListenerRegistration
import java.util.concurrent.Executor

/** Schedules work on [executor] until it is removed; TaskRunner tag 2 queues its removal there. */
class WorkScheduler(@JvmField val executor: Executor) : ListenerRegistration {
    /**
     * Volatile, so a removal made on one thread is seen by reads on any other thread.
     */
    @Volatile @JvmField var active = true

    override fun remove() {
        active = false
    }
}
