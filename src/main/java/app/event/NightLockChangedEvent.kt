package app.event

/**
 * The night lock settings changed.
 */
class NightLockChangedEvent
