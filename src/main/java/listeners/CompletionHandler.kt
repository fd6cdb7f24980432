package listeners

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import config.SdkConfig
import logging.LogFormat
import push.PushTokenRegistrar

/** Hands the token of a finished token task to [callback] with [projectId]; a failure is logged. */
class CompletionHandler(
    @JvmField val callback: (String, String) -> Unit,
    @JvmField val projectId: String,
    @JvmField val holder: PushTokenRegistrar.Holder,
    @JvmField val kind: Int,
) : OnCompleteListener<String> {
    override fun onComplete(task: Task<String>) {
        if (task.isSuccessful) {
            // The task's result is the token; the project id passes through unchanged.
            callback(task.result, projectId)
        } else {
            // holder.value has to be the SdkConfig, or this cast throws.
            LogFormat.logFailure("Failed to fetch the Firebase push token: ", task.exception, '.', (holder.value as SdkConfig).logger)
        }
    }
}
