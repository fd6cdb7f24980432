/*
 * Runs one of many actions chosen by an integer tag, using a target and an argument fixed at
 * construction and cast on each run to the types that tag expects. Most tags pass the pair on to a
 * static helper of a plugin or Firebase class. A few carry their own logic: buffering a replay
 * event to a file and starting a flush, reporting how a print job ended, re-registering a push
 * token under a new distinct id, refreshing notifier state, and releasing a latch. The task keeps
 * no state of its own beyond the three constructor values; any shared state it touches belongs to
 * the target or argument. A tag with no branch falls to the last branch, which applies a typeface.
 */
package app.dispatch

import activity.BackDispatcher
import activity.BackInvokerActivity
import android.app.Activity
import android.app.job.JobParameters
import android.graphics.Typeface
import android.print.PrintJobInfo
import androidx.fragment.app.M_2
import com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.appcheck.AppCheckToken
import com.google.firebase.appcheck.AppCheckTokenResult
import com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
import com.google.firebase.crashlytics.internal.metadata.UserMetadata
import com.google.firebase.database.android.AndroidAppCheckTokenProvider
import com.google.firebase.database.android.AndroidAuthTokenProvider
import com.google.firebase.database.core.TokenProvider
import com.google.firebase.firestore.auth.User
import com.google.firebase.firestore.core.ActivityScope
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.internal.InternalTokenResult
import com.posthog.PostHogEvent
import config.SdkConfig
import core.PushRecord
import core.PushRecordTypeToken
import core.PushRegistry
import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.database.FirebaseDatabasePlugin
import io.flutter.plugins.firebase.database.TransactionExecutor
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.webviewflutter.JavaScriptChannel
import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.util.concurrent.CountDownLatch
import logging.LogFormat
import printing.PrintJobTracker
import printing.PrintRunnable
import replay.ReplayEventQueue
import replay.ReplayEventTypeToken
import replay.ReplayIntegration
import state.StateNotifier
import survey.SurveyChannel
import util.IdGenerator
import widget.TypefaceTarget

/**
 * Whoever builds a task must pair each tag with a target and an argument of the types its branch
 * casts to. A mismatch is not caught here and only fails, with a ClassCastException, when run()
 * executes.
 */
