/*
 * Checks push registration through three dispatchers. Tag 27 of DispatchTask changes the id a
 * PushRegistry registers under. Tag 16 of TaskRunner sends the Firebase token through
 * PushTokenRegistrar. Tag 25 of DispatchRunnable retries a blocked subscription for the listed
 * apps. The fake api turns each call into a line in calls. Its unregister reads
 * push_unregister.json from the storage folder when it is called, so that file must already be
 * written at that point.
 */
package push

import android.os.Looper
import app.dispatch.DispatchTask
import app.dispatch.TaskRunner
import app.dispatch2.DispatchRunnable
import callback.CompletionCallback
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.messaging.FirebaseMessaging
import config.SdkConfig
import core.PushApi
import core.PushRecord
import core.PushRegistrar
import core.PushRegistry
import core.PushStore
import core.PushSubscription
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PushTest {
    @get:Rule val folder = TemporaryFolder()
    private val lines = mutableListOf<String>()
    private val config by lazy { SdkConfig("key", folder.root.path, { lines.add(it) }) }
    private val calls = mutableListOf<String>()
    /**
     * Each call is recorded as one line, with the fields the test checks.
     */
    private val api = object : PushApi {
        override fun register(record: PushRecord) {
            calls.add("register ${record.distinctId} ${record.token()}")
        }

        override fun unregister(record: PushRecord) {
            // The pending unregister is read back from disk, which shows what was saved before the
            // call.
            calls.add("unregister " + File(folder.root, "push_unregister.json").readText())
        }

        override fun subscribe(subscription: PushSubscription): String? {
            calls.add("subscribe ${subscription.appId()} ${subscription.token} ${subscription.platform}")
            return null
        }
    }

    @Test
    fun changedIdUnregistersTheTokenAndRegistersItAgain() {
        // The store always yields "old", so every registration is made under that id.
        val registry = PushRegistry(config, PushStore { "old" }, api)
        registry.register("token", "fcm", null)
        // An id that differs from the stored one unregisters the token under "new" and then
        // registers it again.
        DispatchTask(27, registry, "new").run()
        // The matching id registers again without an unregister. Afterwards no pending unregister
        // remains, either in memory or on disk.
        DispatchTask(27, registry, "old").run()
        val unregister = """unregister {"distinctId":"new","token":"token","provider":"fcm"}"""
        assertEquals(listOf("register old token", unregister, "register old token", "register old token"), calls)
        assertFalse(registry.hasPendingUnregister || File(folder.root, "push_unregister.json").exists())
    }

    @Test
    fun firebaseTokenIsSubscribedOnlyWithAProjectId() {
        val registrar = PushTokenRegistrar(config, PushRegistrar(config, api))
        FirebaseMessaging.getInstance().currentToken = "device"
        // No FirebaseApp exists yet, so the run only logs that Firebase is not initialized.
        TaskRunner(registrar, 16).run()
        FirebaseApp.initializeApp(FirebaseOptions(" "))
        // A blank project id is treated as missing, so the run only logs and does not subscribe.
        TaskRunner(registrar, 16).run()
        FirebaseApp.initializeApp(FirebaseOptions("project"))
        TaskRunner(registrar, 16).run()
        // The subscription reaches calls only after the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(
            listOf(
                "Firebase is not initialized, skipping push token registration: " +
                    "java.lang.IllegalStateException: Default FirebaseApp is not initialized in this process..",
                "Firebase project id is missing, skipping push token registration.",
            ),
            lines,
        )
        assertEquals(listOf("subscribe project device android"), calls)
    }

    @Test
    fun blockedSubscriptionOfAGivenAppIsClearedSavedAndRegistered() {
        val registrar = PushRegistrar(config, api)
        var done = 0
        val onDone = CompletionCallback { done++ }
        // With no subscription there is nothing to retry, but onDone still runs.
        DispatchRunnable(registrar, setOf("app"), onDone, 25).run()
        registrar.subscription = PushSubscription("other", "token", "android", "blocked")
        // This subscription belongs to an app that is not in the set, so nothing is subscribed.
        DispatchRunnable(registrar, setOf("app"), onDone, 25).run()
        assertEquals(emptyList<String>(), calls)
        registrar.subscription = PushSubscription("app", "token", "android", "blocked")
        registrar.failureCount = 3
        registrar.waiting = true
        // The matching blocked subscription is subscribed again and failureCount is reset. Because
        // onDone ran on all three calls, done is 3.
        DispatchRunnable(registrar, setOf("app"), onDone, 25).run()
        assertEquals(3, done)
        assertEquals(listOf("subscribe app token android"), calls)
        assertEquals(0, registrar.failureCount)
        registrar.subscription = null
        // Dropping the in-memory copy forces a load from storage, which must hold the subscription
        // with its blocked reason cleared.
        assertNull(registrar.loadSubscription()!!.blockedReason())
    }
}
