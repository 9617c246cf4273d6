/*
 * Data class holding one Boolean, so only two distinct values exist by equality.
 */
package app.event

data class SupportCustomServiceChangeEvent(val support: Boolean)
