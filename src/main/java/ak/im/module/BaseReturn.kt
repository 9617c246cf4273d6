/*
 * Gson model of a server result that also accepts the "code" and "message" keys, defaulting to 200
 * and an empty text.
 */
package ak.im.module

import com.google.gson.annotations.SerializedName

data class BaseReturn(@SerializedName(value = "return_code", alternate = arrayOf("code")) val returnCode: Int = 200,
                      @SerializedName(value = "description", alternate = arrayOf("message")) val description: String = "")
