package app.event

/**
 * Plain holder, so equality is by instance and not by the with value.
 */
class PeerWithHolder(val with: String)
