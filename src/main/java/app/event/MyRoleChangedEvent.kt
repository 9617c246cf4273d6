package app.event

/**
 * This user's role changed.
 */
class MyRoleChangedEvent
