/*
 * Finds a font's emoji metadata by walking the OpenType table directory to the 'meta' table, then
 * its data maps to the 'Emji' entry; the caller's buffer position is left untouched.
 */
package fonts

import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder

object FontSupport {
    private const val META_TAG = 0x6D657461 // "meta"
    private const val EMOJI_TAG = 0x456D6A69 // "Emji"

    /** The data of the 'Emji' entry in the font's OpenType 'meta' table; throws when the font has none. */
    @JvmStatic
    fun readMetadata(font: ByteBuffer): ByteBuffer {
        val buffer = font.duplicate().order(ByteOrder.BIG_ENDIAN)
        val tableCount = buffer.getShort(4).toInt() and 0xFFFF
        for (table in 0 until tableCount) {
            // Table records follow the 12-byte header, 16 bytes each (tag, checksum, offset,
            // length); e.g. table 2 starts at 44.
            val record = 12 + 16 * table
            if (buffer.getInt(record) != META_TAG) continue
            val meta = buffer.getInt(record + 8)
            for (entry in 0 until buffer.getInt(meta + 12)) {
                // Data maps start 16 bytes into the table, 12 bytes each: tag, offset from the
                // table, length.
                val map = meta + 16 + 12 * entry
                if (buffer.getInt(map) == EMOJI_TAG) {
                    buffer.position(meta + buffer.getInt(map + 4))
                    return buffer.slice().limit(buffer.getInt(map + 8))
                }
            }
        }
        throw IOException("The font has no emoji metadata.")
    }
}
