package event

import ak.im.module.User

/**
 * The contact b was updated.
 */
class UserUpdatedEvent(val b: User)
