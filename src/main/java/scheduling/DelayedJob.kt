package scheduling

/** Work that runs after a delay (TaskRunner tag 19); the library's caller hands one in. */
fun interface DelayedJob {
    /**
     * Takes no arguments and returns nothing.
     */
    fun perform()
}
