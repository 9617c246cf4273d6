package events

/**
 * A satellite device connected.
 */
class MineStatusEvent
