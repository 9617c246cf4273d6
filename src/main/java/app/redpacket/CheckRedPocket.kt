package app.redpacket

import api.ApiResponse
import com.google.gson.annotations.SerializedName

/**
 * The wallet's answer to checking a red packet before payment: the balance it will be paid from.
 */
class CheckRedPocket : ApiResponse() {
    @SerializedName("balance")
    var balance: Double = 0.0
}
