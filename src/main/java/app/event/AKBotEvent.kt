package app.event

/**
 * An action on a bot; name and action repeat botName and eventType for older readers.
 */
class AKBotEvent(@JvmField val botName: String?, @JvmField val eventType: String) {
    @JvmField val name: String? = botName
    @JvmField val action: String = eventType
}
