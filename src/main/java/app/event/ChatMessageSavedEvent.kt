package app.event

import ak.im.module.ChatMessage

/**
 * A chat message was saved and carries its new id.
 */
class ChatMessageSavedEvent(val chatMessage: ChatMessage)
