package app.event

import android.app.Activity

/**
 * A new screen of this kind opened; the others close unless they are activity.
 */
class FinishSameNameActivityEvent(val activity: Activity)
