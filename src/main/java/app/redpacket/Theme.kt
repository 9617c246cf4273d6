/*
 * Gson model of a red-packet theme that maps snake_case JSON keys to Kotlin properties.
 */
package app.redpacket

import com.google.gson.annotations.SerializedName

/**
 * Every property has a default, so the class can be built without arguments; absent fields then
 * read as empty strings, zeros and a new ThemeLink.
 */
data class Theme(
    //颜色
    @SerializedName("color")
    val color: String = "",
    //创建时间
    @SerializedName("create_time")
    val createTime: String = "",
    @SerializedName("id")
    val id: Int = 0,
    //位置
    @SerializedName("position")
    val position: Int = 0,
    //状态
    @SerializedName("status")
    val status: Int = 0,
    @SerializedName("theme")
    val theme: String = "",
    //标题
    @SerializedName("title")
    val title: String = "",
    //类型
    @SerializedName("type")
    val type: Int = 0,
    //更新时间
    @SerializedName("update_time")
    val updateTime: String = "",
    //链接
    @SerializedName("url")
    val url: ThemeLink = ThemeLink()
)
