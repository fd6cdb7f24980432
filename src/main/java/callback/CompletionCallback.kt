package callback

/** Told once when a job is done. */
fun interface CompletionCallback {
    /**
     * Called when the job is done; it carries no result.
     */
    fun invoke()
}
