package app.event

/**
 * Unzip progress of file name of size size; below 0 it failed, 100 is done.
 */
class ZipProgressEvent(val progress: Int, val name: String, val size: String)
