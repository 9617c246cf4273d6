package event

import ak.im.module.User

/**
 * The contact user was deleted.
 */
class UserDeletedEvent(@JvmField val user: User?)
