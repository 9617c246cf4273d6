package event

/**
 * A party of a conference call was muted or unmuted.
 */
class CallMuteChangedEvent
