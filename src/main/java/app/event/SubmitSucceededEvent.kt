package app.event

/**
 * A submission succeeded: a log upload (url is its file key) or a feedback form.
 */
open class SubmitSucceededEvent(val url: String)
