package app.event

/**
 * The server's support for bots or channels changed.
 */
class BotSupportEvent
