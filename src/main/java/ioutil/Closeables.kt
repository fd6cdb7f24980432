package ioutil

import java.io.Closeable

object Closeables {
    /** Closes [closeable] after [error]; a failure to close is added to [error] as suppressed. */
    @JvmStatic
    fun closeAfterError(closeable: Closeable, error: Throwable) {
        try {
            closeable.close()
        } catch (e: Throwable) {
            // The original error stays the one thrown, and a close failure never replaces it.
            error.addSuppressed(e)
        }
    }
}
