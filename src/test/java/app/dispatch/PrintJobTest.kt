/*
 * Checks how PrintJobTracker reports print outcomes to its callback as an (ok, message) pair. Tag
 * 23 of DispatchTask starts a print from a PrintRunnable and counts down the latch. After that the
 * tracker's worker thread polls the job until it ends and then clears its worker field. Tag 1
 * polls one job's state into a pending flag, and tag 2 reports an exception against the current
 * job. job builds a PrintJob in any state through reflection, because PrintJob's constructor is
 * not public.
 */
package app.dispatch

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.IPrintManager
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import java.util.concurrent.CountDownLatch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import printing.PrintJobTracker
import printing.PrintRunnable

@RunWith(RobolectricTestRunner::class)
class PrintJobTest {
    /**
     * Each report is appended in order. removeLast reads the newest one.
     */
    private val results = mutableListOf<Pair<Boolean, String?>>()
    private val tracker = PrintJobTracker { _, ok, message -> results.add(ok to message) }

    private fun job(state: Int): PrintJob {
        val constructor = PrintJob::class.java.getDeclaredConstructor(PrintJobInfo::class.java, PrintManager::class.java)
        constructor.isAccessible = true
        // A print service that knows no jobs, so a job keeps the state it was given.
        val manager = PrintManager(RuntimeEnvironment.getApplication(), IPrintManager.Default(), 0, 0)
        return constructor.newInstance(PrintJobInfo().apply { setState(state) }, manager)
    }

    @Test
    fun printStartedOnTheMainThreadIsPolledUntilItEnds() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val adapter = object : PrintDocumentAdapter() {
            override fun onLayout(old: PrintAttributes?, new: PrintAttributes?, signal: CancellationSignal?, callback: LayoutResultCallback?, extras: Bundle?) {}

            override fun onWrite(pages: Array<out PageRange>?, file: ParcelFileDescriptor?, signal: CancellationSignal?, callback: WriteResultCallback?) {}
        }
        val latch = CountDownLatch(1)
        // No print service runs here, so the job is missing, which the worker's poll reports as failed.
        DispatchTask(23, PrintRunnable(activity, "doc", adapter, tracker), latch).run()
        assertEquals(0, latch.count)
        val worker = tracker.worker!!
        // The worker posts to the main looper, and a Robolectric test must idle that looper
        // itself. The loop alternates idling with a 20 ms join until the worker thread exits.
        while (worker.isAlive) {
            shadowOf(Looper.getMainLooper()).idle()
            worker.join(20)
        }
        assertEquals(false to "Unable to print", results[0])
        assertNull(tracker.worker)
    }

    @Test
    fun printStatesDecideTheReport() {
        // Each final state must clear the pending flag and produce exactly one report. Only the
        // third state carries the "Unable to print" message.
        for ((state, report) in listOf(5 to (true to null), 7 to (false to null), 6 to (false to "Unable to print"))) {
            tracker.printJob = job(state)
            val pending = booleanArrayOf(true)
            DispatchTask(1, tracker, pending).run()
            assertFalse(pending[0])
            assertEquals(report, results.removeLast())
        }
        // A started job is not final, so pending stays true and nothing is reported.
        tracker.printJob = job(PrintJobInfo.STATE_STARTED)
        val pending = booleanArrayOf(true)
        DispatchTask(1, tracker, pending).run()
        assertTrue(pending[0] && results.isEmpty())
        // While the job is still started, tag 2 reports failure with the exception's message. Once
        // the job has completed, tag 2 reports success and still passes the message along.
        DispatchTask(2, tracker, Exception("Timeout")).run()
        tracker.printJob = job(PrintJobInfo.STATE_COMPLETED)
        DispatchTask(2, tracker, Exception("Late")).run()
        assertEquals(listOf(false to "Timeout", true to "Late"), results)
    }
}
