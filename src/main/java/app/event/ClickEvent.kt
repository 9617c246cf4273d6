package app.event

/**
 * A clickable span in a message was tapped.
 */
class ClickEvent
