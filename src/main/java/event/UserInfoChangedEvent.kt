package event

import ak.im.module.User

/**
 * The info of user changed; refresh asks the views to redraw.
 */
class UserInfoChangedEvent(val refresh: Boolean, @JvmField val user: User?)
