/*
 * Checks the handoff tags of three dispatchers. DispatchTask takes the tag first and then two
 * targets. TaskRunner takes one target and the tag. DispatchRunnable takes three arguments and the
 * tag last. For each tag, the test builds the target, runs the dispatcher once and then checks
 * that the target recorded the call, counted a run or completed a task. Values from listeners and
 * result callbacks all go into got, so the assertions on got depend on the order of the calls
 * within a test.
 */
package app

import android.app.Activity
import android.app.job.JobParameters
import android.os.PersistableBundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.E0_2
import androidx.fragment.app.M_2
import androidx.fragment.app.OperationFragment
import androidx.fragment.app.e_2
import androidx.fragment.app.n_2
import app.dispatch.DispatchTask
import app.dispatch.TaskRunner
import app.dispatch2.DispatchRunnable
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.internal.InternalTokenResult
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.database.FirebaseDatabasePlugin
import io.flutter.plugins.firebase.database.TransactionExecutor
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Each tag that hands off to Flutter or Firebase runs once and reaches its target. */
@RunWith(RobolectricTestRunner::class)
class HandOffTest {
    /**
     * Filled by the token listener, the result callbacks and the action runnable in call order.
     * Each test starts with an empty list.
     */
    private val got = mutableListOf<Any?>()
    /**
     * Adds each value it is handed. Tags 7 and 8 are expected to pass it the token string held by
     * their result.
     */
    private val listener = TokenProvider.TokenChangeListener { got.add(it) }

    /**
     * The dispatch must complete the source before run returns, because reading result from a task
     * that is not complete throws IllegalStateException. The helper returns whatever value the
     * dispatch set.
     */
    private fun task(run: (TaskCompletionSource<Any?>) -> Unit) = TaskCompletionSource<Any?>().also(run).task.result

    @Test
    fun dispatchTaskTags() {
        val service = Robolectric.setupService(JobInfoSchedulerService::class.java)
        // Job id 1 with empty extras. Tag 3 is expected to finish this job on the service, and the
        // Robolectric shadow records that as isJobFinished.
        DispatchTask(3, service, JobParameters(null, null, 1, PersistableBundle(), null, null, 0, false, false, false, null, null, null)).run()
        assertTrue(shadowOf(service).isJobFinished)
        val appCheck = DefaultFirebaseAppCheck()
        val token = AppCheckToken("check")
        // Tag 4 hands the token to appCheck. Tag 5 is expected to complete its source with that
        // same token, so tag 4 has to run first.
        DispatchTask(4, appCheck, token).run()
        assertEquals(token, task { DispatchTask(5, appCheck, it).run() })
        val metadata = UserMetadata()
        // Tag 6 replaces the metadata entries with the given list.
        DispatchTask(6, metadata, listOf("rollout")).run()
        assertEquals(listOf("rollout"), metadata.entries)
        // Tags 7 and 8 each deliver their token text to the listener, so got receives "app-check"
        // and then "auth".
        DispatchTask(7, listener, AppCheckTokenResult("app-check")).run()
        DispatchTask(8, listener, InternalTokenResult("auth")).run()
        val scope = M_2()
        val action = Runnable { got.add("action") }
        // Tag 9 only adds the action to the scope's stopActions and does not run it. got therefore
        // holds "action" once, from tag 10.
        DispatchTask(9, scope, action).run()
        // Tag 10 runs the action with a fully set-up activity, and the action must have run before
        // the next assertion.
        DispatchTask(10, Robolectric.buildActivity(Activity::class.java).setup().get(), action).run()
        assertEquals(listOf("app-check", "auth", "action"), got)
        assertEquals(listOf(action), scope.stopActions)
        val client = FirestoreClient()
        val user = User("uid")
        // Tag 12 gives the user to the client. Tag 11 must then complete its source with that
        // user, and tag 13 adds its list to received.
        DispatchTask(12, client, user).run()
        assertEquals(user, task { DispatchTask(11, client, it).run() })
        DispatchTask(13, client, listOf(1)).run()
        assertEquals(listOf(listOf(1)), client.received)
        val auth = FlutterFirebaseAuthPlugin()
        // Tags 15, 16, 17 and 19 each complete their source with the first argument, whether that
        // is the plugin itself or the "app" string.
        assertEquals(auth, task { DispatchTask(15, auth, it).run() })
        assertEquals("app", task { DispatchTask(16, "app", it).run() })
        val database = FirebaseDatabasePlugin()
        assertEquals(database, task { DispatchTask(17, database, it).run() })
        val transaction = TransactionExecutor()
        // Tag 18 stores the map as the executor's result.
        DispatchTask(18, transaction, mapOf("committed" to true)).run()
        assertEquals(mapOf("committed" to true), transaction.result)
        val firestore = FlutterFirebaseFirestorePlugin()
        assertEquals(firestore, task { DispatchTask(19, firestore, it).run() })
        // Tag 20 passes true to the result callback. Nothing else adds to got afterwards in this
        // test, so got.last() checks it.
        DispatchTask(20, true, GeneratedAndroidFirebaseFirestore.Result<Any?> { got.add(it) }).run()
        val channel = JavaScriptChannel()
        // Tag 21 appends the message to the channel's messages list.
        DispatchTask(21, channel, "message").run()
        assertEquals(listOf("message"), channel.messages)
        assertEquals(true, got.last())
    }

