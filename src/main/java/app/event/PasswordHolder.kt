package app.event

/**
 * Plain class, so the default toString shows no pwd value.
 */
class PasswordHolder(val pwd: String)
