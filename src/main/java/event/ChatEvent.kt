package event

/**
 * Something changed in the chat.
 */
class ChatEvent
