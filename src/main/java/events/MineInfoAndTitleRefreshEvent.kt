package events

/**
 * This user's info and the title bar should be redrawn.
 */
class MineInfoAndTitleRefreshEvent
