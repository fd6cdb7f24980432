package emoji

/** An action waiting in a load queue. */
class QueuedAction(@JvmField val action: Runnable)
