package app.event

/**
 * A passive privacy setting changed.
 */
class PassiveEvent
