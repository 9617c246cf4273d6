package ak.im.sdk.manager

import ak.im.module.Emoticon
import ak.im.utils.EventBusUtils
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.smack.GarderexCall
import app.event.EmoticonAddResultEvent
import app.event.EmoticonRefreshEvent
import app.event.EmoticonSendEvent
import app.im.ContextBroadcaster
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Garderex
import task.UploadCallback
import task.UploadTask
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap

/**
 * The account's stickers (custom emoticons): kept on the server, and here by id. Adding one
 * uploads the image and then tells the server about it.
 */
class EmoticonManager private constructor() {
    /** The stickers, by id. */
    @get:JvmName("currentEmoticonMap")
    val currentEmoticon: ConcurrentHashMap<String, Emoticon> = ConcurrentHashMap()

    /** The stickers, by id (the same map as [currentEmoticon]). */
    fun getCurrentEmoticon(): ConcurrentHashMap<String, Emoticon> = currentEmoticon

    private fun kv() = AppConfigManager.getInstance().getMMKV()

    /** Loads the stickers kept on this device. */
    fun initlize() {
        currentEmoticon.clear()
        val json = kv().getString("emoticons", null) ?: return
        JSON.parseArray(json, Emoticon::class.java)?.forEach { e -> e.id?.let { currentEmoticon[it] = e } }
    }

    private fun saveLocal() {
        kv().putString("emoticons", JSON.toJSONString(currentEmoticon.values.toList()))
    }

    /** Reloads the stickers from the server. 0 on success. */
    fun syncFromServer(): Int = try {
        val r = GarderexCall.call("emoticons", Garderex.EmoticonListRequest.getDefaultInstance()) {
            Garderex.EmoticonListResponse.parseFrom(it)
        }
        if (r.result.returnCode == 0) {
            currentEmoticon.clear()
            r.emoticonList.forEach { currentEmoticon[it.id] = toEmoticon(it) }
            saveLocal()
            EventBusUtils.sendEvent(EmoticonRefreshEvent())
        }
        r.result.returnCode
    } catch (e: Exception) {
        GardeRexUtils.logException(e)
        1
    }

    private fun toEmoticon(info: Garderex.EmoticonInfo): Emoticon {
        val e = Emoticon()
        e.id = info.id
        e.url = info.url
        e.time = info.addTime
        return e
    }

    /**
     * Writes the image scaled down so that its longer side is at most 150 pixels to the target
     * path (as PNG; a moving image keeps its first frame).
     */
    fun dealEmoticon(srcPath: String, targetPath: String) {
        val bitmap = BitmapFactory.decodeFile(srcPath) ?: return
        val longer = maxOf(bitmap.width, bitmap.height)
        val scaled = if (longer > MAX_SIDE) {
            val s = MAX_SIDE.toFloat() / longer
            Bitmap.createScaledBitmap(bitmap, maxOf(1, (bitmap.width * s).toInt()), maxOf(1, (bitmap.height * s).toInt()), true)
        } else bitmap
        FileOutputStream(File(targetPath)).use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    /** Deletes the stickers on the server and here; the server's code (0 when deleted). */
    fun deleteEmoticonIQ(ids: List<String>): Int? = try {
        val r = GarderexCall.call("emoticondelete", Garderex.EmoticonDeleteRequest.newBuilder().addAllId(ids).build()) {
            Garderex.SdkOpResponse.parseFrom(it)
        }
        if (r.result.returnCode == 0) {
            ids.forEach { currentEmoticon.remove(it) }
            saveLocal()
            EventBusUtils.sendEvent(EmoticonRefreshEvent())
        }
        r.result.returnCode
    } catch (e: Exception) {
        GardeRexUtils.logException(e)
        null
    }

    /** Hands the sticker to the open chat to send. */
    fun sendEmoticon(path: String, name: String) {
        EventBusUtils.sendEvent(EmoticonSendEvent(path, name))
    }

    /** Adds the image as a sticker: uploads it, then tells the server; the result is announced. */
    fun upLoadToServer(path: String) {
        if (path.isEmpty()) {
            EventBusUtils.sendEvent(EmoticonAddResultEvent(false))
            return
        }
        upLoadToServer(if (path.startsWith("content:") || path.startsWith("file:")) Uri.parse(path) else Uri.fromFile(File(path)))
    }

    fun upLoadToServer(uri: Uri) {
        UploadTask(ContextBroadcaster.get(), arrayOf(uri), object : UploadCallback {
            override fun onFailure(e: Exception?) {
                Log.w("EmoticonManager", "sticker upload failed: ${e?.message}")
                EventBusUtils.sendEvent(EmoticonAddResultEvent(false))
            }

            override fun onProcess(current: Long, total: Long) {}

            override fun onSuccess(tag: String?, url: String) {
                val ok = try {
                    val r = GarderexCall.call("emoticonadd", Garderex.EmoticonAddRequest.newBuilder().setUrl(url).build()) {
                        Garderex.EmoticonListResponse.parseFrom(it)
                    }
                    if (r.result.returnCode == 0) {
                        r.emoticonList.forEach { currentEmoticon[it.id] = toEmoticon(it) }
                        saveLocal()
                        EventBusUtils.sendEvent(EmoticonRefreshEvent())
                    }
                    r.result.returnCode == 0
                } catch (e: Exception) {
                    GardeRexUtils.logException(e)
                    false
                }
                EventBusUtils.sendEvent(EmoticonAddResultEvent(ok))
            }
        }, Garderex.ChatType.SingleChat, false).exec()
    }

    /** The manager, under the name the broadcast screen uses. */
    object Holder {
        @JvmStatic
        fun getInstance(): EmoticonManager = EmoticonManager.getInstance()
    }

    companion object {
        private const val MAX_SIDE = 150
        private val INSTANCE by lazy { EmoticonManager() }

        @JvmField
        val holder: Holder = Holder

        @JvmStatic
        fun getInstance(): EmoticonManager = INSTANCE

        val instance: EmoticonManager
            @JvmName("instanceValue") get() = INSTANCE
    }
}
