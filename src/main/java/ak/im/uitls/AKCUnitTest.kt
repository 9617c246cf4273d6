package ak.im.uitls

import ak.im.utils.DateUtils
import ak.im.utils.PinyinUtil
import ak.im.utils.QrCodeUtils
import app.resources.Base64Utils
import app.resources.Md5Utils
import java.util.concurrent.Executors

/**
 * The app's self-test for the test screen: checks that the app's helpers (digests, Base64,
 * pinyin, dates, QR codes) work on this device, and reports each result as a line of text.
 */
class AKCUnitTest {
    companion object {
        /** Kinds of test messages. */
        enum class MsgType { IMAGE }

        private val worker = Executors.newSingleThreadExecutor()

        /** Runs the checks off the calling thread and gives the report to onDone. */
        @JvmStatic
        fun test(onDone: (String) -> Unit) {
            worker.execute {
                val report = StringBuilder()
                check(report, "md5") { Md5Utils.MD5Encode("abc") == "900150983cd24fb0d6963f7d28e17f72" }
                check(report, "base64") { String(Base64Utils.decode(Base64Utils.encodeBytes("akey".toByteArray()))) == "akey" }
                check(report, "pinyin") { PinyinUtil.getPingYin("中文") == "zhongwen" }
                check(report, "date") { DateUtils.str2Long(DateUtils.getDate(86_400_000L), "yyyy-MM-dd HH:mm:ss") == 86_400_000L }
                check(report, "qrcode") { QrCodeUtils.encodeAsBitmap("akey", null) != null }
                onDone(report.toString())
            }
        }

        private fun check(report: StringBuilder, name: String, block: () -> Boolean) {
            val ok = try {
                block()
            } catch (e: Throwable) {
                report.append(name).append(": ").append(e).append('\n')
                return
            }
            report.append(name).append(": ").append(if (ok) "ok" else "failed").append('\n')
        }
    
        /**
         * Sends one test message of the type: a generated picture, to this user's own chat with
         * toSelf, else to the chat open now (or the own one when none is); encrypted or plain.
         */
        @JvmStatic
        fun sendMessage(type: MsgType, toSelf: Boolean, encrypted: Boolean) {
            val me = ak.im.sdk.manager.UserManager.getInstance().userMe?.jid ?: return
            val current = ak.application.AKApplication.getsCurrentChatUser()
            val with = if (toSelf || current.isNullOrEmpty()) me else current
            when (type) {
                MsgType.IMAGE -> {
                    val dir = java.io.File(app.im.ContextBroadcaster.get().cacheDir, "test_images")
                    dir.mkdirs()
                    val file = java.io.File(dir, "test_${System.currentTimeMillis()}_${(Math.random() * 1000).toInt()}.png")
                    val bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
                    bitmap.eraseColor((0xFF000000.toInt()) or (Math.random() * 0xFFFFFF).toInt())
                    file.outputStream().use { bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
                    val message = ak.im.sdk.manager.MessageManager.generateOneImageMessage(file.absolutePath, with, "single",
                        if (encrypted) "encryption" else "plain", null, 0, null, null, null)
                    ak.im.sdk.manager.MessageManager.getInstance().newTransform(null, listOf(message), null, null,
                        arrayListOf<Any>(with), false, false, false, "AKCUnitTest")
                }
            }
        }
    }
}
