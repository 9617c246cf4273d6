package app.event

/**
 * The image of the message uniqueId failed to load.
 */
class ImageLoadErrorEvent(val uniqueId: String)
