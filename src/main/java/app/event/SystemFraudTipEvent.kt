/*
 * Data class carrying one SystemFraudTipData, compared through that object's equality.
 */
package app.event

import ak.im.module.SystemFraudTipData

data class SystemFraudTipEvent(val data: SystemFraudTipData)
