package app.event

/**
 * The password was reset.
 */
class ResetPwdEvent
