package replay

import com.google.gson.reflect.TypeToken
import com.posthog.PostHogEvent
import config.SdkConfig
import java.io.File
import java.io.IOException
import java.util.Collections

/** The replay event queue: events wait as files in [directory] until they are sent. */
class ReplayEventQueue(@JvmField val config: SdkConfig, @JvmField val directory: File) {
    /** The replay integration once it is installed; null until then. */
    @Volatile @JvmField var integrationHolder: IntegrationHolder? = null

    /** Events kept in memory while no integration can take them. */
    @JvmField val pendingEvents: MutableList<PostHogEvent> = Collections.synchronizedList(ArrayList())

    /**
     * The buffer is a subdirectory of the queue, so moving a file is a rename within one volume.
     */
    @JvmField val fileBuffer = FileBuffer(File(directory, "buffer"), config)

    /** Moves the buffered event files into the queue's directory, oldest first. */
    fun migrateBufferToQueue() {
        // Holding the buffer's lock keeps new names from being added during the move.
        synchronized(fileBuffer.lock) {
            val names = fileBuffer.fileNames
            while (names.isNotEmpty()) {
                // Oldest first. A failed rename throws, and leaves that name and all later ones
                // listed for another try.
                if (!File(fileBuffer.directory, names[0]).renameTo(File(directory, names[0]))) {
                    throw IOException("Could not move ${names[0]} into the queue")
                }
                // A name is dropped only after its rename succeeds, so a failure loses none.
                names.removeAt(0)
            }
        }
    }
}

/** Holds the replay integration, and whether it is active. */
class IntegrationHolder(@JvmField val value: ReplayIntegration) {
    @Volatile @JvmField var active = false

    fun isActive() = active
}

/** Event files written to [directory] but not yet moved into the queue; [fileNames] is guarded by [lock]. */
class FileBuffer(@JvmField val directory: File, @JvmField val config: SdkConfig) {
    @JvmField val lock = Any()
    @JvmField val fileNames = ArrayList<String>()

    init {
        // Creates the parent directories as well; a directory that already exists is fine.
        directory.mkdirs()
    }

    fun depth() = synchronized(lock) { fileNames.size }
}

class ReplayEventTypeToken : TypeToken<PostHogEvent>()
