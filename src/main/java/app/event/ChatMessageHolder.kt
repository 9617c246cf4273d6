/*
 * Wraps one ChatMessage like ChatMessageEvent, but is a distinct type that compares by identity.
 */
package app.event

import ak.im.module.ChatMessage

class ChatMessageHolder(val msg: ChatMessage)
