/*
 * Holds the extra data carried by a red packet message. Gson fills the fields from the listed JSON
 * keys, and the Parcelable implementation lets the object pass through an Intent bundle.
 * writeToParcel and createFromParcel must keep the same order, eight strings then the number, or
 * values land in the wrong fields.
 */
package ak.im.modules.redpacket

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * 红包消息附带信息
 */
data class RedPacketMessageBody(
    @SerializedName("creater")
    var creater: String = "",
    @SerializedName("groupRedpocketType")
    var groupRedpocketType: String? = "",
    @SerializedName("reciver")
    var reciver: String = "",
    @SerializedName("status")
    var status: String = "",
    //红包主题ID
    @SerializedName("themeid")
    var themeid: String = "",
    @SerializedName("title")
    var title: String = "",
    @SerializedName("type")
    var mRedPacketSessionType: String = "",
    @SerializedName("walletid")
    var walletid: String = "",
    @SerializedName("number")
    var number: Int? = 1,
) : Parcelable {
    /**
     * Strings are written in constructor order. groupRedpocketType is the only nullable string,
     * and it is read back without a non-null assertion.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(creater)
        parcel.writeString(groupRedpocketType)
        parcel.writeString(reciver)
        parcel.writeString(status)
        parcel.writeString(themeid)
        parcel.writeString(title)
        parcel.writeString(mRedPacketSessionType)
        parcel.writeString(walletid)
        // a leading flag marks whether number is present
        val value = number
        // Example: number = 3 writes 1 then 3, while null writes only 0. The reader therefore
        // takes a second int only when the flag is nonzero.
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            parcel.writeInt(value)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<RedPacketMessageBody> {
        override fun createFromParcel(parcel: Parcel): RedPacketMessageBody {
            // Arguments evaluate left to right, matching the write order. Each non-null string
            // field uses !!, so a null read there throws a NullPointerException.
            return RedPacketMessageBody(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!,
                if (parcel.readInt() == 0) null else parcel.readInt()
            )
        }

        /**
         * Returns an array of the requested size with every slot null, for the Creator's
         * typed-array contract.
         */
        override fun newArray(size: Int): Array<RedPacketMessageBody?> {
            return arrayOfNulls(size)
        }
    }
}
