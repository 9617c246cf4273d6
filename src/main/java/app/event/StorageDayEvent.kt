package app.event

/**
 * How long group messages are kept changed.
 */
class StorageDayEvent
