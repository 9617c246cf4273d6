package event

/**
 * Asks to go back to the main page.
 */
class MainPageEvent
