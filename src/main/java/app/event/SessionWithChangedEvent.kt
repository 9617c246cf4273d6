package app.event

/**
 * The sessions with these peers changed; "all" means every session.
 */
class SessionWithChangedEvent(val with: Set<String>)
