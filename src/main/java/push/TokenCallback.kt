package push

import app.dispatch2.DispatchRunnable

/** Submits a fetched push token and its project id to the registrar, for platform "android" (DispatchRunnable kind 24). */
class TokenCallback(@JvmField val registrar: PushTokenRegistrar, @JvmField val kind: Int) : (String, String) -> Unit {
    /**
     * Runs at once, on the thread that delivered the token.
     */
    override fun invoke(token: String, projectId: String) = DispatchRunnable(registrar.registrar, token, projectId, 24).run()
}
