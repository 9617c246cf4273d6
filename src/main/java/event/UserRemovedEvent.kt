package event

import ak.im.module.User

/**
 * The user user was removed.
 */
class UserRemovedEvent(@JvmField val user: User?)
