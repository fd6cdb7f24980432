package replay

import android.view.View
import android.view.Window
import config.Logger
import java.lang.ref.WeakReference
import java.util.concurrent.CopyOnWriteArrayList

/** Records snapshots of the app's views while it runs. */
class SessionReplay(@JvmField val options: Options) {
    class Options(@JvmField val logger: Logger) {
        /**
         * Volatile, so a change made on one thread is seen by the recording threads.
         */
        @Volatile @JvmField var enabled = true
    }

    @Volatile @JvmField var isRunning = false

    /** The snapshots of this recording, each the view's class and size. */
    @JvmField val snapshots: MutableList<String> = CopyOnWriteArrayList()

    /** Starts recording; unless [resume], the snapshots of an earlier recording are dropped. */
    fun start(resume: Boolean) {
        // A resumed recording appends to the earlier snapshots.
        if (!resume) snapshots.clear()
        isRunning = true
    }

    fun stop() {
        isRunning = false
    }

    companion object {
        /** Records a snapshot of the referenced view; throws when the view is gone. */
        @JvmStatic
        fun generateSnapshot(replay: SessionReplay, viewRef: WeakReference<View>, windowRef: WeakReference<Window>) {
            // The weak reference lets the view be collected; a collected view throws instead of
            // being recorded.
            val view = viewRef.get() ?: throw IllegalStateException("The view is gone")
            // A 1080 by 1920 FrameLayout, for example, is stored as "FrameLayout 1080x1920".
            replay.snapshots.add("${view.javaClass.simpleName} ${view.width}x${view.height}")
        }
    }
}
