package redpacket

import api.ApiResponse
import app.redpacket.Theme
import com.google.gson.annotations.SerializedName

/**
 * The wallet's answer with the detail of one red packet.
 */
class RedPacketDetailResponse : ApiResponse() {
    @SerializedName("data")
    var data: RedPacketDetail = RedPacketDetail()
}

/**
 * One red packet: who sent it, its amounts, its theme and who has opened it. spanTime is the time
 * it took to be opened completely, 0 while it is not.
 */
data class RedPacketDetail(
    @SerializedName("from")
    val from: String = "",
    @SerializedName("title")
    val title: String = "",
    @SerializedName("money")
    val money: Double = 0.0,
    // the amount already opened
    @SerializedName("to_money")
    val toMoney: Double = 0.0,
    // the number of packets
    @SerializedName("num")
    val num: Int = 0,
    @SerializedName("span_time")
    val spanTime: Long = 0,
    @SerializedName("create_time")
    val createTime: String = "",
    @SerializedName("update_time")
    val updateTime: String = "",
    @SerializedName("theme")
    val theme: Theme = Theme(),
    @SerializedName("list")
    val list: List<RedPacketReceiveRecord> = emptyList()
)

/**
 * One opening of a red packet: who opened it, when and how much it gave.
 */
data class RedPacketReceiveRecord(
    @SerializedName("to")
    val to: String = "",
    @SerializedName("money")
    val money: Double = 0.0,
    @SerializedName("time")
    val time: String = ""
)
