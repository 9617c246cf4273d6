package event

import ak.im.module.User

/**
 * The contact user was updated.
 */
class UserUpdatedEvent(val user: User)
