package app.event

import ak.im.module.Group

/**
 * The member list visibility of group g changed.
 */
class GroupStatusEvent(val group: Group)
