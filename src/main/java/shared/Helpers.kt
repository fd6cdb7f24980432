package shared

import config.SdkConfig
import java.io.File
import java.io.IOException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

object Helpers {
    /** Whether [file] exists; false, logged, when it may not be read. */
    @JvmStatic
    fun existsSafely(file: File, config: SdkConfig) = try {
        file.exists()
    } catch (e: SecurityException) {
        // The exception is only logged; the caller just sees false.
        config.logger.log("Cannot read $file: $e.")
        false
    }

    /** Deletes [file]; a refusal is logged. */
    @JvmStatic
    fun deleteSafely(file: File, config: SdkConfig) {
        try {
            // A false return from delete is not checked; only a security refusal gets logged.
            file.delete()
        } catch (e: SecurityException) {
            config.logger.log("Cannot delete $file: $e.")
        }
    }

    /** Whether [e] is a connection or timeout failure, which a later attempt may get past. */
    @JvmStatic
    fun isNetworkError(e: IOException) = e is SocketException || e is SocketTimeoutException || e is UnknownHostException
}
