package app.event

import ak.im.module.Group

/**
 * The settings of group group changed.
 */
class GroupChangedEvent2(@JvmField val group: Group?)
