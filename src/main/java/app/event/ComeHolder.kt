package app.event

/**
 * Plain counterpart of InitAPPPathEvent, never equal to it even with the same come.
 */
class ComeHolder(val come: String)
