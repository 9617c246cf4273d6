package event

/**
 * An action on the chat name, as for bots.
 */
class ChatNameActionEvent(@JvmField val name: String, @JvmField val action: String)
