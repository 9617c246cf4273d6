package app.event

import ak.im.module.Group

/**
 * The member list visibility of the group changed.
 */
class GroupStatusEvent(val group: Group)
