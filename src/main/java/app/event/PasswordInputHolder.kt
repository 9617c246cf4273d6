package app.event

/**
 * Same shape as PasswordHolder but a distinct type; default toString omits pwd.
 */
class PasswordInputHolder(val pwd: String)
