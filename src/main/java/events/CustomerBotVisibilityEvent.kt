package events

/**
 * Whether the customer service bot is shown changed.
 */
class CustomerBotVisibilityEvent
