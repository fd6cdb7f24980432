// Stand-in for androidx.lifecycle's ProcessLifecycleOwner (lifecycle-process, an .aar): the counters
// and flags TaskRunner tag 7 reads and sets, and a registry that keeps the events it is given.
package androidx.lifecycle

class ProcessLifecycleOwner {
    @JvmField var resumedCounter = 0
    @JvmField var startedCounter = 0
    @JvmField var pauseSent = true
    @JvmField var stopSent = true
    @JvmField val registry = Registry()

    class Registry {
        @JvmField val events = ArrayList<Lifecycle.Event>()

        // Only keeps the event, unlike LifecycleRegistry, which moves its state and notifies
        // observers.
        fun handleLifecycleEvent(event: Lifecycle.Event) {
            events.add(event)
        }
    }
}
