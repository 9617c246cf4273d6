package app.event

import ak.im.module.ChatMessage

/**
 * A chat message was sent or changed; a second event beside ChatMessageEvent.
 */
class ChatMessageEvent2(val chatMessage: ChatMessage)
