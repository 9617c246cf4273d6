package event

/**
 * The local data was loaded.
 */
class LocalDataLoadedEvent
