package core

import com.google.gson.reflect.TypeToken
import config.SdkConfig
import java.io.File
import logging.LogFormat

/** The push server's endpoints; the library's caller hands one in. */
interface PushApi {
    fun register(record: PushRecord)

    fun unregister(record: PushRecord)

    /** Sends [subscription]; returns why the server blocks it, or null when it is accepted. */
    fun subscribe(subscription: PushSubscription): String?
}

/** Gives the distinct id that push registrations are stored under. */
fun interface Identity {
    /**
     * May return null; the record then carries no distinct id.
     */
    fun distinctId(): String?
}

class PushStore(@JvmField val identity: Identity)

/** A push registration: a distinct id paired with a device token, its provider and extras. */
class PushRecord(
    @JvmField val distinctId: String?,
    private val token: String,
    private val provider: String,
    @JvmField val extras: Map<String, Any?>?,
) {
    fun token() = token

    fun provider() = provider
}

class PushRecordTypeToken : TypeToken<PushRecord>()

/** Keeps the device's push registration in step with the user's distinct id. */
class PushRegistry(@JvmField val config: SdkConfig, @JvmField val store: PushStore, private val api: PushApi) {
    @Volatile private var registration: PushRecord? = null
    @Volatile @JvmField var pendingUnregister: PushRecord? = null
    @Volatile @JvmField var hasPendingUnregister = false

    /** Where a pending unregister is kept; null without a storage path. */
    @JvmField val unregisterFile = lazy { config.storagePath?.let { File(it, "push_unregister.json") } }

    fun currentRegistration() = registration

    /** Registers the token under the stored distinct id, and keeps it as the current registration. */
    fun register(token: String, provider: String, extras: Map<String, Any?>?) {
        // The distinct id is read now, so a later change of identity needs a new register call.
        val record = PushRecord(store.identity.distinctId(), token, provider, extras)
        api.register(record)
        // Stored only after the server call returns; a throwing call leaves the previous
        // registration in place.
        registration = record
    }

    /** Sends the unregister; once it is sent, the pending unregister and its file are cleared. */
    fun sendUnregister(record: PushRecord, isRetry: Boolean) {
        try {
            api.unregister(record)
        } catch (e: Exception) {
            LogFormat.logFailure(if (isRetry) "Push unregister retry failed: " else "Push unregister failed: ", e, '.', config.logger)
            // A failed send keeps the pending unregister and its file, so a retry can send it
            // again.
            return
        }
        pendingUnregister = null
        hasPendingUnregister = false
        // Deleting also drops the stored copy; without a storage path there is no file to delete.
        unregisterFile.value?.delete()
    }
}
