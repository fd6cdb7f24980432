package activity

/** Holds one runnable until it has run (TaskRunner tag 12). */
class RunnableSlot(@JvmField var runnable: Runnable?)
