package event

import ak.im.module.User

/**
 * The user user who is not a contact was updated; needRefresh may be set before posting.
 */
class StrangerUserEvent(@JvmField var needRefresh: Boolean, @JvmField val user: User)
