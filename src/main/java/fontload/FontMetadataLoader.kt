package fontload

import android.content.Context
import android.provider.FontRequest
import android.provider.FontsContract
import app.dispatch.TaskRunner
import emojicompat.LoadCallback
import java.util.concurrent.Executor

/** Loads the font [request] names from its font provider; the work runs as TaskRunner tag 6. */
class FontMetadataLoader(@JvmField val context: Context, private val request: FontRequest) {
    @JvmField val lock = Any()
    @JvmField var callback: LoadCallback? = null
    @JvmField var executor: Executor? = null

    /** Stores [callback] and loads the font on the executor, or on this thread when there is none. */
    fun load(callback: LoadCallback) {
        // The callback is stored and the executor read under one lock, so cleanUp cannot slip in
        // between them.
        val executor = synchronized(lock) {
            this.callback = callback
            executor
        }
        val task = TaskRunner(this, 6)
        // Without an executor, the load runs on the calling thread and blocks it.
        if (executor != null) executor.execute(task) else task.run()
    }

    /** The provider's first font; a failed fetch throws. */
    fun retrieveFontInfo(): FontsContract.FontInfo {
        val result = FontsContract.fetchFonts(context, null, request)
        // Any status other than OK throws, with the status code in the message.
        if (result.statusCode != FontsContract.FontFamilyResult.STATUS_OK) {
            throw RuntimeException("fetchFonts failed (${result.statusCode})")
        }
        // An OK result that holds no fonts throws as well.
        return result.fonts.firstOrNull() ?: throw RuntimeException("fetchFonts failed (empty result)")
    }

    /** Forgets the callback and executor once loading has ended. */
    fun cleanUp() = synchronized(lock) {
        callback = null
        executor = null
    }
}
