package event

/**
 * A file was uploaded under uploadKey.
 */
class UploadKeyEvent(val uploadKey: String?)
