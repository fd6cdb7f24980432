package replayview

import android.view.ViewTreeObserver

/** The listeners session replay added to a view's tree observer. */
class ViewObservers(
    @JvmField val drawListener: ViewTreeObserver.OnDrawListener,
    @JvmField val layoutListener: ViewTreeObserver.OnGlobalLayoutListener?,
)
