package app.event

/**
 * The image at position in the grid was chosen.
 */
class ImagePositionEvent(val position: Int)
