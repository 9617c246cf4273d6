package events

import ak.im.module.User

/**
 * Asks to upload field publicInfo of this user's info; user is the copy before.
 */
class UserPublicInfoEvent(@JvmField val user: User?, @JvmField val publicInfo: Int)
