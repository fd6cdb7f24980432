// Shared by the stand-ins in stubs/: completes a gms task from a stand-in's own inputs.
package standin

import com.google.android.gms.tasks.TaskCompletionSource

/** Completes [tcs] with [value], or with an exception when the input it needed is missing. */
@Suppress("UNCHECKED_CAST")
fun complete(tcs: TaskCompletionSource<*>?, value: Any?) {
    val source = tcs as TaskCompletionSource<Any?>? ?: return
    if (value == null) source.trySetException(IllegalArgumentException("Missing input")) else source.setResult(value)
}
