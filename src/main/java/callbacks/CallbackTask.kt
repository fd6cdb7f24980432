package callbacks

/** Runs [callback] (TaskRunner tag 18). */
class CallbackTask(@JvmField val callback: () -> Unit)
