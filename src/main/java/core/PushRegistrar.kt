package core

import com.google.gson.reflect.TypeToken
import config.SdkConfig
import java.io.File
import logging.LogFormat

/** The device's push subscription for one app id; [blockedReason] is why the server refuses it. */
class PushSubscription(
    private val appId: String,
    @JvmField val token: String,
    @JvmField val platform: String,
    private val blockedReason: String?,
) {
    fun appId() = appId

    fun blockedReason() = blockedReason

    companion object {
        /**
         * A copy with only the reason replaced; a null reason leaves it unblocked.
         */
        fun withBlockedReason(subscription: PushSubscription, reason: String?) =
            PushSubscription(subscription.appId, subscription.token, subscription.platform, reason)
    }
}

class SubscriptionTypeToken : TypeToken<PushSubscription>()

/** Subscribes the device's push token with the push server, backing off after failures. */
class PushRegistrar(@JvmField val client: SdkConfig, private val api: PushApi) {
    /**
     * Volatile, since it is written by submitToken and register and read by loadSubscription.
     */
    @Volatile @JvmField var subscription: PushSubscription? = null
    /**
     * Lazy, so the storage path is read on first use; null when there is no storage path.
     */
    @JvmField val subscriptionFile = lazy { client.storagePath?.let { File(it, "push_subscription.json") } }
    @JvmField var failureCount = 0
    @JvmField var retryAt = 0L
    @JvmField var waiting = false

    /** The subscription in memory, else the one stored in [subscriptionFile], else null. */
    fun loadSubscription(): PushSubscription? {
        // The subscription in memory wins over the stored file.
        subscription?.let { return it }
        val file = subscriptionFile.value?.takeIf { it.exists() } ?: return null
        return file.bufferedReader(Charsets.UTF_8).use {
            // The result is cached even when the file's JSON parses to null.
            client.serializer().parser.read(it, SubscriptionTypeToken().type) as PushSubscription?
        }.also { subscription = it }
    }

    /** Subscribes [token] for the app [appId] on [platform]. */
    fun submitToken(token: String?, appId: String?, platform: String) {
        // Without both a token and an app id, nothing is stored or sent.
        if (token == null || appId == null) return
        subscription = PushSubscription(appId, token, platform, null)
        register(false)
    }

    /** Sends the subscription, unless it is blocked or, without [force], a wait or backoff is running. */
    fun register(force: Boolean) {
        val current = subscription ?: return
        // A blocked subscription is never sent, even with force.
        if (current.blockedReason() != null || (!force && (waiting || System.currentTimeMillis() < retryAt))) return
        try {
            // A non-null answer is the server's block reason; keeping it stops every later send.
            api.subscribe(current)?.let { subscription = PushSubscription.withBlockedReason(current, it) }
            failureCount = 0
        } catch (e: Exception) {
            failureCount++
            retryAt = System.currentTimeMillis() + (1000L shl minOf(failureCount, 10))
            LogFormat.logFailure("Push subscription failed: ", e, '.', client.logger)
        }
    }
}
