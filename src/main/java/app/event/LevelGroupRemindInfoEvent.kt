/*
 * Data class carrying one Group; its equality and hashCode delegate to that Group.
 */
package app.event

import ak.im.module.Group

data class LevelGroupRemindInfoEvent(val group: Group)
