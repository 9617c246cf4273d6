package app.event

/**
 * An emoticon image at url is ready to send; tag names who asked.
 */
class EmoticonSendEvent(val url: String, val tag: String)
