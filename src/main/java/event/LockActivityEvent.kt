package event

import android.app.Activity

/**
 * The lock screen activity opened.
 */
class LockActivityEvent(val activity: Activity)
