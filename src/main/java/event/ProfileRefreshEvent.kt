package event

/**
 * This user's profile should be redrawn.
 */
class ProfileRefreshEvent
