/*
 * Data class carrying one Activity; its equality and hashCode follow that Activity's.
 */
package app.event

import android.app.Activity

data class FinishOtherSameNameActivityEvent(val activity: Activity)
