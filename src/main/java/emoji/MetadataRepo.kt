package emoji

import android.graphics.Typeface
import java.nio.ByteBuffer

/** A loaded emoji font: its typeface and the emoji metadata it carries. */
class MetadataRepo(@JvmField val typeface: Typeface, @JvmField val metadata: ByteBuffer)
