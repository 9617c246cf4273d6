/*
 * Wraps one String name in a plain class that compares by identity.
 */
package app.event

class NameHolder(val name: String)
