package util

import android.content.Context
import android.net.Uri
import java.io.FileInputStream
import java.io.IOException
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

object IoUtils {
    /** The file behind [uri], memory-mapped for reading; null when it can't be opened. */
    @JvmStatic
    fun mmap(context: Context, uri: Uri): MappedByteBuffer? = try {
        // Closing the descriptor after the map is fine, since the mapping outlives its channel.
        context.contentResolver.openFileDescriptor(uri, "r", null)?.use { descriptor ->
            FileInputStream(descriptor.fileDescriptor).channel.use { it.map(FileChannel.MapMode.READ_ONLY, 0, it.size()) }
        }
    } catch (e: IOException) {
        null
    }
}
