package activity

import android.app.Activity
import android.window.OnBackInvokedDispatcher

/** An activity that hands its platform back dispatcher to a [BackDispatcher]. */
open class BackInvokerActivity : Activity() {
    fun addObserverForBackInvoker(dispatcher: BackDispatcher) {
        dispatcher.invoker = onBackInvokedDispatcher
    }
}

/** Routes back presses; [invoker] is the platform dispatcher its activity handed it. */
class BackDispatcher {
    /**
     * Null until an activity calls addObserverForBackInvoker on this dispatcher.
     */
    @JvmField var invoker: OnBackInvokedDispatcher? = null
}