    @Test
    fun taskRunnerTags() {
        val refresher = DefaultTokenRefresher()
        TaskRunner(refresher, 8).run()
        // Tag 9 calls remove on the registration, and the lambda logs that as "removed".
        TaskRunner(ListenerRegistration { got.add("removed") }, 9).run()
        val transactionRunner = TransactionRunner()
        TaskRunner(transactionRunner, 10).run()
        val installations = FirebaseInstallations()
        TaskRunner(installations, 11).run()
        val platformViews = PlatformViewsController()
        TaskRunner(platformViews, 14).run()
        // The sink lambda ignores what it receives, so tag 15 must call it exactly once to yield a
        // single "in sync".
        TaskRunner(EventChannel.EventSink { got.add("in sync") }, 15).run()
        assertEquals(listOf(1, 1, 1, 1), listOf(refresher.runs, transactionRunner.runs, installations.runs, platformViews.runs))
        assertEquals(listOf("removed", "in sync"), got)
    }

    @Test
    fun dispatchRunnableTags() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val controller = e_2.Controller()
        val effect = e_2(e_2.Operation(controller))
        // Tag 1 is expected to report the effect as completed to its controller.
        DispatchRunnable(FrameLayout(activity), View(activity), effect, 1).run()
        assertEquals(listOf(effect), controller.completed)
        val entering = OperationFragment(null)
        val exiting = OperationFragment(null)
        // With n_2(true), the exiting fragment is looked up once and the entering fragment not at
        // all.
        DispatchRunnable(E0_2(entering), E0_2(exiting), n_2(true), 2).run()
        assertEquals(listOf(0, 1), listOf(entering.lookups, exiting.lookups))
        // Tag 3 completes the source with the package name of the given activity.
        assertEquals(activity.packageName, task { DispatchRunnable(GoogleApiAvailability(), activity, it, 3).run() })
        val core = CrashlyticsCore()
        val error = Exception("non-fatal")
        // Tag 4 records the exception in core.recorded. The empty map is passed as the third
        // argument.
        DispatchRunnable(core, error, emptyMap<String, Any?>(), 4).run()
        assertEquals(listOf(error), core.recorded)
        val eventListener = AsyncEventListener<Any?>()
        // Tag 5 delivers "snapshot" to the listener, and its third argument is null.
        DispatchRunnable(eventListener, "snapshot", null, 5).run()
        assertEquals(listOf("snapshot"), eventListener.events)
        val reader = BundleReader()
        val bundleTask = LoadBundleTask()
        // Tag 6 attaches the reader to the bundle task.
        DispatchRunnable(FirestoreClient(), reader, bundleTask, 6).run()
        assertEquals(reader, bundleTask.reader)
        // Tags 7 and 8 complete the source with their second argument.
        assertEquals(listOf(2), task { DispatchRunnable(FirestoreClient(), listOf(2), it, 7).run() })
        assertEquals("query", task { DispatchRunnable(FirestoreClient(), "query", it, 8).run() })
        val failure = arrayOfNulls<Throwable>(1)
        val done = Semaphore(0)
        // Tag 9 must catch what the runnable throws, store it in failure[0] and still release the
        // semaphore. tryAcquire succeeds only if that release happened.
        DispatchRunnable(Runnable { throw IllegalStateException() }, failure, done, 9).run()
        assertTrue(failure[0] is IllegalStateException && done.tryAcquire())
        // Tag 10 calls the callable on the given executor and completes the source with its return
        // value. This executor runs inline, so the value is ready when run returns.
        assertEquals("called", task { DispatchRunnable(Callable<Any?> { "called" }, Executor { it.run() }, it, 10).run() })
        DispatchRunnable(GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp("app"), GeneratedAndroidFirebaseAuth.Result<Any?> { got.add(it) }, true, 11).run()
        val app = FirebaseApp(FirebaseOptions("project"))
        // Tags 12 and 13 both complete with the app's project id. The app and the completion
        // source swap places between the two tags.
        assertEquals("project", task { DispatchRunnable(FlutterFirebaseCorePlugin(), app, it, 12).run() })
        assertEquals("project", task { DispatchRunnable(FlutterFirebaseCrashlyticsPlugin(), it, app, 13).run() })
        val firestoreApp = GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp("app")
        val result = GeneratedAndroidFirebaseFirestore.Result<Any?> { got.add(it) }
        // Tags 14, 15 and 16 each pass their second argument to the same result. got then holds
        // them in that order after the earlier true.
        DispatchRunnable(firestoreApp, listOf(3), result, 14).run()
        DispatchRunnable(firestoreApp, GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest.DELETE_ALL_INDEXES, result, 15).run()
        DispatchRunnable(firestoreApp, "name", result, 16).run()
        assertEquals(listOf(true, listOf(3), GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest.DELETE_ALL_INDEXES, "name"), got)
        val arguments = mapOf("data" to 1)
        assertEquals(arguments, task { DispatchRunnable(FlutterFirebaseFunctionsPlugin(), arguments, it, 17).run() })
        assertEquals(arguments, task { DispatchRunnable(FlutterFirebaseMessagingPlugin(), arguments, it, 18).run() })
        val client = WebViewClientProxyApi.WebViewClientImpl()
        // Tags 19 and 20 each add one request to the client even with null arguments, giving two
        // requests.
        DispatchRunnable(client, null, null, 19).run()
        DispatchRunnable(client, null, null, 20).run()
        assertEquals(2, client.requests.size)
    }
}
