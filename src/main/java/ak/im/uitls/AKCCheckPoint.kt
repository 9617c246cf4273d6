/*
 * Times named actions made of named check points, and sends string-keyed logs to numbered topics.
 * Actions live in the shared actions map under their name. actionPointStart and actionPointEnd add
 * uptime stamps to a point's times list, and endCheckAction reads the total, logs slow actions and
 * drops the entry, so point calls only have effect while an entry exists for that name. Log calls
 * funnel down: the Runnable overload runs its task off the calling thread, the event and Triple
 * overloads build string maps, and map overloads reach aliyunLog2 with default store and pj
 * values. Download errors gather as JSON objects in the application's error map, written by
 * logErrorForDownload and drained by logErrorForUpload.
 */
package ak.im.uitls

import ak.application.AKApplication
import app.im.ContextBroadcaster
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.MessageManager
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import garderex.worker.BackgroundWorker
import android.annotation.SuppressLint
import android.os.SystemClock
import android.text.TextUtils
import app.util.CheckAction
import app.util.CheckPoint
import com.alibaba.fastjson.JSONObject
import com.aliyun.sls.android.producer.LogProducerClient
import com.google.gson.JsonObject
import java.io.File
import org.jetbrains.anko.doAsync

object AKCCheckPoint {

    /**
     * Topic numbers passed as topicIndex; pass value, not ordinal, because numbering starts at 1
     * and skips 12, so ordinals drift from values after FRIENDSHIP.
     */
    enum class AKCSLSLogTopic(val value: Int) {
        AKCSLSLogTopic_IDPARSENODE(1),
        AKCSLSLogTopic_ACCESSNODE(2),
        AKCSLSLogTopic_DALY(3),
        AKCSLSLogTopic_LOGIN(4),
        AKCSLSLogTopic_MSGSEND(5),
        AKCSLSLogTopic_APPERROR(6),
        AKCSLSLogTopic_ASM(7),
        AKCSLSLogTopic_APP_ACTION(8),
        AKCSLSLogTopic_MANUALIDPARSEDURATION(9),
        AKCSLSLogTopic_VOIP_PUSH(10),
        AKCSLSLogTopic_VOIP_EVENT(11),
        AKCSLSLogTopic_FRIENDSHIP(13),
        AKCSLSLogTopic_NOTIFY_SETTING(14),
        AKCSLSLogTopic_LOGIN_TYPE(15),
        AKCSLSLogTopic_AI_ASK(16),
        AKCSLSLogTopic_FEEDBACK(17),
        AKCSLSLogTopic_FEEDBACK_AVG(18),
        AKCSLSLogTopic_IMG_RECOGNITION(19),
        AKCSLSLogTopic_INTERCEPT_BOT_MSG(20),
        AKCSLSLogTopic_Regulation_Mark(21),
        AKCSLSLogTopic_Regulation_Report(22),
        AKCSLSLogTopic_Regulation_Report_Link(23),
        AKCSLSLogTopic_Text_RECOGNITION(24),
        AKCSLSLogTopic_SYSTEMALERT(25),
        AKCSLSLogTopic_METRIC(26),
        AKCSLSLogTopic_CLOUD_E(27),
        AKCSLSLogTopic_TRANSLATE(28),
        AKCSLSLogTopic_SESSION_FOLDER(29),
        AKCSLSLogTopic_ID_NODE_CDN(30),
        AKCSLSLogTopic_ID_RESULT_CDN(31);
    }

    /**
     * Codes sent as the "t" field by reportException; the codes have gaps, so only value is
     * meaningful.
     */
    enum class AKCReportException(val value: Int) {
        AKCReportExceptionAlwayscrash(3000),
        AKCReportExceptionDBError(3002),
        AKCReportExceptionDBWarnning(3003),
        AKCReportExceptionIQ(3009),
        AKCReportExceptionCloudFS(3010),
        AKCReportExceptionKeyBundle(3011),
        AKCReportExceptionDecrypt(3012),
        AKCReportException_XMPPPING(3014),
        AKCReportException_PullMessageWarnning(3016),
        AKCReportException_PullMessageStatusWarnning(3017),
        AKCReportException_ClearUnread(3018),
        AKCReportException_PullAttentionMessageWarnning(3019),
        AKCReportException_PullTopMessageWarnning(3020),
        AKCReportException_StorageWarnning(3021),
        AKCReportException_SYNCERROR(3022),
        AKCReportException_CHECK_DECRYPT(3023)
    }

