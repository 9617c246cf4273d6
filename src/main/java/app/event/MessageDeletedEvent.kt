package app.event

import ak.im.module.ChatMessage

/**
 * The message chatMessage was deleted.
 */
class MessageDeletedEvent(val chatMessage: ChatMessage)
