package event

import ak.im.module.ChatMessage
import android.app.Activity

/**
 * Asks to report message from activity, with a reason or null.
 */
class MessageReportEvent(val activity: Activity, val message: ChatMessage, val reason: String?)
