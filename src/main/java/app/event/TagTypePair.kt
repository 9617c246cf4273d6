/*
 * Pairs a String tag with an Int type, which defaults to 1 when omitted.
 */
package app.event

class TagTypePair(val tag: String, val type: Int = 1)
