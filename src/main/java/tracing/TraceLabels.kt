package tracing

object TraceLabels {
    /**
     * A label of 200 characters keeps its first 127.
     */
    private const val MAX_LENGTH = 127

    /** [label], cut to the longest a trace section label may be. */
    @JvmStatic
    fun truncate(label: String) = if (label.length <= MAX_LENGTH) label else label.substring(0, MAX_LENGTH)
}
