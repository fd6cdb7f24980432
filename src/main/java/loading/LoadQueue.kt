package loading

/** Actions waiting for a load; [failure] is set once the load failed, and stops them (TaskRunner's default tag). */
class LoadQueue {
    @JvmField val pending = ArrayList<Any>()
    /**
     * Volatile, so threads reading it see the failure once it is set.
     */
    @Volatile @JvmField var failure: Throwable? = null
}
