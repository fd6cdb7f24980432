/*
 * Checks the flusher that tag 22 of TaskRunner runs over the legacy queue file. The flusher reads
 * each stored record and sends the records in batches no larger than maxBatchSize. It removes from
 * the file what it sent, what it could not parse and what a failed send should not keep. store
 * writes the file in the record format the flusher reads. stored reopens the same file through
 * QueueFileBuilder to count what is left, and lines collects every message passed to the config's
 * logger.
 */
package analytics

import app.dispatch.TaskRunner
import com.google.gson.Gson
import com.posthog.PostHogEvent
import config.SdkConfig
import java.io.DataOutputStream
import java.io.File
import java.io.IOException
import java.net.ConnectException
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import storage.QueueFileBuilder

@RunWith(RobolectricTestRunner::class)
class LegacyQueueFlushTest {
    @get:Rule val folder = TemporaryFolder()
    private val lines = mutableListOf<String>()
    private val config by lazy { SdkConfig("key", folder.root.path, { lines.add(it) }, maxBatchSize = 2) }
    private val file by lazy { File(folder.root, "key.tmp") }

    /**
     * Each record is an int length followed by one byte per character. writeBytes keeps only the
     * low byte of each char, so the length matches the bytes written for any string, and ASCII
     * JSON survives intact. Opening the output stream truncates the file, so each call replaces
     * the whole queue.
     */
    private fun store(vararg records: String) = DataOutputStream(file.outputStream()).use { output ->
        records.forEach {
            output.writeInt(it.length)
            output.writeBytes(it)
        }
    }

    private fun event(name: String) = Gson().toJson(PostHogEvent(name, "user"))

    /**
     * size is the number of entries still in the file after the flusher ran.
     */
    private fun stored() = QueueFileBuilder().apply { file = this@LegacyQueueFlushTest.file }.build().size

    @Test
    fun storedEventsAreSentInBatchesAndRemoved() {
        store(event("a"), event("b"), event("c"))
        val batches = mutableListOf<List<String>>()
        // With maxBatchSize = 2, three stored events go out as [a, b] and then [c]. After the
        // second batch the file is empty.
        TaskRunner(LegacyQueueFlusher(config) { events -> batches.add(events.map { it.event }) }, 22).run()
        assertEquals(listOf(listOf("a", "b"), listOf("c")), batches)
        assertEquals(0, stored())
    }

    @Test
    fun failedSendKeepsEntriesOnlyWhenARetryMayWork() {
        // One event is stored and the send fails in a different way each round. A 500 status and
        // an IOException drop the entry, so kept is 0. A 304 status and a ConnectException keep
        // it, so kept is 1. The truncating store resets the file to one entry each round.
        for ((error, kept) in listOf(HttpStatusException(500) to 0, HttpStatusException(304) to 1, ConnectException() to 1, IOException("disk") to 0)) {
            store(event("a"))
            TaskRunner(LegacyQueueFlusher(config) { throw error }, 22).run()
            assertEquals(kept, stored())
            // Each failure logs exactly one line that embeds the error's toString. removeLast
            // checks only the line from this round.
            assertEquals("Flushing legacy events failed: $error.", lines.removeLast())
        }
    }

    @Test
    fun unreadableEntriesAreDiscarded() {
        // "{" fails to parse and "null" parses to no event. Each of the two gets its own discard
        // line, and neither reaches the sender.
        store("{", "null", event("a"))
        val sent = mutableListOf<String>()
        TaskRunner(LegacyQueueFlusher(config) { events -> events.forEach { sent.add(it.event) } }, 22).run()
        assertEquals(listOf("a"), sent)
        assertEquals(0, stored())
        assertEquals(2, lines.count { it.startsWith("Discarding an unreadable legacy event") })
    }
}
