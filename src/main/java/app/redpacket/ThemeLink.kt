package app.redpacket

import com.google.gson.annotations.SerializedName

/**
 * Image links of a red packet theme: x0 the thumbnail, x2 the unopened and x3 the opened background.
 */
data class ThemeLink(
    @SerializedName("x0")
    val x0: String = "",
    @SerializedName("x2")
    val x2: String = "",
    @SerializedName("x3")
    val x3: String = ""
)
