package event

/**
 * Whether the customer service bot is shown changed.
 */
class CustomerBotDisplayChangedEvent
