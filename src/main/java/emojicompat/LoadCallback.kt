package emojicompat

import emoji.MetadataRepo

/** Told how loading the emoji font ended. */
interface LoadCallback {
    fun onLoaded(repo: MetadataRepo)

    /**
     * The throwable is nullable, so a handler cannot count on a cause.
     */
    fun onFailed(throwable: Throwable?)
}
