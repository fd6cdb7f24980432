package storage

import analytics.QueueFile
import java.io.File

/** Opens a [QueueFile]. Removed records are always erased from the file, so [zero] only records the request. */
class QueueFileBuilder {
    @JvmField var zero = false
    @JvmField var file: File? = null

    /**
     * Throws before any I/O when no file was set.
     */
    fun build() = QueueFile(file ?: throw IllegalStateException("No queue file set"))
}
