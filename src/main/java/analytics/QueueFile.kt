package analytics

import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File

/** A queue of byte records kept in [file], each stored as its length (4 bytes) and its bytes, head first. */
class QueueFile internal constructor(private val file: File) {
    internal val records = ArrayList<ByteArray>()

    /**
     * The whole file is read here, and a truncated last record makes readFully throw.
     */
    init {
        DataInputStream(file.inputStream().buffered()).use { input ->
            while (input.available() > 0) records.add(ByteArray(input.readInt()).also { input.readFully(it) })
        }
    }

    val size: Int
        get() = records.size

    /** Removes the head record; throws NoSuchElementException when there is none. */
    fun remove() {
        records.removeFirst()
        // Every removal rewrites the file from the records still in memory.
        save()
    }

    internal fun save() {
        // Opening the output stream truncates the file, so save must always write the full list.
        DataOutputStream(file.outputStream().buffered()).use { output ->
            records.forEach {
                // The length goes first, matching the readInt before readFully when the file is
                // read.
                output.writeInt(it.size)
                output.write(it)
            }
        }
    }

    /** Nothing stays open between calls, so there is nothing to release. */
    fun close() {}
}

/** Walks a [QueueFile] from its head; [remove] drops the record returned last. */
class QueueFileIterator(private val queue: QueueFile) : MutableIterator<ByteArray> {
    private var next = 0

    override fun hasNext() = next < queue.records.size

    override fun next() = queue.records.getOrNull(next++) ?: throw NoSuchElementException()

    override fun remove() {
        // Steps next back so the following record is not skipped. If next() returned index 2, next
        // is 3; after the removal, index 2 holds the former index 3.
        queue.records.removeAt(--next)
        queue.save()
    }
}
