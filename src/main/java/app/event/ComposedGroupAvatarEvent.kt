package app.event

import ak.im.module.Group

/**
 * Data class: events are equal when their Group values are equal, and hashCode matches.
 */
data class ComposedGroupAvatarEvent(val g: Group) {
    /** The group whose avatar was composed. */
    val group: Group
        get() = g
}
