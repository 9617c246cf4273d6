package event

import ak.im.module.ChatMessage

/**
 * The image of message, or of the message it quotes, was loaded at size.
 */
class ImageLoadedEvent(val message: ChatMessage, val isRefMsg: Boolean, val isFullSize: Boolean, val size: IntArray?, val fromCache: Boolean)
