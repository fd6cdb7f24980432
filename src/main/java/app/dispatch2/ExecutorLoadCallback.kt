package app.dispatch2

import emoji.MetadataRepo
import emojicompat.LoadCallback
import java.util.concurrent.ThreadPoolExecutor

/** Hands the load result on to [callback], then shuts [executor] down, since nothing more runs on it. */
class ExecutorLoadCallback(private val callback: LoadCallback, private val executor: ThreadPoolExecutor) : LoadCallback {
    override fun onLoaded(repo: MetadataRepo) = try {
        callback.onLoaded(repo)
    } finally {
        // In finally, so the executor shuts down even when the callback throws; tasks already
        // queued still run.
        executor.shutdown()
    }

    override fun onFailed(throwable: Throwable?) = try {
        callback.onFailed(throwable)
    } finally {
        executor.shutdown()
    }
}
