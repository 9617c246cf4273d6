package event

import ak.im.module.ChatMessage

/**
 * The message message was sent; resend is true for a retry.
 */
class SendMessageEvent(val message: ChatMessage, val resend: Boolean)
