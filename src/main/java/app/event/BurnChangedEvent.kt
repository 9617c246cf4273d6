package app.event

import ak.im.module.Group

/**
 * Burn after reading was allowed or forbidden in group g.
 */
class BurnChangedEvent(val group: Group)
