package event

/**
 * Asks to clear the download records.
 */
class ClearEvents {
    companion object {
        @JvmStatic
        fun getDefaultClearEvent(): ClearEvents = ClearEvents()
    }
}
