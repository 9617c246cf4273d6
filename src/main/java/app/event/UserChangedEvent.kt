package app.event

import ak.im.module.User

/**
 * A user was added or changed, or null.
 */
class UserChangedEvent(@JvmField val user: User?)
