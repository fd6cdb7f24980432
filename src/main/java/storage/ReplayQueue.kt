package storage

import com.posthog.PostHogEvent
import config.SdkConfig
import java.util.Collections

/** Replay events held in memory until they are sent. */
class ReplayQueue(@JvmField val config: SdkConfig) {
    /**
     * Each single call locks the list, but iterating it needs an explicit lock on the list.
     */
    @JvmField val buffer: MutableList<PostHogEvent> = Collections.synchronizedList(ArrayList())
}
