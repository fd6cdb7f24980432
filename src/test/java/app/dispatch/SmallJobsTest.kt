/*
 * Covers many small tags of TaskRunner and DispatchTask, each against its own small target. Each
 * test builds the target, runs the tag and checks one visible effect, either in ran or on the
 * target itself. Some tests run a tag several times to show that it acts once, stops at a
 * condition or leaves its state unchanged when the work throws.
 */
package app.dispatch

import activity.BackDispatcher
import activity.BackInvokerActivity
import activity.DrawReporter
import activity.RunnableSlot
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.widget.TextView
import androidx.lifecycle.Lifecycle.Event.ON_PAUSE
import androidx.lifecycle.Lifecycle.Event.ON_STOP
import androidx.lifecycle.ProcessLifecycleOwner
import bridge.FlutterBridge
import callbacks.CallbackTask
import connectivity.Connectivity
import core.PendingOperation
import core.Refresher
import core.Session
import emoji.QueuedAction
import executors.SerialExecutor
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import loading.LoadQueue
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import scheduling.DelayedJob
import state.OperationState
import state.StateNotifier
import survey.SurveyChannel
import widget.TypefaceTarget
import work.WorkScheduler

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {
    private val context = RuntimeEnvironment.getApplication()
    /**
     * Every runnable, sink and channel call appends here, so the order in each assertion is the
     * call order.
     */
    private val ran = mutableListOf<Any?>()

    @Test
    fun connectivityReportsTheActiveNetworkTypes() {
        val manager = context.getSystemService(ConnectivityManager::class.java)!!
        // The receiver reports the active network's transport types to the sink as a list of
        // names.
        val receiver = ConnectivityReceiver(Connectivity(manager), EventChannel.EventSink { ran.add(it) })
        val wifi = ShadowNetworkCapabilities.newInstance().also { shadowOf(it).addTransportType(NetworkCapabilities.TRANSPORT_WIFI) }
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, wifi)
        // Tag 0 reports ["wifi"] for a Wi-Fi capability. With the capabilities cleared it reports
        // ["none"].
        TaskRunner(receiver, 0).run()
        shadowOf(manager).setNetworkCapabilities(manager.activeNetwork, null)
        TaskRunner(receiver, 0).run()
        assertEquals(listOf(listOf("wifi"), listOf("none")), ran)
    }

    @Test
    fun processLifecycleSendsPauseBeforeStopAsCountersAllow() {
        val owner = ProcessLifecycleOwner().apply {
            resumedCounter = 1
            startedCounter = 1
            pauseSent = false
            stopSent = false
        }
        // Both counters are 1, so nothing is sent yet.
        TaskRunner(owner, 7).run()
        owner.resumedCounter = 0
        // Once resumedCounter is 0, a single ON_PAUSE is sent.
        TaskRunner(owner, 7).run()
        assertEquals(listOf(ON_PAUSE), owner.registry.events)
        owner.startedCounter = 0
        // Once both counters are 0, the run sends ON_PAUSE again before ON_STOP and sets stopSent.
        TaskRunner(owner, 7).run()
        assertEquals(listOf(ON_PAUSE, ON_PAUSE, ON_STOP), owner.registry.events)
        assertEquals(true, owner.stopSent)
    }

    @Test
    fun channelCallsReachTheirReceivers() {
        val channel = MethodChannel { method, arguments -> ran.add(method to arguments) }
        val result = MethodChannel.Result { ran.add(it) }
        // Tag 0 answers the pending reply with the list.
        DispatchTask(0, PendingReply(result), arrayListOf(1)).run()
        // Tag 26 invokes "showSurvey" on the channel with the map as arguments.
        DispatchTask(26, SurveyChannel(channel), linkedMapOf("id" to "s1")).run()
        // Tag 20 invokes "onFeatureFlagsCallback" with an empty map, and tag 21 answers the result
        // with null.
        TaskRunner(FlutterBridge(channel), 20).run()
        TaskRunner(result, 21).run()
        assertEquals(listOf(listOf(1), "showSurvey" to mapOf("id" to "s1"), "onFeatureFlagsCallback" to emptyMap<String, Any>(), null), ran)
    }

    @Test
    fun smallRunnersReachTheirTargets() {
        val scheduler = WorkScheduler(SerialExecutor(Runnable::run))
        // The scheduler's executor ends in Runnable::run, and active is expected to be false as
        // soon as run returns.
        TaskRunner(scheduler, 2).run()
        assertFalse(scheduler.active)
        TaskRunner(Refresher { ran.add("refresh") }, 4).run()
        val session = Session(DrawReporter(Runnable::run) { ran.add("drawn") })
        // Running tag 5 twice yields one "drawn", so the session reports the draw only once.
        TaskRunner(session, 5).run()
        TaskRunner(session, 5).run()
        val slot = RunnableSlot { ran.add("slot") }
        // Tag 12 runs the stored runnable and then empties the slot.
        TaskRunner(slot, 12).run()
        assertNull(slot.runnable)
        TaskRunner(CallbackTask { ran.add("callback") }, 18).run()
        TaskRunner(DelayedJob { ran.add("delayed") }, 19).run()
        // Tag 23 with a plain object adds nothing to ran.
        TaskRunner(Any(), 23).run()
        assertEquals(listOf("refresh", "drawn", "slot", "callback", "delayed"), ran)

        val activity = Robolectric.buildActivity(BackInvokerActivity::class.java).setup().get()
        val dispatcher = BackDispatcher()
        // Tag 14 hands the activity's onBackInvokedDispatcher to the dispatcher.
        DispatchTask(14, activity, dispatcher).run()
        assertSame(activity.onBackInvokedDispatcher, dispatcher.invoker)
        val view = TextView(context)
        // Tag 99 applies the typeface to the wrapped view.
        DispatchTask(99, TypefaceTarget(view), Typeface.MONOSPACE).run()
        assertSame(Typeface.MONOSPACE, view.typeface)
    }

    @Test
    fun operationProceedsOnlyWhileNeitherCancelledNorFinished() {
        val state = OperationState()
        val operation = PendingOperation(object : PendingOperation.Controller {
            override val value = state

            override fun proceed() {
                ran.add("proceed")
            }
        })
        // The state flags carry over between rounds. The third round therefore runs with both
        // finished and cancelled set.
        for (setUp in listOf({}, { state.finished = true }, { state.cancelled = true })) {
            setUp()
            operation.scheduled = Runnable {}
            // Tag 3 always clears scheduled, but it calls proceed only in the first round, when
            // neither flag is set.
            TaskRunner(operation, 3).run()
            assertNull(operation.scheduled)
        }
        assertEquals(listOf("proceed"), ran)
    }

    @Test
    fun throwingRunnableStaysInItsSlot() {
        val slot = RunnableSlot { throw IllegalStateException() }
        // The runnable throws, so the slot is not cleared. It is emptied only after its runnable
        // returns normally.
        runCatching { TaskRunner(slot, 12).run() }
        assertNotNull(slot.runnable)
    }

    @Test
    fun stateChangeIsNotifiedOnce() {
        val notifier = StateNotifier().apply { listeners.add { ran.add(it) } }
        notifier.pendingChange.set(true)
        val first = TaskRunner(Any(), 1)
        val second = TaskRunner(Any(), 2)
        // Only the first tag 25 run notifies the listeners, because the pending change is consumed
        // there. Both runs store their runner as the state, so the second run's runner is left.
        DispatchTask(25, notifier, first).run()
        DispatchTask(25, notifier, second).run()
        assertEquals(listOf(first), ran)
        assertSame(second, notifier.state)
    }

    @Test
    fun loadQueueStopsAtTheFirstFailure() {
        val queue = LoadQueue()
        val last = QueuedAction { ran.add("last") }
        queue.pending.addAll(listOf(QueuedAction { ran.add("first") }, QueuedAction { queue.failure = Exception() }, last))
        // The queue runs actions in order and stops once failure is set. The failing action is
        // removed along with the first one, and last stays pending.
        TaskRunner(queue, 99).run()
        assertEquals(listOf("first"), ran)
        assertEquals(listOf(last), queue.pending)
    }
}
