/*
 * Volatile, so a flag set on one thread is seen by readers on others.
 */
package state

class OperationState {
    @Volatile @JvmField var cancelled = false
    @Volatile @JvmField var finished = false
}
