package app.event

/**
 * Asks the broadcast screen to show its tools menu.
 */
class ShowUtilMenuEvent
