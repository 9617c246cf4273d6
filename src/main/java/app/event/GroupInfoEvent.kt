package app.event

import ak.im.module.Group

/**
 * The member info visibility of the group changed.
 */
class GroupInfoEvent(val group: Group)
