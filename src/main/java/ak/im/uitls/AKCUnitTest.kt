package ak.im.uitls

import ak.im.utils.DateUtils2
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
                check(report, "date") { DateUtils2.str2Long(DateUtils2.getDate(86_400_000L), "yyyy-MM-dd HH:mm:ss") == 86_400_000L }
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
    }
}