    /** Events logged under a topic, sent as the "e" field. */
    enum class AKCSLSLogEvent(val value: String) {
        AKCSLSLogEvent_IMG_RECOGNITION_GET_TOKEN_END("img_recognition_get_token_end"),
        AKCSLSLogEvent_IMG_RECOGNITION_END("img_recognition_end")
    }

    /** Field names of the image recognition logs. */
    const val IMGRECOGNITION_KEY_CODE = "code"
    const val IMGRECOGNITION_IMG_URL = "img_url"

    val ALIYUNACCESSCACHEKEY: String = "ALIYUNACCESSCACHEKEY_1"
    val custominfo: MutableMap<String, Map<String, String>> = mutableMapOf()
    /**
     * In-flight actions keyed by name; every shown method that touches it locks on this object,
     * and endCheckAction removes the entry.
     */
    val actions: MutableMap<String, CheckAction> = mutableMapOf()
    val worker = BackgroundWorker()
    var aliyunAccess: JsonObject = JsonObject()
    var clients: MutableMap<String, LogProducerClient> = mutableMapOf()
    var aliyunLogs: MutableList<com.aliyun.sls.android.producer.Log> = ArrayList()

    /**
     * Runs once, on first access to the object, before any log call can reach the worker.
     */
    init {
        worker.initilize("slslog", 1)
    }

    var hadInit: Any = Any()

    /** Runs a task that gathers and sends a log of topicIndex off the calling thread. */
    @JvmStatic
    fun aliyunLog(task: Runnable, topicIndex: Int) {
        // The block runs on a background executor, so callers return at once; an Exception from
        // the task is logged with its topic number instead of reaching the caller, while Errors
        // are not caught here.
        doAsync {
            try {
                task.run()
            } catch (e: Exception) {
                Log.w("AliyunLog", "log task of topic $topicIndex failed: ${e.message}")
            }
        }
    }

    /** Logs event of the user jid under topicIndex with the fields of info. */
    fun aliyunLog(topicIndex: Int, event: AKCSLSLogEvent, jid: String?, info: Map<String, String>) {
        // Copies info so the caller's map stays unchanged; "e" and "jid" overwrite any same keys
        // in info, and a null jid becomes "", e.g. {a=1} with END and null gives {a=1,
        // e=img_recognition_end, jid=}.
        val fields = HashMap<String, String>(info)
        fields["e"] = event.value
        fields["jid"] = jid ?: ""
        aliyunLog(fields, topicIndex)
    }

    @JvmStatic
    fun getInstance(): AKCCheckPoint = this

    /**
     * Uptime is counted from boot; the wall clock is used only if uptime is not positive, and the
     * two values are on different bases, so they should not be subtracted from each other.
     */
    fun systemUptime(): Long {
        var ret: Long = SystemClock.uptimeMillis()
        if (ret <= 0L) {
            ret = System.currentTimeMillis()
        }
        return ret
    }

    @JvmStatic
    @Synchronized
    fun setCustomInfo(info: Map<String, String>, actionName: String) {
        // Empty info or an empty name is ignored, leaving any earlier entry for that name in
        // place.
        if (info.isEmpty() || actionName.isEmpty()) {
            return
        }
        custominfo[actionName] = info
    }

    @JvmStatic
    @Synchronized
    fun getCustomInfo(actionName: String): Map<String, String>? {
        // Null when nothing was stored for this name.
        return custominfo[actionName]
    }

    @JvmStatic
    @Synchronized
    fun initCheckAction(actionName: String) {
    }

