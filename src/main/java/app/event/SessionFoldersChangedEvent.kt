package app.event

/**
 * The session folders in set changed.
 */
class SessionFoldersChangedEvent(val set: Set<String>)
