/*
 * Data class carrying one Group, compared and hashed through that Group.
 */
package app.event

import ak.im.module.Group

data class GroupBanSpeakEvent(val group: Group)
