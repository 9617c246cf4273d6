package app.redpacket

import api.ApiResponse
import com.google.gson.annotations.SerializedName

/**
 * The wallet's answer listing the themes a red packet can take.
 */
class RedPacketThemeList : ApiResponse() {
    @SerializedName("data")
    var data: List<RedPacketTheme> = emptyList()
}
