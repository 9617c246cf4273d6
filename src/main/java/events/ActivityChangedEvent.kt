package events

import android.app.Activity

/**
 * Another screen, activity, became the current one.
 */
class ActivityChangedEvent(val activity: Activity)
