package app.event

import ak.im.module.User

/**
 * The last seen settings of user changed.
 */
class LastSeenRefreshEvent(val user: User)
