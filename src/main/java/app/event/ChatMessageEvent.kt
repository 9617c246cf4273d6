/*
 * Wraps one ChatMessage; as a plain class, it compares by identity, not contents.
 */
package app.event

import ak.im.module.ChatMessage

class ChatMessageEvent(val chatMessage: ChatMessage)