    /**
     * Returns the action only if it exists and isValid(); a missing or invalid action gives null.
     */
    @JvmStatic
    @Synchronized
    fun endCheckAction(actionName: String): CheckAction? {
        if (!actions.containsKey(actionName)) {
            return null
        }
        var result: CheckAction? = null
        val action = actions[actionName]
        if (action != null) {
            Log.d("CHECKPOINT", "END:$action")
            if (action.isValid()) {
                val total = action.pointsTime()
                // The two checks are independent: a 6000 ms total logs both lines, 700 ms logs
                // only the second, and 400 ms logs neither.
                if (total >= 5000) {
                    Log.d("CHECKPOINT", "${action.name},$total ms > 5000ms")
                }
                if (total >= 500) {
                    Log.d("CHECKPOINT", "${action.name},$total ms > 500ms")
                }
                if (action.name == "CHECKPOINT_LOGIN") {
                    // The storage scan runs on a background thread, so endCheckAction returns and
                    // releases the lock without waiting for the folder sizing.
                    action.doAsync {
                        // Reports any app folder larger than 10 GB
                        val showSize = { name: String, file: File ->
                            val size: Long = if (file.isDirectory) {
                                MessageManager.calculateFolderSize(file.path, null)
                            } else {
                                file.length()
                            }
                            if (size > 10737418240L) {
                                reportException(AKCReportException.AKCReportException_StorageWarnning.value, "${file.path}|${FileUtil.longSizeToStr(size)} > ${FileUtil.longSizeToStr(10737418240L)}")
                            }
                        }
                        // Sizes each entry in the app's data directory, then each subdirectory one
                        // level under its cache and files folders.
                        ContextBroadcaster.get().filesDir.parentFile.listFiles().forEach {
                            showSize("Inner", it)
                            if (it.isDirectory) {
                                if (it.name == "cache" || it.name == "files") {
                                    it.listFiles().forEach { innerIt ->
                                        if (innerIt.isDirectory) {
                                            showSize(
                                                "Inner ${innerIt.parentFile.name}/${innerIt.name}",
                                                innerIt
                                            )
                                        }
                                    }
                                }
                            }
                        }
                        // externalCacheDir is null when external storage is unavailable, and then
                        // the external scan is skipped; otherwise its parent's entries are sized,
                        // and so are the subfolders of .asim, cache and files.
                        ContextBroadcaster.get().externalCacheDir?.let {
                            it.parentFile.listFiles().forEach {
                                showSize("External", it)
                                if (it.isDirectory) {
                                    if (it.name == ".asim" || it.name == "cache" || it.name == "files") {
                                        it.listFiles().forEach { innerIt ->
                                            if (innerIt.isDirectory) {
                                                showSize(
                                                    "External ${innerIt.parentFile.name}/${innerIt.name}",
                                                    innerIt
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                result = action
            }
        }
        actions.remove(actionName) // 不管成功失败都要移除
        return result
    }

    @JvmStatic
    @Synchronized
    fun actionPointStart(actionName: String, pointName: String) {
        // Point calls are no-ops for an action that has no entry.
        if (!actions.containsKey(actionName)) {
            return
        }
        val action = actions[actionName]
        if (action != null) {
            var isRepeat = false
            // A repeated point name appends a new start time to the existing point, so times grows as
            // start/end pairs.
            action.points.forEach {
                if (it.name == pointName) {
                    it.times.add(systemUptime())
                    isRepeat = true
                }
            }
            // The first start of a name creates the point, and its initial times come from the
            // CheckPoint constructor; later starts append to the existing list.
            if (!isRepeat) {
                action.points.add(CheckPoint(pointName))
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun actionPointEnd(actionName: String, pointName: String) {
        if (!actions.containsKey(actionName)) {
            return
        }
        val action = actions[actionName]
        if (action != null) {
            // Only the first point with this name is updated.
            action.points.firstOrNull {
                it.name == pointName
            }?.apply {
                // An end is added only when times has an odd size, i.e. a start without its end. For
                // [s1, e1] a second end is ignored, and for [s1, e1, s2] it closes s2.
                if (times.isNotEmpty() && times.size % 2 == 1) {
                    times.add(systemUptime())
                }
            }
        }
    }

    @JvmStatic
    @Synchronized
    fun isChecking(actionName: String): String? {
        // Gives the action's id while it is in flight, and null otherwise.
        if (!actions.containsKey(actionName)) {
            return null
        }
        return actions[actionName]?.id
    }

    @JvmStatic
    fun debug() {
        // If a DEBUG entry exists, the 15000 ms wait on the background thread puts its total over
        // both thresholds in endCheckAction.
        initCheckAction("DEBUG")
        actionPointStart("DEBUG", "D")
        doAsync {
            Thread.sleep(15000)
            actionPointEnd("DEBUG", "D")
            endCheckAction("DEBUG")
        }
    }

    @JvmStatic
    fun initCheckActionSinglePoint(actionName: String) {
        // A single-point action uses its own name as the point name; pair it with
        // endCheckActionSinglePoint.
        initCheckAction(actionName)
        actionPointStart(actionName, actionName)
    }

    @JvmStatic
    fun endCheckActionSinglePoint(actionName: String): CheckAction? {
        // The point is closed first, because endCheckAction removes the entry, and a later end
        // would find nothing.
        actionPointEnd(actionName, actionName)
        return endCheckAction(actionName)
    }


    @JvmStatic
    fun aliyunLog2(
        info: Map<String, String>, topicIndex: Int,
        store: String, pj: String
    ) {
    }

    @JvmStatic
    fun aliyunLog2(
        info: Map<String, String>,
        topicIndex: Int
    ) {
        // Supplies the default store "client-log-tracking" and pj "mixin-client-log".
        aliyunLog2(info, topicIndex, "client-log-tracking", "mixin-client-log")
    }

    @JvmStatic
    fun aliyunLog(
        info: Map<String, String>,
        topicIndex: Int
    ) {
        // Every map-based log, including reportException, takes this path to the default store and
        // pj.
        aliyunLog2(info, topicIndex)
    }

    /** Logs a check's result given as (code, file size, file name) to the topic. */
    @JvmStatic
    fun aliyunLog(
        info: () -> Triple<Any?, Any?, Any?>,
        topicIndex: Int
    ) {
        // info is evaluated on the calling thread; a null element becomes the string "null", e.g.
        // (200, null, "a.jpg") gives size=null.
        val (code, size, name) = info()
        aliyunLog(mapOf("code" to code.toString(), "size" to size.toString(), "name" to name.toString()), topicIndex)
    }

    @JvmStatic
    fun aliyunLogCloud(
        info: HashMap<String, String>,
        topicIndex: Int
    ) {
    }


    @JvmStatic
    fun aliyunSLSDebug() {
        // Same path as other logs, but to the Regulation_Mark topic with store "surveillance-log"
        // instead of the default.
        aliyunLog2(
            hashMapOf("tex" to "debug"),
            AKCSLSLogTopic.AKCSLSLogTopic_Regulation_Mark.value,
            "surveillance-log", "mixin-client-log"
        )
    }

    @JvmStatic
    @SuppressLint("CheckResult")
    fun reportException(errorcode: Int, msg: String) {
        Log.d("AliyunLog", "upLoadException $errorcode,$msg")
        // The error code goes out as "t" and the text as "msg" under the APPERROR topic.
        val map = mapOf(
            "t" to errorcode.toString(), "msg" to msg
        )
        aliyunLog(map, AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.value)
    }

    @JvmStatic
    fun logErrorForDownload(
        url: String,
        currentUrl: String,
        info: Any
    ) {
        // Empty urls are ignored.
        if (url.isEmpty() || currentUrl.isEmpty()) {
            return
        }
        val keyByUrl = AppConfigManager.getInstance().getKeyByUrl(url)
        // Uses the same key rule as logErrorForDownloadAction (mapped key, else raw url), so
        // errors append only to an entry registered there; with no entry nothing is kept.
        val recordKey = if (TextUtils.isEmpty(keyByUrl.first)) url else keyByUrl.first
        val json = AKApplication.getErrorMap()[recordKey]
        if (json != null) {
            // Each error is stored under "time:<time>", so two errors with the same time string
            // overwrite each other; fastjson objects are stored as their JSON text, and anything
            // else as its string form.
            if (info is JSONObject) {
                json.put("time:${DateUtils.getRightTime()}", "url:$currentUrl，response:${info.toJSONString()}")
            } else {
                json.put("time:${DateUtils.getRightTime()}", "url:$currentUrl，error:$info")
            }
        }
    }

    @JvmStatic
    fun logErrorForDownloadAction(url: String, action: Boolean): JSONObject? {
        val info = AppConfigManager.getInstance().getKeyByUrl(url)
        val recordKey = info.first
        // True returns the existing entry or registers an empty one. False drops the entry, kept
        // under the raw url when the mapped key is empty.
        if (action) {
            // Built before the lookup, but stored and returned only when no entry exists yet.
            val json = JSONObject()
            val key = if (TextUtils.isEmpty(recordKey)) url else recordKey
            val getJson = AKApplication.getErrorMap()[key]
            if (getJson != null) {
                return getJson
            }
            AKApplication.getErrorMap()[key] = json
            return json
        } else {
            AKApplication.getErrorMap().remove(if (TextUtils.isEmpty(recordKey)) url else recordKey)
        }
        return null
    }

    @JvmStatic
    fun logErrorForUpload(map: HashMap<String, String>, key: String) {
        // key is used as given, not mapped through getKeyByUrl, so it must match the key the entry
        // was registered under; the entry is removed even when absent, and "msg" is added only
        // when one was found.
        val json = AKApplication.getErrorMap()[key]
        if (json != null) {
            val msg = json.toJSONString()
            map["msg"] = msg
        }
        AKApplication.getErrorMap().remove(key)
        aliyunLogCloud(map, AKCSLSLogTopic.AKCSLSLogTopic_CLOUD_E.value)
    }
}
