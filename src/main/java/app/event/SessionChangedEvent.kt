/*
 * Data class holding one String; it has the same shape as AddFriendCompleteEvent but is never
 * equal to it.
 */
package app.event

data class SessionChangedEvent(val with: String)
