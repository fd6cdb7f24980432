package analytics

import com.google.gson.reflect.TypeToken
import com.posthog.PostHogEvent
import config.SdkConfig
import java.io.IOException

/** Sends a batch of events to the analytics server; the library's caller hands one in. */
fun interface BatchApi {
    fun batch(events: List<PostHogEvent>)
}

/** The server answered a request with [statusCode]. */
class HttpStatusException(@JvmField val statusCode: Int) : IOException("HTTP status $statusCode")

/**
 * A subclass, since TypeToken reads its type from the superclass declaration.
 */
class EventTypeToken : TypeToken<PostHogEvent>()

/** Sends the events that an older SDK version left in its queue file (TaskRunner tag 22). */
class LegacyQueueFlusher(@JvmField val config: SdkConfig, @JvmField val api: BatchApi) {
    /** Logs why the entry [iterator] returned last could not be read, and drops it from the file. */
    fun discard(iterator: QueueFileIterator, e: Throwable?) {
        config.logger.log("Discarding an unreadable legacy event: $e.")
        // Removing through the iterator also rewrites the queue file, so the entry is gone for
        // good.
        iterator.remove()
    }
}
