package app.event

/**
 * The biometric settings changed.
 */
class BiometricEvent