class DispatchTask(
    val tag: Int,
    val target: Any?,
    val argument: Any?,
) : Runnable {
    override fun run() {
        // Branches are not in numeric order. Any tag without its own branch, negative values
        // included, reaches else, whose casts then require a TypefaceTarget and a Typeface.
        when (tag) {
            // io.flutter.plugins.webviewflutter.JavaScriptChannel
            21 -> JavaScriptChannel.a(target as JavaScriptChannel?, argument as String?)
            // io.flutter.plugins.firebase.auth.FlutterFirebaseAuthPlugin
            15 -> FlutterFirebaseAuthPlugin.M(target as FlutterFirebaseAuthPlugin?, argument as TaskCompletionSource<*>?)
            // io.flutter.plugins.firebase.database.FirebaseDatabasePlugin
            17 -> FirebaseDatabasePlugin.c(target as FirebaseDatabasePlugin?, argument as TaskCompletionSource<*>?)
            // io.flutter.plugins.firebase.database.TransactionExecutor
            18 -> TransactionExecutor.a(target as TransactionExecutor?, argument as Map<*, *>?)
            // The non-null cast makes a null target fail here, while a null argument list is
            // passed on to success as it is.
            0 -> (target as PendingReply).result.success(argument as ArrayList<*>?)
            // io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
            19 -> FlutterFirebaseFirestorePlugin.G(target as FlutterFirebaseFirestorePlugin?, argument as TaskCompletionSource<*>?)
            // Unlike tag 19, the target for this tag is a Boolean flag rather than a plugin
            // instance.
            20 -> FlutterFirebaseFirestorePlugin.P(target as Boolean?, argument as GeneratedAndroidFirebaseFirestore.Result<*>?)
            // io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
            16 -> {
                // Here the target is the name string, and the helper takes it as its second
                // parameter, after the completion source.
                val name = target as String?
                FlutterFirebaseCorePlugin.m(argument as TaskCompletionSource<*>?, name)
            }
            // Tags 9 and 10 both go to ActivityScope: this one with an M_2 target, tag 10 with an
            // Activity.
            9 -> ActivityScope.a(target as M_2?, argument as Runnable?)
            24 -> {
                val queue = target as ReplayEventQueue
                val event = argument as PostHogEvent
                val holder = queue.integrationHolder
                // The event is written to disk only while a holder exists and reports active.
                // Otherwise it may be kept in memory instead.
                if (holder != null && holder.isActive()) {
                    val buffer = queue.fileBuffer
                    try {
                        // Each event gets its own file, named by a fresh id plus ".event", inside
                        // the buffer directory.
                        val fileName = IdGenerator.newId() + ".event"
                        FileOutputStream(File(buffer.directory as File, fileName)).use { stream ->
                            val serializer = (buffer.config as SdkConfig).serializer()
                            val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                            // The type from ReplayEventTypeToken is passed so that the serializer
                            // writes the event with its full type.
                            serializer.json.toJson(event, ReplayEventTypeToken().type, writer)
                            // Flushing pushes the writer's buffered characters into the stream
                            // before use closes it.
                            writer.flush()
                        }
                        // The name is added only after the write succeeded, and under the buffer
                        // lock. A failed write therefore leaves fileNames, and with it the buffer
                        // depth, unchanged.
                        synchronized(buffer.lock) {
                            @Suppress("UNCHECKED_CAST")
                            (buffer.fileNames as ArrayList<String>).add(fileName)
                        }
                    } catch (e: Throwable) {
                        (buffer.config as SdkConfig).logger.log("Could not write replay buffer file: $e")
                    }
                    // This runs whether or not the write succeeded, so the logged depth can be the
                    // same as before.
                    queue.config.logger.log(
                        "Buffered replay event '" + event.event + "'. Buffer depth: " + queue.fileBuffer.depth(),
                    )
                    // The holder is read again here instead of reusing the earlier local value.
                    val currentHolder = queue.integrationHolder
                    if (currentHolder != null) {
                        val integration = currentHolder.value as ReplayIntegration
                        // isFlushing is read under the integration's lock. A flush starts only
                        // when none is running and the integration is enabled; otherwise the file
                        // stays in the buffer.
                        val flushing = synchronized(integration.lock) { integration.isFlushing }
                        if (!flushing && integration.isEnabled) {
                            integration.flush(queue)
                        }
                    }
                } else {
                    val currentHolder = queue.integrationHolder
                    // With no holder yet, the event is kept in memory. With an inactive holder
                    // whose integration is enabled, it is also kept. With an inactive holder whose
                    // integration is disabled, the event is dropped.
                    if (currentHolder == null || (currentHolder.value as ReplayIntegration).isEnabled) {
                        queue.pendingEvents.add(event)
                    }
                }
            }
            // A missing print job counts as failed. Completed and canceled jobs report a result
            // with no message, and a failed one reports "Unable to print". All three clear
            // pending[0]. Any other state leaves pending[0] set and reports nothing.
            1 -> {
                val tracker = target as PrintJobTracker
                // The flag sits in a one-element array, so the cleared value is visible to whoever
                // passed the array in.
                val pending = argument as BooleanArray
                val listener = tracker.listener
                val printJob = tracker.printJob
                val state = if (printJob == null) PrintJobInfo.STATE_FAILED else printJob.info.state
                if (state == PrintJobInfo.STATE_COMPLETED) {
                    listener.onPrintResult(tracker, true, null)
                    pending[0] = false
                } else if (state == PrintJobInfo.STATE_CANCELED) {
                    listener.onPrintResult(tracker, false, null)
                    pending[0] = false
                } else if (state == PrintJobInfo.STATE_FAILED) {
                    listener.onPrintResult(tracker, false, "Unable to print")
                    pending[0] = false
                }
            }
            2 -> {
                val tracker = target as PrintJobTracker
                // Success is reported only if a print job exists and is completed, so an exception
                // after completion still reports success along with its message. The pending flag
                // is not touched here.
                val exception = argument as Exception
                val listener = tracker.listener
                val printJob = tracker.printJob
                listener.onPrintResult(
                    tracker,
                    /* successfulPrint = */ printJob != null && printJob.isCompleted,
                    /* errorMessage = */ exception.message,
                )
            }
            // com.google.android.datatransport.runtime.scheduling.jobscheduling.JobInfoSchedulerService
            3 -> (target as JobInfoSchedulerService).jobFinished(
                argument as JobParameters,
                false,
            )
            // Tags 11, 12 and 13 all go to FirestoreClient. Tag 13 passes the list first and the
            // client second.
            12 -> FirestoreClient.u(target as FirestoreClient?, argument as User?)
            13 -> {
                val client = target as FirestoreClient?
                FirestoreClient.q(argument as List<*>?, client)
            }
            // com.google.firebase.appcheck.internal.DefaultFirebaseAppCheck
            4 -> DefaultFirebaseAppCheck.a(target as DefaultFirebaseAppCheck?, argument as AppCheckToken?)
            // Tags 4 and 5 both go to DefaultFirebaseAppCheck: 4 with a token, 5 with a completion
            // source.
            5 -> DefaultFirebaseAppCheck.g(target as DefaultFirebaseAppCheck?, argument as TaskCompletionSource<*>?)
            27 -> {
                val registry = target as PushRegistry
                val newId = argument as String
                // Without a current registration nothing happens: no unregister and no new
                // registration.
                val registration = registry.currentRegistration()
                if (registration != null) {
                    // When the new id differs from the stored distinct id, a record pairing the
                    // new id with the current token, provider and extras is marked as the pending
                    // unregister.
                    if (newId != registry.store.identity.distinctId()) {
                        val userRecord = PushRecord(
                            newId,
                            registration.token(),
                            registration.provider(),
                            registration.extras,
                        )
                        registry.pendingUnregister = userRecord
                        registry.hasPendingUnregister = true
                        // The record is saved to disk only when the lazy file value is non-null.
                        // mkdirs creates missing parent folders first.
                        val file = registry.unregisterFile.value as File?
                        if (file != null) {
                            try {
                                file.parentFile?.mkdirs()
                                FileOutputStream(file).use { stream ->
                                    val serializer = registry.config.serializer()
                                    val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)
                                    serializer.json.toJson(userRecord, PushRecordTypeToken().type, writer)
                                    writer.flush()
                                }
                            } catch (e: Throwable) {
                                // A failed save is logged and swallowed. The in-memory pending
                                // record stays set and the unregister is still sent.
                                LogFormat.logFailure(
                                    "Failed to persist push unregister: ",
                                    e,
                                    '.',
                                    registry.config.logger,
                                )
                            }
                        }
                        registry.sendUnregister(
                            userRecord,
                            false,
                        )
                    }
                    // Registration with the current token, provider and extras happens whether or
                    // not the id changed.
                    registry.register(
                        registration.token(),
                        registration.provider(),
                        registration.extras,
                    )
                }
            }
            // com.google.firebase.crashlytics.internal.metadata.UserMetadata
            6 -> UserMetadata.b(target as UserMetadata?, argument as List<*>?)
            // com.google.firebase.database.android.AndroidAppCheckTokenProvider
            7 -> AndroidAppCheckTokenProvider.f(
                target as TokenProvider.TokenChangeListener?,
                argument as AppCheckTokenResult?,
            )
            // com.google.firebase.database.android.AndroidAuthTokenProvider
            8 -> AndroidAuthTokenProvider.c(
                target as TokenProvider.TokenChangeListener?,
                argument as InternalTokenResult?,
            )
            // com.google.firebase.firestore.core.ActivityScope
            10 -> ActivityScope.b(target as Activity?, argument as Runnable?)
            11 -> FirestoreClient.s(target as FirestoreClient?, argument as TaskCompletionSource<*>?)
            25 -> {
                val notifier = target as StateNotifier
                val fisTaskState = argument as TaskRunner
                // getAndSet reads and clears the flag in one atomic step, so only one run sees
                // true for each pending change. If the flag was true, update runs and
                // notifyChanged follows. If it was false, only update runs.
                val wasRegistrationChange = notifier.pendingChange.getAndSet(false)
                notifier.update(fisTaskState)
                if (wasRegistrationChange) {
                    notifier.notifyChanged(fisTaskState)
                }
            }
            14 -> {
                val activity = target as BackInvokerActivity
                val dispatcher = argument as BackDispatcher
                // Registers the dispatcher as an observer on the activity.
                activity.addObserverForBackInvoker(dispatcher)
            }
            23 -> {
                val task = target as PrintRunnable
                val latch = argument as CountDownLatch
                try {
                    task.run()
                } finally {
                    // Counting down in finally releases any thread waiting on the latch even when
                    // task.run() throws. The exception then still leaves run().
                    latch.countDown()
                }
            }
            // Calls "showSurvey" on the method channel, passing the map as it is, even when it is
            // null.
            26 -> (target as SurveyChannel).channel.invokeMethod(
                "showSurvey",
                argument as LinkedHashMap<*, *>?,
            )
            22 -> {
                val queue = target as ReplayEventQueue
                val integration = argument as ReplayIntegration
                try {
                    // A failed migration is logged through the integration's logger and not
                    // rethrown. The integration is used here only for that logger.
                    queue.migrateBufferToQueue()
                } catch (e: Throwable) {
                    LogFormat.logFailure(
                        "Session Replay migrateBufferToQueue failed: ",
                        e,
                        '.',
                        integration.config.logger,
                    )
                }
            }
            else -> (target as TypefaceTarget).applyTypeface(argument as Typeface)
        }
    }
}
