/*
 * Wraps one String reason; as a plain class, it has no value-based equality.
 */
package app.event

class ReasonHolder(val reason: String)
