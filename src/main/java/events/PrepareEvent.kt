package events

/**
 * The sessions were prepared.
 */
class PrepareEvent
