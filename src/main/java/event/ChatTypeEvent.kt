package event

/**
 * A message came for the chats of type pendingFlag, such as "feedback".
 */
class ChatTypeEvent(val pendingFlag: String?)
