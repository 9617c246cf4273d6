package app.event

/**
 * One-tap login was quit.
 */
class QuitEvent
