package app.event

/**
 * Sign-up finished.
 */
class SignUpEvent
