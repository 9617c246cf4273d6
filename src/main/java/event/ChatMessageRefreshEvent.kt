package event

import ak.im.module.ChatMessage

/**
 * The message msg changed and is redrawn.
 */
class ChatMessageRefreshEvent(val msg: ChatMessage)
