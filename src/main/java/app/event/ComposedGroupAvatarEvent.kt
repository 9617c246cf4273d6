package app.event

import ak.im.module.Group

/**
 * Data class: events are equal when their Group values are equal, and hashCode matches.
 * group is the group whose avatar was composed.
 */
data class ComposedGroupAvatarEvent(val group: Group)
