package events

/**
 * Asks the main screen to show the contacts tab.
 */
class OpenContactsFragmentEvent
