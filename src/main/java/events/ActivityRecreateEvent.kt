package events

/**
 * Asks the main screen to rebuild itself.
 */
class ActivityRecreateEvent
