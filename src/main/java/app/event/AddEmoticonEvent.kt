package app.event

/**
 * Asks the open chat to pick an image to add as an emoticon.
 */
class AddEmoticonEvent
