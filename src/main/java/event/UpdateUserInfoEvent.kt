package event

import ak.im.module.User

/**
 * Asks to upload this user's info user; type says which field changed.
 */
class UpdateUserInfoEvent(val user: User?, val type: Int)
