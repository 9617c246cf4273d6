package event

import ak.im.module.ChatMessage

/**
 * A call record message was added to a chat.
 */
class RefreshSipCallMsgEvent(@JvmField val message: ChatMessage?)
