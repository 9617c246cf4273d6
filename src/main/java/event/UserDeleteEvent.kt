package event

import ak.im.module.User

/**
 * The contact user was deleted.
 */
class UserDeleteEvent(val user: User?)
