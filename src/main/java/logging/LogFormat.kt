package logging

import config.Logger

/** Formats failures for the SDK's logger. */
object LogFormat {
    /** Logs [prefix], then [throwable], then [endChar], as one line through [logger]. */
    @JvmStatic
    fun logFailure(prefix: String, throwable: Throwable?, endChar: Char, logger: Logger) {
        // Nothing separates the parts, and a null throwable prints as "null".
        logger.log(prefix + throwable + endChar)
    }
}
