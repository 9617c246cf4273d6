package event

import ak.im.module.Group

/**
 * Group group changed, or null when only the list did.
 */
class GroupChangedEvent(@JvmField val group: Group?)
