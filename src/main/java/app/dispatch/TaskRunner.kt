/*
 * Pairs a target object with an integer tag, and run() casts that target to the type the tag
 * expects before doing that one job, so a mismatched pair fails with a ClassCastException at run
 * time. Some tags do real work in place: waiting on a print job, loading emoji font metadata,
 * registering for a push token, stepping process lifecycle events and sending a stored event
 * queue. Others just call one method on the target, or queue another TaskRunner with a different
 * tag on an executor. The runner keeps no state beyond its two constructor fields, and any shared
 * state lives in the targets.
 */
package app.dispatch

import activity.DrawReporter
import activity.RunnableSlot
import analytics.EventTypeToken
import analytics.HttpStatusException
import analytics.LegacyQueueFlusher
import analytics.QueueFile
import analytics.QueueFileIterator
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.os.Trace
import android.provider.FontsContract
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import bridge.FlutterBridge
import callbacks.CallbackTask
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.internal.DefaultTokenRefresher
import com.google.firebase.firestore.ListenerRegistration
import com.google.firebase.firestore.core.TransactionRunner
import com.google.firebase.installations.FirebaseInstallations
import com.google.firebase.messaging.FirebaseMessaging
import com.posthog.PostHogEvent
import config.SdkConfig
import connectivity.NetworkTypes
import core.PendingOperation
import core.Refresher
import core.Session
import emoji.MetadataRepo
import emoji.QueuedAction
import executors.SerialExecutor
import fontload.FontMetadataLoader
import fonts.FontSupport
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformViewsController
import io.flutter.plugins.firebase.firestore.streamhandler.SnapshotsInSyncStreamHandler
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import listeners.CompletionHandler
import loading.LoadQueue
import logging.LogFormat
import printing.PrintJobTracker
import push.PushTokenRegistrar
import push.TokenCallback
import scheduling.DelayedJob
import shared.Helpers
import state.OperationState
import storage.QueueFileBuilder
import storage.ReplayQueue
import tracing.TraceLabels
import typefaces.TypefaceCompatHolder
import util.IoUtils
import work.WorkScheduler

/** Runs one of several small tasks, picked by [tag], against [target]. */
class TaskRunner(@JvmField val target: Any, @JvmField val tag: Int) : Runnable {

