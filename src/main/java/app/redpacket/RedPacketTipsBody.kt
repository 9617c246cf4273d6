package app.redpacket

import com.google.gson.annotations.SerializedName

/**
 * Content of a "tips_redpocket" message: who opened which packet of whom.
 */
data class RedPacketTipsBody(
    @SerializedName("creater")
    var creater: String = "",
    @SerializedName("receiver")
    var receiver: String = "",
    // uniqueId of the red packet message that was opened
    @SerializedName("messageId")
    var messageId: String = ""
)
