package event

import ak.im.module.ChatMessage

/**
 * The message message was deleted.
 */
class MessageDeleteEvent(@JvmField val message: ChatMessage?)
