package app.redpacket

import api.ApiResponse
import com.google.gson.annotations.SerializedName

/**
 * The wallet's answer to paying a red packet: the id of the packet in the wallet.
 */
class SendRedPocketResult : ApiResponse() {
    @SerializedName("walletid")
    var walletid: String = ""
}
