/*
 * Wraps one Group in a plain class compared by reference, unlike GroupBanSpeakEvent.
 */
package app.event

import ak.im.module.Group

class GroupHolder(val group: Group)