    /**
     * Picks the branch with a when on tag. A bare return in a branch leaves run entirely, and any
     * exception a branch does not catch goes to whatever thread is running this Runnable.
     */
    override fun run() {
        when (tag) {
            0 -> {
                // Reports the active network's capabilities, turned into network types, to the
                // event sink held by the receiver.
                val receiver = target as ConnectivityReceiver
                val events = receiver.events
                val connectivityManager = receiver.connectivity.connectivityManager as ConnectivityManager
                events.success(
                    NetworkTypes.fromCapabilities(
                        connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
                    )
                )
            }

            1 -> {
                val tracker = target as PrintJobTracker
                try {
                    // Polls the main thread until the job reports that it is done.
                    val pending = booleanArrayOf(true)
                    // With a 200 ms sleep between posts, 3000 attempts allow about 2999 sleeps,
                    // roughly ten minutes, before the timeout is thrown.
                    var attemptsLeft = 3000
                    while (pending[0]) {
                        Handler(Looper.getMainLooper()).post(DispatchTask(1, tracker, pending))
                        if (--attemptsLeft <= 0) {
                            throw Exception("Timeout waiting for the job to finish")
                        }
                        if (pending[0]) {
                            Thread.sleep(200L)
                        }
                    }
                } catch (e: Exception) {
                    // Any failure, the timeout included, is handed back to the main thread with
                    // the tracker and the exception.
                    Handler(Looper.getMainLooper()).post(DispatchTask(2, tracker, e))
                }
                // This runs on success and on failure alike, because both paths leave the try
                // normally.
                tracker.worker = null
            }

            2 -> {
                val scheduler = target as WorkScheduler
                (scheduler.executor as SerialExecutor).execute(TaskRunner(scheduler, 9))
            }

            3 -> {
                val operation = target as PendingOperation
                val controller = operation.controller
                // A missing controller means there is nothing to resume, but the scheduled handle
                // is still cleared below.
                if (controller != null) {
                    val state = controller.value as OperationState
                    // Proceeds only while the operation is still live, so a cancelled or finished
                    // one is never pushed forward.
                    if (!state.cancelled && !state.finished) {
                        controller.proceed()
                    }
                }
                // Cleared on every path, so the next scheduling attempt starts from null.
                operation.scheduled = null
            }

            4 -> (target as Refresher).refresh()

            5 -> {
                val dispatcher = (target as Session).dispatcher
                // Hands the work to the dispatcher's own executor as a tag 13 runner.
                dispatcher.executor.execute(TaskRunner(dispatcher, 13))
            }

            6 -> {
                val loader = target as FontMetadataLoader
                // Checking the callback under the lock skips the whole font fetch when nobody is
                // waiting for the result any more.
                synchronized(loader.lock) {
                    if (loader.callback == null) {
                        return
                    }
                }
                try {
                    val fontInfo = loader.retrieveFontInfo()
                    val resultCode = fontInfo.resultCode
                    // An unavailable font only takes and releases the lock; it is still not OK, so
                    // it is then thrown as a failure below.
                    if (resultCode == FontsContract.Columns.RESULT_CODE_FONT_UNAVAILABLE) {
                        synchronized(loader.lock) {}
                    }
                    if (resultCode != FontsContract.Columns.RESULT_CODE_OK) {
                        throw RuntimeException("fetchFonts result is not OK. ($resultCode)")
                    }
                    val repo = try {
                        // The two outer trace sections are each closed by their own finally, so
                        // the sections stay balanced even when the typeface or buffer step throws.
                        Trace.beginSection("EmojiCompat.FontRequestEmojiCompatConfig.buildTypeface")
                        Trace.beginSection(TraceLabels.truncate("TypefaceCompat.createFromFontInfo"))
                        val typeface: Typeface? = try {
                            TypefaceCompatHolder.impl.createFromFontInfo(loader.context, arrayOf(fontInfo), Typeface.NORMAL)
                        } finally {
                            Trace.endSection()
                        }
                        // The font file is memory-mapped from the same URI the font info points
                        // to, and its metadata is read from that buffer.
                        val buffer = IoUtils.mmap(loader.context, fontInfo.uri)
                        // Both the typeface and the mapped buffer are needed to build the repo, so
                        // either one being null is treated as a failure and ends up in the catch
                        // below.
                        if (buffer == null || typeface == null) {
                            throw RuntimeException("Unable to open file.")
                        }
                        try {
                            Trace.beginSection("EmojiCompat.MetadataRepo.create")
                            MetadataRepo(typeface, FontSupport.readMetadata(buffer))
                        } finally {
                            Trace.endSection()
                        }
                    } finally {
                        Trace.endSection()
                    }
                    synchronized(loader.lock) {
                        // The callback is read again under the lock because it may have been
                        // cleared since the first check, and the safe call then skips delivery.
                        loader.callback?.onLoaded(repo)
                    }
                    loader.cleanUp()
                } catch (e: Throwable) {
                    synchronized(loader.lock) {
                        loader.callback?.onFailed(e)
                    }
                    // Cleanup runs after failure as well as after success, so the loader is
                    // released either way.
                    loader.cleanUp()
                }
            }

            7 -> {
                val owner = target as ProcessLifecycleOwner
                val registry = owner.registry
                // Pause is sent only when no component is resumed, and the pauseSent flag records
                // it.
                if (owner.resumedCounter == 0) {
                    owner.pauseSent = true
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
                }
                // Stop requires a prior pause, so ON_STOP never comes before ON_PAUSE. For
                // example, with both counters at 0 this branch sends ON_PAUSE and then ON_STOP,
                // while a started counter of 1 sends only ON_PAUSE.
                if (owner.startedCounter == 0 && owner.pauseSent) {
                    registry.handleLifecycleEvent(Lifecycle.Event.ON_STOP)
                    owner.stopSent = true
                }
            }

            8 -> DefaultTokenRefresher.b(target as DefaultTokenRefresher)

            9 -> (target as ListenerRegistration).remove()

            10 -> TransactionRunner.b(target as TransactionRunner)

            11 -> FirebaseInstallations.d(target as FirebaseInstallations)

            12 -> {
                val slot = target as RunnableSlot
                val runnable = slot.runnable
                // The slot is cleared only after the runnable returns, so a runnable that throws
                // stays in the slot.
                if (runnable != null) {
                    runnable.run()
                    slot.runnable = null
                }
            }

            13 -> DrawReporter.report(target as DrawReporter)

            14 -> PlatformViewsController.b(target as PlatformViewsController)

            15 -> SnapshotsInSyncStreamHandler.a(target as EventChannel.EventSink)

            16 -> {
                val registrar = target as PushTokenRegistrar
                val holder = registrar.holder
                val callback = TokenCallback(registrar, 0)
                val config = holder.value as SdkConfig
                try {
                    // Looking the class up by name is a presence check. If it fails, registration
                    // is skipped with a log line instead of failing later when messaging is used.
                    Class.forName(holder.name as String)
                } catch (e: Throwable) {
                    config.logger.log("Firebase Messaging not found on the classpath, skipping push token registration.")
                    return
                }
                val projectId: String?
                try {
                    // FirebaseApp.getInstance throws IllegalStateException when the default app
                    // has not been initialized, and that case gets its own log message.
                    projectId = FirebaseApp.getInstance().options.projectId
                } catch (e: IllegalStateException) {
                    config.logger.log("Firebase is not initialized, skipping push token registration: $e.")
                    return
                } catch (e: Throwable) {
                    LogFormat.logFailure(
                        "Failed to read Firebase project id, skipping push token registration: ",
                        e,
                        '.',
                        config.logger
                    )
                    return
                }
                // Null, empty and whitespace-only ids such as "  " all stop registration here.
                if (projectId == null || projectId.isBlank()) {
                    config.logger.log("Firebase project id is missing, skipping push token registration.")
                    return
                }
                try {
                    FirebaseMessaging.getInstance().token
                        .addOnCompleteListener(CompletionHandler(callback, projectId, holder, 6))
                } catch (e: Throwable) {
                    // Only a synchronous failure while starting the request is caught here;
                    // failures delivered to the listener are not seen by this code.
                    LogFormat.logFailure("Failed to request Firebase push token: ", e, '.', config.logger)
                }
            }

            17 -> {
                val replay = target as ReplayQueue
                // Entries are dropped from memory first and the log line follows.
                replay.buffer.clear()
                replay.config.logger.log("Replay buffer cleared")
            }

            18 -> (target as CallbackTask).callback.invoke()

            19 -> {
                val job = target as DelayedJob
                // Blocks the calling thread for 750 ms before the job runs, so this task should
                // not be run on the main thread.
                Thread.sleep(750L)
                job.perform()
            }

            20 -> {
                val bridge = target as FlutterBridge
                // Invokes the Flutter-side callback with an empty argument map and no result
                // handler.
                bridge.channel.invokeMethod("onFeatureFlagsCallback", emptyMap<String, Any?>())
            }

            21 -> (target as MethodChannel.Result).success(null)

            22 -> {
                val flusher = target as LegacyQueueFlusher
                val config = flusher.config
                val networkStatus = config.networkStatus
                // A null network status is read as "unknown" and the flush goes ahead, so only an
                // explicit disconnected report stops it.
                if (networkStatus != null && !networkStatus.isConnected()) {
                    config.logger.log("Network isn't connected.")
                } else {
                    val storagePath = config.storagePath
                    if (storagePath != null) {
                        val directory = File(storagePath)
                        // Each API key has its own queue file, named after the key with a .tmp
                        // suffix, in the storage directory.
                        val file = File(directory, "${config.apiKey}.tmp")
                        if (Helpers.existsSafely(file, config)) {
                            var queueFile: QueueFile? = null
                            try {
                                val builder = QueueFileBuilder()
                                builder.file = file
                                builder.zero = true
                                queueFile = builder.build()
                                // Sends the stored events batch by batch until the queue is empty.
                                while (queueFile.size != 0) {
                                    val events = ArrayList<PostHogEvent>()
                                    // A new iterator is made for every batch, so reading begins
                                    // again at the head of the queue once the previous batch's
                                    // entries are removed.
                                    val iterator = QueueFileIterator(queueFile)
                                    var count = 0
                                    while (iterator.hasNext()) {
                                        val bytes = iterator.next()
                                        try {
                                            ByteArrayInputStream(bytes).use { stream ->
                                                val serializer = config.serializer()
                                                val event = serializer.parser.read(
                                                    stream.bufferedReader(),
                                                    EventTypeToken().type
                                                ) as PostHogEvent?
                                                if (event != null) {
                                                    events.add(event)
                                                    count++
                                                } else {
                                                    // Entries that parse to null or throw while parsing
                                                    // are passed to discard and are not counted, so
                                                    // count matches the number of events sent.
                                                    flusher.discard(iterator, null)
                                                }
                                            }
                                        } catch (e: Throwable) {
                                            flusher.discard(iterator, e)
                                        }
                                        // Stops reading once a batch is full. For example, with
                                        // maxBatchSize 50 and 120 readable entries, the outer loop
                                        // sends batches of 50, 50 and 20.
                                        if (events.size >= config.maxBatchSize) {
                                            break
                                        }
                                    }
                                    if (events.isNotEmpty()) {
                                        var deleteEntries = true
                                        try {
                                            flusher.api.batch(events)
                                        } catch (e: HttpStatusException) {
                                            // HTTP errors of 400 and above remove the batch from
                                            // the queue, while lower status codes keep it for a
                                            // later attempt. The exception is then rethrown and
                                            // ends the flush at the outer catch.
                                            deleteEntries = e.statusCode >= 400
                                            throw e
                                        } catch (e: IOException) {
                                            // IO errors that count as network errors keep the
                                            // entries so they can be retried, and any other IO
                                            // error drops them.
                                            deleteEntries = !Helpers.isNetworkError(e)
                                            throw e
                                        } finally {
                                            // Drops the sent entries, unless the failure is worth a retry.
                                            if (deleteEntries && count > 0) {
                                                for (i in 1..count) {
                                                    try {
                                                        // Calls remove once for each event sent. If the
                                                        // queue runs out early, the file is deleted and
                                                        // removal stops.
                                                        queueFile.remove()
                                                    } catch (e: NoSuchElementException) {
                                                        Helpers.deleteSafely(file, config)
                                                        break
                                                    } catch (e: Throwable) {
                                                        config.logger.log("Error deleting file: $e.")
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (e: Throwable) {
                                // Every failure, including a rethrown send error, ends the whole
                                // flush with this single log line; the entries left are tried
                                // again on the next run.
                                config.logger.log("Flushing legacy events failed: $e.")
                            } finally {
                                try {
                                    // Errors while closing are swallowed so that closing cannot
                                    // hide the earlier outcome.
                                    queueFile?.close()
                                } catch (ignored: Throwable) {
                                }
                            }
                        }
                    }
                }
            }

            23 -> {
                // Nothing to run for this task.
            }

            else -> {
                // Any tag outside 0 to 23 lands here and treats the target as a LoadQueue.
                val queue = target as LoadQueue
                val pending = queue.pending
                // Runs queued actions in order until the queue is empty or a failure has been
                // recorded.
                while (!pending.isEmpty() && queue.failure == null) {
                    (pending[0] as QueuedAction).action.run()
                    // The head is removed only after its action returns, so an action that throws
                    // stays first in the queue.
                    pending.removeAt(0)
                }
            }
        }
    }

}
