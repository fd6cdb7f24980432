package printing

import android.print.PrintJob

/** Follows a print job until it ends, and tells [listener] how it ended (TaskRunner tag 1). */
class PrintJobTracker(@JvmField val listener: Listener) {
    /**
     * Volatile: set by PrintRunnable, read by the polling worker thread.
     */
    @Volatile @JvmField var printJob: PrintJob? = null

    /** The thread polling the print job; null once it is done. */
    @Volatile @JvmField var worker: Thread? = null

    fun interface Listener {
        fun onPrintResult(tracker: PrintJobTracker, successfulPrint: Boolean, errorMessage: String?)
    }
}
