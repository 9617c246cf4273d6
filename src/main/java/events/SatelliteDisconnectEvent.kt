package events

/**
 * A satellite device disconnected.
 */
class SatelliteDisconnectEvent
