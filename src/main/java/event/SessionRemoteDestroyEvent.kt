package event

/**
 * The session of group simpleName was destroyed remotely.
 */
class SessionRemoteDestroyEvent(@JvmField val simpleName: String?)
