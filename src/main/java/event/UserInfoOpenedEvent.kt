package event

import android.app.Activity

/**
 * A profile screen opened; the others close.
 */
class UserInfoOpenedEvent(val activity: Activity)
