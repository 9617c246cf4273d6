package events

/**
 * The desktop sessions should reload.
 */
class DesktopSessionsRefreshEvent
