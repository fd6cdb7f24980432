package core

/** Refreshes what its owner shows (TaskRunner tag 4); the library's caller hands one in. */
fun interface Refresher {
    /**
     * Takes no arguments; what gets refreshed is up to the implementation.
     */
    fun refresh()
}
