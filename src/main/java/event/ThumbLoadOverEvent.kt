package event

/**
 * The thumbnails of the attachment list were loaded.
 */
class ThumbLoadOverEvent
