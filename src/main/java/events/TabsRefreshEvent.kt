package events

/**
 * The main tabs should be rebuilt.
 */
class TabsRefreshEvent
