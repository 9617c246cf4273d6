package app.event

import ak.im.module.ChatMessage

/**
 * A message changed or went; a null message asks for a refresh of the whole list.
 */
class CipherDeleteEvent private constructor(
    @JvmField val message: ChatMessage?,
    @JvmField val needAdd: Boolean,
    @JvmField val superRefresh: Boolean,
    @JvmField val needRemove: Boolean,
) {
    /** needRemove is true when the message was deleted and should leave the list. */
    constructor(message: ChatMessage?, needRemove: Boolean) : this(message, false, false, needRemove)

    /** needAdd puts a message that is not listed yet into the list. */
    constructor(message: ChatMessage?, needAdd: Boolean, superRefresh: Boolean) : this(message, needAdd, superRefresh, false)

    /** The message, for readers that only get events that carry one. */
    val mMsg: ChatMessage
        get() = message!!
}
