package event

/**
 * A text des to show as a toast.
 */
class ToastMessageEvent(val des: String)
