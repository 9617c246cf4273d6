/*
 * Data class holding one String; equal instances share that value.
 */
package app.event

data class AddFriendCompleteEvent(val with: String)
