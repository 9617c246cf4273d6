package event

import ak.im.module.User

/**
 * The contact user was deleted; a repeats user for older readers.
 */
class UserDeletedEvent(@JvmField val user: User?) {
    @JvmField val a: User? = user
}
