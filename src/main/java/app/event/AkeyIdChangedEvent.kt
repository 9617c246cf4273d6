package app.event

/**
 * This account's ID changed, so the shown ID is redrawn.
 */
class AkeyIdChangedEvent
