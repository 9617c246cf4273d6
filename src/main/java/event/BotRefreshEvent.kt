package event

/**
 * The bot list should reload.
 */
class BotRefreshEvent
