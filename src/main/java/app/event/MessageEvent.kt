package app.event

import ak.im.module.ChatMessage

/**
 * The message message was burnt or destroyed and leaves the chat.
 */
class MessageEvent(@JvmField val message: ChatMessage?)
