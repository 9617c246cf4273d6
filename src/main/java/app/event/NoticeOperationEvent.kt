package app.event

import ak.im.module.Notice

/**
 * The user answered a group notice: [operation] is "allow" or "reject".
 */
class NoticeOperationEvent(@JvmField val notice: Notice, @JvmField val operation: String)
