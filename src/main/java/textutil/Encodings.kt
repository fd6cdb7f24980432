package textutil

import java.nio.charset.Charset

object Encodings {
    /** The charset the SDK's files are written in. */
    @JvmField val defaultCharset: Charset = Charsets.UTF_8
}
