package event

import ak.im.module.User

/**
 * The user user was removed.
 */
class MemberRemovedEvent(@JvmField val user: User)
