package app.event

import ak.im.utils.ResourceUtils
import android.content.Context
import app.im.ContextBroadcaster
import app.im.R
/**
 * A toast to show from any thread; the app shows it on the main thread.
 */
class ToastEvents(val msg: String) {
    companion object {
        @JvmStatic
        fun newToastEvent(msg: String): ToastEvents = ToastEvents(msg)

        @JvmStatic
        fun newToastEvent(resId: Int): ToastEvents =
            ToastEvents(ResourceUtils.getString(ContextBroadcaster.getResource(), resId))

        @JvmStatic
        fun newNormalErrorToastEvent(context: Context): ToastEvents =
            ToastEvents(ResourceUtils.getString(context, R.string.server_error_try_later))
    }
}
