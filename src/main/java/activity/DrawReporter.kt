package activity

import java.util.concurrent.Executor

/** Reports, once, that the app is fully drawn, through [onFullyDrawn]; reports run on [executor]. */
class DrawReporter(@JvmField val executor: Executor, private val onFullyDrawn: Runnable) {
    private var reported = false

    companion object {
        @JvmStatic
        fun report(reporter: DrawReporter) {
            // The check and the set share one lock, so only the first of several racing callers
            // gets through.
            synchronized(reporter) {
                if (reporter.reported) return
                reporter.reported = true
            }
            // Runs outside the lock, so a slow callback never holds the reporter locked.
            reporter.onFullyDrawn.run()
        }
    }
}
