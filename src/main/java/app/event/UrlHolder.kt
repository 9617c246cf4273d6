package app.event

/**
 * Declared open, so subclasses still pass UrlHolder type checks.
 */
open class UrlHolder(val url: String)
