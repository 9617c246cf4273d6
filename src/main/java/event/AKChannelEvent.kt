package event

/**
 * An action eventType on the channel channelName.
 */
class AKChannelEvent(@JvmField val channelName: String?, @JvmField val eventType: String)
