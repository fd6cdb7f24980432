/*
 * Checks the replay pipeline. Tag 24 of DispatchTask buffers an event in ReplayEventQueue when the
 * integration is active. It writes the event to a file in the buffer, logs the new depth and hands
 * a flush to the integration, and the flush moves buffered files into the queue. Without an active
 * integration, events wait in pendingEvents. Tag 17 of TaskRunner clears a ReplayQueue's buffer.
 * SessionReplay is driven through DispatchRunnable: tag 21 applies remote settings for a screen,
 * tag 22 snapshots a view and tag 23 detaches view observers.
 */
package replay

import android.app.Activity
import android.view.View
import android.view.ViewTreeObserver
import app.dispatch.DispatchTask
import app.dispatch.TaskRunner
import app.dispatch2.DispatchRunnable
import com.posthog.PostHogEvent
import config.SdkConfig
import core.RemoteSettings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import replayview.ViewObservers
import storage.ReplayQueue

@RunWith(RobolectricTestRunner::class)
class ReplayTest {
    @get:Rule val folder = TemporaryFolder()
    private val lines = mutableListOf<String>()
    private val config by lazy { SdkConfig("key", folder.root.path, { lines.add(it) }) }
    /**
     * The integration's flush runnables are collected here instead of running, so each test
     * decides when a flush happens.
     */
    private val flushes = mutableListOf<Runnable>()

    private fun queue(active: Boolean) = ReplayEventQueue(config, folder.root).apply {
        // The holder is active only when asked, and the integration schedules flushes into
        // flushes.
        integrationHolder = IntegrationHolder(ReplayIntegration(config, flushes::add)).also { it.active = active }
    }

    @Test
    fun bufferedEventIsWrittenThenFlushedIntoTheQueue() {
        val queue = queue(true)
        // The event is written as a single .event file, and a flush is scheduled, which marks the
        // integration as flushing.
        DispatchTask(24, queue, PostHogEvent("screen", "user")).run()
        val name = queue.fileBuffer.fileNames.single()
        assertTrue(name.endsWith(".event"))
        assertEquals("Buffered replay event 'screen'. Buffer depth: 1", lines.single())
        assertTrue(queue.integrationHolder!!.value.isFlushing)
        // Running the flush moves the file out of the buffer and clears the flushing mark.
        flushes.single().run()
        assertEquals(0, queue.fileBuffer.depth())
        // The moved file is read back by name from the root folder and parsed with the
        // serializer's parser and the replay event type.
        val event = File(folder.root, name).reader().use { config.serializer().parser.read(it, ReplayEventTypeToken().type) }
        assertEquals("screen", (event as PostHogEvent).event)
        assertFalse(queue.integrationHolder!!.value.isFlushing)

        val replayQueue = ReplayQueue(config).apply { buffer.add(event) }
        // Tag 17 empties the buffer and logs that it was cleared.
        TaskRunner(replayQueue, 17).run()
        assertTrue(replayQueue.buffer.isEmpty())
        assertEquals("Replay buffer cleared", lines.last())
    }

    @Test
    fun eventsWaitInMemoryUntilTheIntegrationIsActiveAndAreDroppedWhenItIsDisabled() {
        val queue = ReplayEventQueue(config, folder.root)
        val event = PostHogEvent("tap", "user")
        // Without a holder the event waits in memory. An inactive holder keeps it waiting too.
        DispatchTask(24, queue, event).run()
        queue.integrationHolder = IntegrationHolder(ReplayIntegration(config, flushes::add))
        DispatchTask(24, queue, event).run()
        queue.integrationHolder!!.value.isEnabled = false
        // Once the integration is disabled, the event is dropped instead of queued, so two events
        // stay pending. Nothing is written, logged or flushed.
        DispatchTask(24, queue, event).run()
        assertEquals(2, queue.pendingEvents.size)
        assertEquals(0, queue.fileBuffer.depth() + lines.size + flushes.size)
    }

    @Test
    fun failedWritesAndMovesAreLogged() {
        val queue = queue(true)
        // Without its directory the buffer file cannot be written. The failure is logged, the
        // event is still logged at depth 0 and a flush is still scheduled.
        queue.fileBuffer.directory.delete()
        DispatchTask(24, queue, PostHogEvent("tap", "user")).run()
        assertTrue(lines[0].startsWith("Could not write replay buffer file: java.io.FileNotFoundException"))
        assertEquals("Buffered replay event 'tap'. Buffer depth: 0", lines[1])
        // A name with no file behind it makes the move fail, and the flush logs that failure.
        queue.fileBuffer.fileNames.add("missing.event")
        flushes.last().run()
        assertEquals("Session Replay migrateBufferToQueue failed: java.io.IOException: Could not move missing.event into the queue.", lines[2])
    }

    @Test
    fun sessionReplayRestartsOnAnAllowedScreenAndSnapshotsViews() {
        val replay = SessionReplay(SessionReplay.Options(config.logger)).apply { start(false) }
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = View(activity).also(activity::setContentView)
        // A snapshot before the allowed settings arrive records nothing.
        DispatchRunnable(replay, view, activity.window, 22).run()
        // Enabled settings on the "Home" screen restart replay.
        DispatchRunnable(replay, RemoteSettings(true), "Home", 21).run()
        assertTrue(replay.isRunning && replay.snapshots.isEmpty())
        // Once replay is running, the laid-out view is recorded as "View 0x0". A null view makes
        // the snapshot fail with a logged IllegalStateException.
        DispatchRunnable(replay, view, activity.window, 22).run()
        DispatchRunnable(replay, null, null, 22).run()
        assertEquals(listOf("View 0x0"), replay.snapshots)
        assertEquals("Session Replay generateSnapshot failed: java.lang.IllegalStateException: The view is gone.", lines.single())

        var calls = 0
        val observers = ViewObservers({ calls++ }, { calls++ })
        view.viewTreeObserver.addOnDrawListener(observers.drawListener)
        view.viewTreeObserver.addOnGlobalLayoutListener(observers.layoutListener)
        // Tag 23 removes both observers from the view's tree, so later draw and layout dispatches
        // do not call them.
        DispatchRunnable(view, observers, replay, 23).run()
        view.viewTreeObserver.dispatchOnDraw()
        view.viewTreeObserver.dispatchOnGlobalLayout()
        assertEquals(0, calls)
    }

    @Test
    fun sessionReplayStopsWhenDisabledOrNotAllowed() {
        val replay = SessionReplay(SessionReplay.Options(config.logger))
        // Missing settings, disabled settings and the settings that name "Login" each stop replay
        // on the "Login" screen. Replay is restarted before each case.
        for (settings in listOf(null, RemoteSettings(false), RemoteSettings(true, setOf("Login")))) {
            replay.start(true)
            DispatchRunnable(replay, settings, "Login", 21).run()
            assertFalse(replay.isRunning)
        }
        replay.start(true)
        // A locally disabled option stops replay even under enabled remote settings on an allowed
        // screen.
        replay.options.enabled = false
        DispatchRunnable(replay, RemoteSettings(true), "Home", 21).run()
        assertFalse(replay.isRunning)
    }
}
