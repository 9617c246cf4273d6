package event

import ak.im.module.ChatMessage
import ak.im.module.Group
import android.app.Activity

/**
 * Asks to forward message from activity in group.
 */
class ForwardMessageEvent(val activity: Activity, val message: ChatMessage, val group: Group)
