package events

/**
 * This user's info should be redrawn.
 */
class MineInfoEvent
