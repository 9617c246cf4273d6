package event

/**
 * Messages were sent on to the chosen chats.
 */
class TransmitSuccessEvent
