package app.event

/**
 * The image paths a chat grid shows.
 */
class ImageListEvent(@get:JvmName("getmListDatas") val mListDatas: List<String>?)
