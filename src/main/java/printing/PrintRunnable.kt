package printing

import android.app.Activity
import android.content.Context
import android.print.PrintDocumentAdapter
import android.print.PrintManager
import app.dispatch.TaskRunner

/** Starts printing [adapter]'s document from [activity], and hands the job to [tracker]'s polling worker. */
class PrintRunnable(
    private val activity: Activity,
    private val jobName: String,
    private val adapter: PrintDocumentAdapter,
    private val tracker: PrintJobTracker,
) : Runnable {
    override fun run() {
        // PrintManager.print needs an activity context, so it is taken from the activity.
        val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
        // Stored before the worker starts, so the worker always sees the job.
        tracker.printJob = printManager.print(jobName, adapter, null)
        tracker.worker = Thread(TaskRunner(tracker, 1)).also { it.start() }
    }
}
