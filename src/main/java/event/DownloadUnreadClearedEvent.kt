package event

/**
 * The unread marks of the download records were cleared.
 */
class DownloadUnreadClearedEvent {
    companion object {
        @JvmStatic
        fun getDefaultClearEvent(): DownloadUnreadClearedEvent = DownloadUnreadClearedEvent()
    }
}
