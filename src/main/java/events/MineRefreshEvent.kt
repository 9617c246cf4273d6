package events

/**
 * This user's info changed.
 */
class MineRefreshEvent
