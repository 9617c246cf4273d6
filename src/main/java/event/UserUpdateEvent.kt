package event

import ak.im.module.User

/**
 * The user user was updated; isSelf is true when this app changed it.
 */
class UserUpdateEvent(val isSelf: Boolean, user: User?) {
    /** Never null: the user is required when the event is made. */
    @JvmField val user: User = requireNotNull(user)
}
