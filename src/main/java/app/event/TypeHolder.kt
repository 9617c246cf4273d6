package app.event

/**
 * type is a String here, unlike the Int type in TagTypePair.
 */
class TypeHolder(val type: String)
