/*
 * Runs one of many small jobs on a thread, picked by an integer kind, with up to three untyped
 * slots as inputs. On run(), the branch for that kind casts the slots to the types it expects and
 * does its work. Kind 0 starts emoji font metadata loading on a given executor, and kinds 3 to 20
 * only forward the slots to static helpers. Kinds 21 to 23 start, stop, snapshot or detach session
 * replay, and the rest submit or re-register a push subscription. The caller must fill the slots
 * in the order the chosen branch reads them, or the cast fails with ClassCastException when run.
 */
package app.dispatch2

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.webkit.ClientCertRequest
import android.webkit.WebResourceRequest
import android.webkit.WebView

import androidx.fragment.app.E0_2
import androidx.fragment.app.s0_2

import callback.CompletionCallback

import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.gms.tasks.TaskCompletionSource
import com.google.firebase.FirebaseApp
import com.google.firebase.appcheck.safetynet.internal.SafetyNetAppCheckProvider
import com.google.firebase.crashlytics.internal.common.CrashlyticsCore
import com.google.firebase.firestore.FirebaseFirestoreException
import com.google.firebase.firestore.LoadBundleTask
import com.google.firebase.firestore.bundle.BundleReader
import com.google.firebase.firestore.core.AsyncEventListener
import com.google.firebase.firestore.core.FirestoreClient
import com.google.firebase.firestore.util.AsyncQueue

import core.PushRegistrar
import core.PushSubscription
import core.RemoteSettings
import core.SubscriptionTypeToken

import emojicompat.LoadCallback
import emojiconfig.DefaultConfigFactory
import emojiinit.BackgroundFontLoader

import fontload.FontMetadataLoader

import io.flutter.plugins.firebase.auth.FlutterFirebaseAuthUser
import io.flutter.plugins.firebase.auth.GeneratedAndroidFirebaseAuth
import io.flutter.plugins.firebase.core.FlutterFirebaseCorePlugin
import io.flutter.plugins.firebase.crashlytics.FlutterFirebaseCrashlyticsPlugin
import io.flutter.plugins.firebase.firestore.FlutterFirebaseFirestorePlugin
import io.flutter.plugins.firebase.firestore.GeneratedAndroidFirebaseFirestore
import io.flutter.plugins.firebase.functions.FlutterFirebaseFunctionsPlugin
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingPlugin
import io.flutter.plugins.webviewflutter.WebViewClientProxyApi

import ioutil.Closeables

import java.io.BufferedWriter
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import java.util.concurrent.Callable
import java.util.concurrent.Executor
import java.util.concurrent.Semaphore
import java.util.concurrent.ThreadPoolExecutor

import logging.LogFormat

import replay.SessionReplay

import replayview.ViewObservers

import viewutil.ViewChecks

/**
 * Holds three positional slots and a kind. Nothing is checked at construction, so a wrong pairing
 * only shows when run() executes.
 */
