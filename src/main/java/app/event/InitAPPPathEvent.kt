/*
 * Data class holding one String, so equality follows the string's content.
 */
package app.event

data class InitAPPPathEvent(val come: String)
