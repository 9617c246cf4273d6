/*
 * Pairs a String with an Int code in read-only fields, and compares by reference.
 */
package app.event

class StrCodeResult(val str: String, val code: Int)
