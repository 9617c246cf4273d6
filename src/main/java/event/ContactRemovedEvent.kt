package event

import ak.im.module.User

/**
 * The contact user was removed.
 */
class ContactRemovedEvent(@JvmField val user: User?)
