package events

/**
 * The session with with was destroyed remotely.
 */
class SingleSessionRemoteDestroyEvent(@JvmField val with: String)
