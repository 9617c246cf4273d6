package events

/**
 * The desktop login status changed.
 */
class DesktopStatusEvent
