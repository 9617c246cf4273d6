/*
 * Data class holding one Int count; instances with equal counts compare equal.
 */
package app.event

data class GroupCountChangeEvent(val count: Int)
