package event

import ak.im.module.ChatMessage

/**
 * The quoted message message was removed.
 */
class QuoteMessageRemovedEvent(@JvmField val message: ChatMessage?)
