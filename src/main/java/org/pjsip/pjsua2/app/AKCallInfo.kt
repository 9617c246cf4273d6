/*
 * Holds the fields of a call record and turns it into JSON with the app's Gson instance, each
 * field under the key named in its SerializedName. The TYPE and STATUS annotations have source
 * retention, so they only guide lint toward the listed constants. At runtime, callType and
 * callStatus can still hold any string or null.
 */
package org.pjsip.pjsua2.app

import ak.im.uitls.GsonUtil
import androidx.annotation.StringDef
import com.google.gson.annotations.SerializedName

class AKCallInfo {
    companion object {
        const val CALLING = "calling"
        const val CANCEL = "cancel"
        const val REJECT = "reject"
        const val ACCEPTED = "accepted"
        const val TIMEOUT = "timeout"
        const val MCU_AUDIO_CREATE = "mcu_audio_create"
        const val KEY_CALL_TYPE = "call_type"
        const val KEY_CALLER = "caller"
        const val KEY_CALLEE = "callee"
        const val KEY_LENGTH = "length"
        const val KEY_STATUS = "status"
        const val VIDEO_P2P = "video_p2p"
        const val AUDIO_P2P = "audio_p2p"
        const val AUDIO_MCU = "audio_mcu"

        @JvmStatic
        fun convertCallInfoToJson(info: AKCallInfo): String {
            return GsonUtil.akGson().toJson(info)
        }

        @Retention(AnnotationRetention.SOURCE)
        @StringDef(VIDEO_P2P, AUDIO_P2P, AUDIO_MCU, MCU_AUDIO_CREATE)
        annotation class TYPE

        @Retention(AnnotationRetention.SOURCE)
        @StringDef(CALLING, CANCEL, REJECT, ACCEPTED, TIMEOUT)
        annotation class STATUS
    }

    @SerializedName(KEY_LENGTH)
    var length: Long = 0


    /**
     * The default is an empty string, which is not one of the STATUS constants.
     */
    @STATUS
    @SerializedName(KEY_STATUS)
    var callStatus: String? = ""

    @TYPE
    @SerializedName(KEY_CALL_TYPE)
    var callType: String? = ""

    @SerializedName(KEY_CALLER)
    var caller: String? = ""

    @SerializedName(KEY_CALLEE)
    var callee: String? = ""
}
