package app.event

import ak.im.module.PhotoModel

/**
 * The preview screen's photos with their chosen state, handed back to the image grid.
 */
class PhotosSelectedEvent(val photos: List<PhotoModel>)
