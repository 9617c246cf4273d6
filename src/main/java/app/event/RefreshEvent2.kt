package app.event

/**
 * The session folders in set changed.
 */
class RefreshEvent2(val set: Set<String>)
