package app.event

import ak.im.module.Group

/**
 * Burn after reading was allowed or forbidden in the group.
 */
class BurnChangedEvent(val group: Group)
