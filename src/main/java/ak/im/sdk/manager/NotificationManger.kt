package ak.im.sdk.manager

import ak.im.module.NotificationBean
import ak.im.utils.ResourceUtils
import android.text.TextUtils
import app.im.ContextBroadcaster

/**
 * Texts of the system notices the server sends to an account (messages of type
 * "friendsandmucrooms_notification.<type>" carrying a [NotificationBean]): the title a notice of
 * a type is shown under, and the one-line hint for a notice.
 */
class NotificationManger private constructor() {

    companion object {
        private val INSTANCE = NotificationManger()

        @JvmStatic
        fun getInstance(): NotificationManger = INSTANCE
    }

    private fun str(id: Int, vararg args: Any?): String =
        ResourceUtils.getString(ContextBroadcaster.getResource(), id, *args)

    /** The title of notices of a type ("complain" has its own; any other is a system notice). */
    fun getSystemNoticeTile(type: String?): String =
        if (isComplaint(type)) str(app.im.R.string.sdk_notice_title_complain)
        else str(app.im.R.string.sdk_notice_title_system)

    /**
     * The hint for a notice: for a complaint, whether it was handled or received, naming the
     * account or group complained about unless [brief]; for other types the title alone.
     */
    fun parseNotificationBean2Hint(bean: NotificationBean?, type: String?, brief: Boolean): String {
        if (bean == null || !isComplaint(type ?: bean.notificationType)) return getSystemNoticeTile(type)
        val handled = "handled" == bean.content_type
        val target = bean.receiver
        return if (brief || TextUtils.isEmpty(target)) {
            str(if (handled) app.im.R.string.sdk_notice_complain_handled else app.im.R.string.sdk_notice_complain_received)
        } else {
            val name = target!!.substringBefore('@')
            str(if (handled) app.im.R.string.sdk_notice_complain_handled_about else app.im.R.string.sdk_notice_complain_received_about, name)
        }
    }

    private fun isComplaint(type: String?): Boolean =
        type != null && (type == "complain" || type.endsWith(".complain"))
}
