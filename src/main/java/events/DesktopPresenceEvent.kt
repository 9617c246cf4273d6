package events

/**
 * The desktop status shown in the sessions changed.
 */
class DesktopPresenceEvent
