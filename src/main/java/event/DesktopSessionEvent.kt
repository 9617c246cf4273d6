package event

/**
 * The desktop sessions changed.
 */
class DesktopSessionEvent
