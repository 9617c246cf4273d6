package app.event

import ak.im.module.Group

/**
 * The information or settings of group changed.
 */
class GroupInfoChangedEvent(@JvmField val group: Group?)
