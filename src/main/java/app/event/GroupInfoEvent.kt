package app.event

import ak.im.module.Group

/**
 * The member info visibility of group g changed.
 */
class GroupInfoEvent(val group: Group)
