/*
 * Builds Gson instances: akGson returns a newly configured one on each call, and defaultInstance
 * is one shared, plain Gson.
 */
package ak.im.uitls

import ak.im.module.WorkflowData
import ak.im.module.WorkflowDeserializer
import ak.im.modules.redpacket.TransDeserializer
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import app.redpacket.TransData

class GsonUtil {
    companion object {

        @JvmStatic
        fun akGson(): Gson {
            // Dates use the "yyyy-MM-dd HH:mm:ss" pattern, and WorkflowData and TransData go
            // through their own deserializers; each call builds a new instance.
            val gson = GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .setLenient()// json宽松
                .registerTypeAdapter(WorkflowData::class.java, WorkflowDeserializer())
                .registerTypeAdapter(TransData::class.java, TransDeserializer())
                .create()
            return gson
        }

        @JvmStatic
        val defaultInstance: Gson by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { Gson() }
    }
}
