package push

import config.SdkConfig
import core.PushRegistrar

/** Fetches the device's Firebase push token for [registrar] (TaskRunner tag 16). */
class PushTokenRegistrar(config: SdkConfig, @JvmField val registrar: PushRegistrar) {
    /** The config, and the class whose presence shows that Firebase Messaging is on the classpath. */
    @JvmField val holder = Holder(config, "com.google.firebase.messaging.FirebaseMessaging")

    /**
     * CompletionHandler casts value to SdkConfig, so it must stay the config.
     */
    class Holder(@JvmField val value: Any, @JvmField val name: Any)
}
