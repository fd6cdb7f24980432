package core

/** What the server allows: whether replay is on, and the screens it must not record. */
class RemoteSettings(@JvmField val replayEnabled: Boolean, private val blockedScreens: Set<String> = emptySet()) {
    /**
     * A null name is always allowed, since the set holds no nulls.
     */
    fun allowsScreen(name: String?) = name !in blockedScreens
}