class DispatchRunnable(
   @JvmField val first: Any?,
   @JvmField val second: Any?,
   @JvmField val third: Any?,
   @JvmField val kind: Int
) : Runnable {

   override fun run() {
      // Any kind not listed, including negative values or values above 24, falls to the else
      // branch, which treats the slots as push registration inputs.
      when (kind) {
         0 -> {
            val fontLoader = first as BackgroundFontLoader
            val callback = second as LoadCallback
            val executor = third as ThreadPoolExecutor

            try {
               // A null config is turned into an exception so that it reaches the same catch as
               // any other failure below.
               val config = DefaultConfigFactory.create(fontLoader.context)
               if (config == null) {
                  throw RuntimeException("EmojiCompat font provider not available on this device.")
               }

               // If the config's loader is not a FontMetadataLoader, the ClassCastException is
               // caught below and reported through onFailed.
               val metadataLoader = config.metadataLoader as FontMetadataLoader

               // The executor is assigned while holding the loader's lock, and before load() is
               // called, so that code reading it under the same lock sees the value.
               synchronized(metadataLoader.lock) {
                  metadataLoader.executor = executor
               }

               config.metadataLoader.load(ExecutorLoadCallback(callback, executor))
            } catch (e: Throwable) {
               // On any failure the callback hears of it and the executor is shut down. On success
               // the executor is left running for the load.
               callback.onFailed(e)
               executor.shutdown()
            }
         }
         1 -> {
            val container = first as ViewGroup
            val view = second as View
            val effect = third as androidx.fragment.app.e_2
            // Ends the transition begun on this view, so the container can finish removing it.
            container.endViewTransition(view)
            effect.c.a.c(effect)
         }
         2 -> {
            val enteringOperation = first as E0_2
            val exitingOperation = second as E0_2
            val transitionEffect = third as androidx.fragment.app.n_2
            val inFragment = enteringOperation.c
            val outFragment = exitingOperation.c
            val isPop = transitionEffect.o_2
            // For a pop, the outgoing fragment's enter callback is queried; otherwise the incoming
            // one's is.
            val transitionImpl = s0_2.a
            // The callback is looked up but its result is not used.
            if (isPop) {
               outFragment.getEnterTransitionCallback()
            } else {
               inFragment.getEnterTransitionCallback()
            }
         }
         3 -> {
            // Kinds 3 to 20 pass the slots straight through in slot order. The casts are nullable,
            // so null slots reach the target unchanged, but a non-null value of another type
            // throws.
            SafetyNetAppCheckProvider.c(first as GoogleApiAvailability?, second as Context?, third as TaskCompletionSource<Any?>?)
         }
         4 -> {
            CrashlyticsCore.i(first as CrashlyticsCore?, second as Throwable?, third as Map<String, Any?>?)
         }
         5 -> {
            AsyncEventListener.a(first as AsyncEventListener<Any?>?, second, third as FirebaseFirestoreException?)
         }
         6 -> {
            FirestoreClient.c(first as FirestoreClient?, second as BundleReader?, third as LoadBundleTask?)
         }
         7 -> {
            FirestoreClient.e(first as FirestoreClient?, second as List<Any?>?, third as TaskCompletionSource<Any?>?)
         }
         8 -> {
            FirestoreClient.i(first as FirestoreClient?, second as String?, third as TaskCompletionSource<Any?>?)
         }
         9 -> {
            AsyncQueue.b(first as Runnable?, second as Array<Throwable?>?, third as Semaphore?)
         }
         10 -> {
            AsyncQueue.c(first as Callable<Any?>?, second as Executor?, third as TaskCompletionSource<Any?>?)
         }
         11 -> {
            FlutterFirebaseAuthUser.F(
               first as GeneratedAndroidFirebaseAuth.AuthPigeonFirebaseApp?,
               second as GeneratedAndroidFirebaseAuth.Result<Any?>?,
               third as Boolean?
            )
         }
         12 -> {
            FlutterFirebaseCorePlugin.n(first as FlutterFirebaseCorePlugin?, second as FirebaseApp?, third as TaskCompletionSource<Any?>?)
         }
         13 -> {
            // Here the completion source is the second slot and the app is the third, unlike kind
            // 12, so slot order must follow each target's parameters.
            FlutterFirebaseCrashlyticsPlugin.e(first as FlutterFirebaseCrashlyticsPlugin?, second as TaskCompletionSource<Any?>?, third as FirebaseApp?)
         }
         14 -> {
            FlutterFirebaseFirestorePlugin.H(
               first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?,
               second as List<Any?>?,
               third as GeneratedAndroidFirebaseFirestore.Result<Any?>?
            )
         }
         15 -> {
            FlutterFirebaseFirestorePlugin.y(
               first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?,
               second as GeneratedAndroidFirebaseFirestore.PersistenceCacheIndexManagerRequest?,
               third as GeneratedAndroidFirebaseFirestore.Result<Any?>?
            )
         }
         16 -> {
            FlutterFirebaseFirestorePlugin.L(
               first as GeneratedAndroidFirebaseFirestore.FirestorePigeonFirebaseApp?,
               second as String?,
               third as GeneratedAndroidFirebaseFirestore.Result<Any?>?
            )
         }
         17 -> {
            FlutterFirebaseFunctionsPlugin.a(first as FlutterFirebaseFunctionsPlugin?, second as Map<String, Any?>?, third as TaskCompletionSource<Any?>?)
         }
         18 -> {
            FlutterFirebaseMessagingPlugin.p(first as FlutterFirebaseMessagingPlugin?, second as Map<String, Any?>?, third as TaskCompletionSource<Any?>?)
         }
         19 -> {
            WebViewClientProxyApi.WebViewClientImpl.e(first as WebViewClientProxyApi.WebViewClientImpl?, second as WebView?, third as WebResourceRequest?)
         }
         20 -> {
            WebViewClientProxyApi.WebViewClientImpl.s(first as WebViewClientProxyApi.WebViewClientImpl?, second as WebView?, third as ClientCertRequest?)
         }
         21 -> {
            val replay = first as SessionReplay
            // If replay is disabled locally, or the remote settings are missing or off, a running
            // replay is stopped. Only when both allow it does the screen check decide between
            // stopping and starting.
            val settings = second as RemoteSettings?
            val screenName = third as String?
            if (!replay.options.enabled) {
               if (replay.isRunning) {
                  replay.stop()
               }
            } else if (settings != null && settings.replayEnabled) {
               if (!settings.allowsScreen(screenName)) {
                  if (replay.isRunning) {
                     replay.stop()
                  }
               } else {
                  // An allowed screen always gets a fresh run: for example, a replay already
                  // running is stopped and then started with false, not left going.
                  if (replay.isRunning) {
                     replay.stop()
                  }

                  replay.start(false)
               }
            } else if (replay.isRunning) {
               replay.stop()
            }
         }
         22 -> {
            val replay = first as SessionReplay
            val view = second as View?
            val window = third as Window?

            try {
               // The references are weak, so this call does not keep the view or window reachable.
               // Either slot may be null.
               SessionReplay.generateSnapshot(replay, WeakReference<View>(view), WeakReference<Window>(window))
            } catch (e: Throwable) {
               // Every snapshot error is logged and swallowed, so run() returns normally.
               LogFormat.logFailure(
                  "Session Replay generateSnapshot failed: ", e, '.', replay.options.logger
               )
            }
         }
         23 -> {
            val view = first as View
            val observers = second as ViewObservers
            val replay = third as SessionReplay
            // Listeners are removed only from a view that passes the observe check and is still
            // attached to a window.
            if (ViewChecks.canObserve(view) && view.isAttachedToWindow) {
               try {
                  // The draw listener is always removed, while the layout listener is optional and
                  // skipped when null. Any error during removal is logged.
                  view.viewTreeObserver?.removeOnDrawListener(observers.drawListener)

                  val layoutListener = observers.layoutListener
                  if (layoutListener != null) {
                     view.viewTreeObserver?.removeOnGlobalLayoutListener(layoutListener)
                  }
               } catch (e: Throwable) {
                  LogFormat.logFailure(
                     "Removing the viewTreeObserver failed: ", e, '.', replay.options.logger
                  )
               }
            }
         }
         // Submits the token from the second slot and the value from the third, with the platform
         // fixed as "android". Both slots may be null.
         24 -> {
            (first as PushRegistrar).submitToken(second as String?, third as String?, "android")
         }
         else -> {
            // Expects a registrar, a set of app ids and a completion callback.
            val registrar = first as PushRegistrar
            val appIds = second as Set<Any?>
            val onDone = third as CompletionCallback

            // The finally block runs onDone on every path, including the early return and any
            // exception thrown by registration.
            try {
               val subscription = registrar.loadSubscription()
               // Work is done only for a stored subscription whose app id is in the set. For
               // example, with the set {"a"} and a stored app id "b", it returns at once but still
               // calls onDone.
               if (subscription == null || !appIds.contains(subscription.appId())) {
                  return
               }

               // A blocked reason is cleared in memory first and then written to disk. A
               // subscription with no blocked reason skips the write but is still re-registered.
               if (subscription.blockedReason() != null) {
                  val updated = PushSubscription.withBlockedReason(subscription, null)
                  registrar.subscription = updated
                  val file = registrar.subscriptionFile.value as File?
                  if (file != null) {
                     // A failed write is only logged; re-registration still follows.
                     try {
                        // Creates missing parent folders so that opening the stream does not fail
                        // on a fresh install path.
                        file.parentFile?.mkdirs()

                        val stream = FileOutputStream(file)

                        try {
                           val codec = registrar.client.serializer()
                           val writer = BufferedWriter(OutputStreamWriter(stream, Charsets.UTF_8), DEFAULT_BUFFER_SIZE)

                           // Writes the updated subscription as UTF-8 JSON, using the type token
                           // so the codec knows the full declared type.
                           codec.json.toJson(updated, SubscriptionTypeToken().type, writer)
                           writer.flush()
                        } catch (e: Throwable) {
                           // On a write error the stream is closed with the error attached, then
                           // the error is rethrown to the outer catch, which logs it.
                           Closeables.closeAfterError(stream, e)
                           throw e
                        }

                        // Closed here only on success, since the error path already closed it.
                        stream.close()
                     } catch (e: Throwable) {
                        registrar.client.logger.log("Failed to persist push subscription: " + e + ".")
                     }
                  }
               }

               // Resets the failure count, retry time and waiting flag so the registration below
               // starts with no backoff carried over.
               registrar.failureCount = 0
               registrar.retryAt = 0L
               registrar.waiting = false
               registrar.client.logger.log("Push app_id " + subscription.appId() + " became registerable; re-registering.")
               // Registration runs whether or not a blocked reason was cleared, as long as the app
               // id matched.
               registrar.register(true)
            } finally {
               onDone.invoke()
            }
         }
      }
   }
}
