package event

/**
 * The app went to the background or came back; leaveTime is when it left.
 */
class BackgroundStateEvent(val background: Boolean, val leaveTime: Long)
