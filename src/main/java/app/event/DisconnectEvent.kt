package app.event

/**
 * The key device was disconnected.
 */
class DisconnectEvent
