/*
 * Describes one discovery node of a server and ranks it against the others: the companion sort
 * orders nodes by up state, location score, overload, latency score, default flag and
 * main-versus-cache type. detect times an HTTPS request to the node, and detect2 fetches the
 * server record and pings its XMPP endpoint. Both feed calculateDetectScore, which keeps recent
 * latency samples and stores their weighted average in detectScore for the comparator.
 * discoverServer downloads the server record and caches the raw body in KvStore under cacheKey.
 * accessServer reads that cache, fetching first when it is empty and retry is set, and reSet
 * clears it.
 */
package ak.im.module

import ak.application.AKApplication
import ak.db.KvStore
import app.im.ContextBroadcaster
import app.im.R
import ak.im.module.AKCDiscoverGlobal.DiscoverServerResponse
import ak.im.sdk.manager.AppConfigManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.util.NetworkUtils
import android.text.TextUtils
import com.alibaba.fastjson.JSONObject
import com.google.gson.annotations.SerializedName
import com.view.universalping.UniversalPing
import java.math.BigDecimal
import java.util.Locale

/**
 * Gson maps the JSON node fields onto these properties. The scoring fields below are filled only
 * locally, by detect, detect2, copyScores and reSet.
 */
class ServerNetInfo{

    companion object{
        const val TAG = "DISCOVER|ServerNetInfo"


        /**
         * Returns a negative value when o1 should come before o2. Once up matches, the two
         * branches depend on whether either node has a positive detect score. If one does,
         * location, then overload, then latency decide. If neither does, location or the default
         * flag, then node_type decide. For example, two up nodes with equal location scores,
         * neither overloaded, scoring 120 and 300 give -1, so the 120 node comes first.
         */
        private fun compareNets(o1: ServerNetInfo, o2: ServerNetInfo): Int {
            //最终比较结果
            var res = 0
            val v1: ServerNetInfo = o1
            // Nodes that are both up or both down are ranked by score. When up differs, the up
            // node is ordered first.
            if (v1.up == o2.up) {
                //比较打分
                if (v1.realDetectScore() > 0 || o2.realDetectScore() > 0){
                    //比较地域
                    if (v1.locationMatchScore != o2.locationMatchScore){
                        //v1的locationMatchScore大于v2则res==-1表示v1在前
                        res = if (v1.locationMatchScore > o2.locationMatchScore){
                            -1
                        }else{
                            // Location ties are broken further down; a different
                            // locationMatchScore always wins first, e.g. 3 against 1 gives -1 for
                            // v1.
                            1
                        }
                    }else{
                        //比较是否过载
                        res = if (v1.overload || o2.overload){
                            // This is reached only when location scores tie. If v1 is overloaded
                            // it goes after o2, even when o2 is overloaded too.
                            if (v1.overload){
                                1
                            }else{
                                -1
                            }
                        }else{
                            //比较检测分
                            if (v1.realDetectScore() > 0 && o2.realDetectScore() > 0){
                                //检测分小则res==-1表示v1在前
                                if (v1.realDetectScore() < o2.realDetectScore()){
                                    -1
                                }else{
                                    // When both nodes have positive scores, the lower average
                                    // latency in milliseconds goes first, so 120 beats 300.
                                    1
                                }
                            }else {
                                //其中一个检测分为0
                                if (v1.realDetectScore() != o2.realDetectScore() && v1.realDetectScore() > 0){
                                    -1
                                }else if (v1.realDetectScore() == o2.realDetectScore() || !(o2.realDetectScore() > 0)){
                                    //比较main和cache
                                    if (v1.node_type == o2.node_type) {
                                        0
                                    } else if (v1.node_type == "main") {
                                        //v1在前
                                        -1
                                    } else {
                                        1
                                    }
                                }else{
                                    // This is reached when scores differ, v1 has no positive score
                                    // and o2 has one, so the measured node o2 goes first.
                                    1
                                }
                            }
                        }
                    }

                }else{
                    //比较地域
                    if (v1.locationMatchScore <= 0 && o2.locationMatchScore <= 0){
                        //比较默认
                        res = if (v1.is_default == o2.is_default) {
                            // When neither node is scored and neither has a positive location
                            // score, the node flagged is_default goes first, and two equal flags
                            // tie at 0.
                            0
                        } else if (v1.is_default) {
                            -1
                        } else {
                            1
                        }
                    }else if (v1.locationMatchScore != o2.locationMatchScore){
                        //v1的locationMatchScore大于v2则res==-1表示v1在前
                        res = if (v1.locationMatchScore > o2.locationMatchScore){
                            -1
                        }else{
                            1
                        }
                    }else{
                        //比较cache和main
                        res = if (v1.node_type == o2.node_type) {
                            // Equal node_type values tie at 0. Otherwise "main" goes before any
                            // other type, such as a cache node.
                            0
                        } else if (v1.node_type == "main") {
                            //v1在前
                            -1
                        } else {
                            1
                        }
                    }
                }

            }else{
                //up是true则v1在前，比较结果为-1
                res = if (v1.up){
                    -1
                }else{
                    // An up node always precedes a down one, whatever their scores.
                    1
                }
            }
            // res stays 0 only in the tie branches above. Every other path assigns -1 or 1.
            return res
        }

        /**
         * 按照节点优先级排序
         * up的节点优先,再依次比较地域分、是否过载、检测分(越小越优先)、main优先于cache
         * @param nets
         */
        fun sort(nets: MutableList<ServerNetInfo>) {
            // The comparator wraps compareNets so the list is ordered best node first.
            val nodeComparator =
                Comparator { o1: ServerNetInfo, o2: ServerNetInfo ->
                    compareNets(o1, o2)
                }
            // sortWith on a MutableList is a stable sort, so nodes the comparator ranks 0 keep
            // their incoming order. The list is reordered in place.
            nets.sortWith(nodeComparator)
        }
    }

    var server_id: String = ""
    var node_type: String = ""
    var location: String = ""
    var node_id: String = ""
     var public_ip: String = ""
     var discovery_port: String = ""
     var detect_port: String = ""
     var reset_duration: Long = 0
    /**
     * The explicit serialized names keep the JSON keys fixed even if the Kotlin property names
     * change.
     */
    @SerializedName("boxnet_ip")
     var boxnet_ip: String? = null
    /**
     * This field is private, so callers reach it only through the setter and the parsing getter
     * below.
     */
    @SerializedName("boxnet_private_network_id")
    private var boxnet_private_network_id: String? = null
    @SerializedName("boxnet_mars_network_id")
     var boxnet_mars_network_id: String? = null
    @SerializedName("boxnet_id")
     var boxnet_id: String? = null
    @SerializedName("online_status")
     var online_status: String? = null
    @SerializedName("use_status")
     var use_status: String? = null

    // 是boxnet还是pubnet
    var net_type: String = ""
    @SerializedName("normal_ip")
   var normal_ip: kotlin.String? = null
    @SerializedName("boxnet_root")
   var boxnet_root: kotlin.String = ""

    // 是不是默认节点
    var is_default: kotlin.Boolean = false
    //是否已经过载
    @SerializedName("overload")
    var overload: kotlin.Boolean = false
    //是否在线
    @SerializedName("up")
    var up: kotlin.Boolean = true

    //比较分-计数相关参数
    var locationMatchScore: Long = 0 // 地域匹配分数,分数越大越优先
    var detectTimes: Long = 0// 检测次数
    var detectSuccessTimes: Long = 0 // 检测成功次数
    var detectScore: Double = 0.0 // 检测分,检测耗时的加权移动平均值
    /**
     * It caps latencySamples. calculateDetectScore trims the list back to this many entries, and
     * copyScores copies at most this many.
     */
    var MAX_DETECT_SAMPLES_NUM = 15 // 用于计算检测分的最多采样数量
    var latencySamples: MutableList<Double> = mutableListOf() // 检测耗时采样

    /**
     * This stores the raw hex string. getBoxnet_private_network_id parses it on every call.
     */
    fun setBoxnet_private_network_id(boxnet_private_network_id: String) {
        this.boxnet_private_network_id = boxnet_private_network_id
    }

    /**
     * It first parses the string as signed hex and returns it when positive. A zero or negative
     * parse, or a toLong exception such as overflow past Long.MAX_VALUE, falls back to
     * parseMd5L16ToLong. For example, sixteen 'f' characters overflow toLong(16), and the fallback
     * shifts all bits in, giving -1. A null field makes !! throw inside the try, and the fallback
     * then throws NumberFormatException to the caller.
     */
    fun getBoxnet_private_network_id(): Long {
        try {
            return if (boxnet_private_network_id!!.toLong(16) > 0) {
                boxnet_private_network_id!!.toLong(16)
            } else {
                parseMd5L16ToLong(boxnet_private_network_id)
            }
        } catch (e: java.lang.Exception) {
            return parseMd5L16ToLong(boxnet_private_network_id)
        }
    }

    /**
     * Identity is the node's address shape: node_id, both ports, location and node_type. IPs,
     * status flags and all scores are ignored, so a freshly parsed copy of the same node compares
     * equal.
     */
    override fun equals(o: Any?): Boolean {
        if (o == null) {
            return false
        }
        if (o !is ServerNetInfo) {
            return false
        }
        val nethostInfo2 = o
        return this.node_id == nethostInfo2.node_id && this.discovery_port == nethostInfo2.discovery_port && this.detect_port == nethostInfo2.detect_port && this.location == nethostInfo2.location && this.node_type == nethostInfo2.node_type
    }

    /**
     * It hashes exactly the five fields that equals compares, keeping the two consistent for
     * hash-based collections.
     */
    override fun hashCode(): Int {
        return listOf(node_id, discovery_port, detect_port, location, node_type).hashCode()
    }

    /**
     * 将自定义的格式为小写md5字符串转化为Long类型
     */
    fun parseMd5L16ToLong(s: String?): Long {
        // The input is lowercased first, so uppercase hex letters are accepted.
        var s = s
        if (s == null) {
            throw  NumberFormatException("null")
        }
        s = s.lowercase(Locale.getDefault())
        // The length is counted in UTF-8 bytes, not characters, so any non-ASCII byte is tested,
        // and rejected, individually.
        val len: Int = s.toByteArray(Charsets.UTF_8).size
        var result: Long = 0
        for (i in 0 until len) {
            // Subtracting 48 maps '0'..'9' to 0..9. Letters land above 9 and take a further 39
            // off, so 'a' (97) becomes 49, then 10, and 'f' becomes 15.
            var digit: Byte = (s.toByteArray(Charsets.UTF_8)[i] - 48).toByte()
            // Each digit shifts the total left 4 bits. Beyond 16 digits, the leading digits fall
            // off the top of the Long instead of raising an error.
            result = result shl 4
            if (digit > 9) {
                digit = (digit - 39).toByte()
            }
            // Anything outside 0..15 after the mapping is not a hex digit, e.g. 'g' gives 16, and
            // the whole parse fails. An empty string skips the loop and returns 0.
            if (digit > 15 || digit < 0) {
                throw  NumberFormatException(
                    "For input string '" + s
                )
            }
            result += digit.toLong()
        }
        return result
    }

    /**
     * 当前使用的地址:boxnet下为boxnet_ip,否则为public_ip
     *
     * @return
     */
    fun ip(): String? {
        // In boxnet mode this returns boxnet_ip, which may be null. Otherwise it returns
        // public_ip, which defaults to "".
        return if (isBoxNet()) boxnet_ip else public_ip
    }

    fun isBoxNet(): Boolean {
        return "boxnet" == net_type
    }


    /**
     * 是否可用
     *
     * @return
     */
    fun isOnline(): Boolean {
        // A missing or empty status counts as online. Only an explicit value other than "online"
        // marks the node unavailable.
        return "online" == online_status || TextUtils.isEmpty(online_status)
    }

    /**
     * 是否启用
     *
     * @return
     */
    fun isUse(): Boolean {
        // This follows the same rule as isOnline: an absent use_status means the node is in use.
        return "use" == use_status || TextUtils.isEmpty(use_status)
    }

    private fun detectBase(): String {
        Log.d(TAG, "detect_port:$detect_port")
        // An empty detect_port falls back to port 10443.
        if (detect_port.isEmpty()) {
            // 未配置检测端口时使用默认端口
            return "https://" + ip() + ":10443"
        }
        return "https://" + ip() + ":" + detect_port
    }

    private fun discoverServerBase(): String {
        // Unlike detectBase, this has no default port, so an empty discovery_port yields a URL
        // ending in ":".
        return "https://" + ip() + ":" + discovery_port
    }


    /**
     * 用于检测接入点,根据地域和探测分综合选取最优上下线的最近的节点
     *
     * @param delay 超时时间,单位s
     * @return 检测是否成功
     */
    fun detect(delay: Long = 5 /*detect超时默认5*/): Boolean {
        // It skips work in the background or without a physical network. It returns false before
        // detectTimes is touched, so these skips leave no trace in the counters.
        if (AKApplication.isAppRunBackground) {
            Log.e(
                TAG,
                "do detect isAppRunBackground"
            )
            return false
        }
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            Log.e(
                TAG,
                "do detect !isNetWorkAvailableInPhysical"
            )
            return false
        }
        Log.d(TAG,"AKCServerNetInfo detect start,$this")
        val now = System.currentTimeMillis()
        // The attempt is counted up front. The interrupt path and the out-of-range path below undo
        // this increment, so only attempts that produce a sample stay counted.
        detectTimes++
        var res = false
        var detectEnd: Long = 0
        try {
            val serverUrl = detectBase()
            val call =
                AKCDiscoverGlobal.apiGetCall(
                    serverUrl,
                    "/app/detect",
                    0,
                    delay,
                    listOf(Pair("X-AK-Server-ID",this.server_id))
                )
            // A null call leaves res true but detectEnd at 0. The elapsed time is then negative,
            // so no sample is recorded, detectTimes is rolled back, and detect still returns true.
            if (call != null){
                val r = call.execute()
                detectEnd = System.currentTimeMillis()
                res = r.isSuccessful
                r.close()
            } else {
                res = true
            }
        } catch (e: InterruptedException) {
            Log.e(TAG,"AKCServerNetInfo detect error Interrupted")
            detectTimes--
            return false
        } catch (e: java.lang.Exception) {
            Log.e(TAG,"AKCServerNetInfo detect error:" + e.message)
        }
        if (res) {
            val score = (detectEnd - now).toDouble()
            // The elapsed time must fall within the timeout window. With the default delay of 5,
            // that is 0 to 5000 ms.
            if (score >= 0 && score <= delay * 1_000) {
                calculateDetectScore(score)
                detectSuccessTimes++
            } else {
                Log.e(
                    TAG,
                    "AKCServerNetInfo detect invalid score :$score"
                )
                detectTimes--
            }
        } else if (NetworkUtils.isNetWorkAvailableInPhysical()){
            calculateDetectScore((delay + 1) * 1000.0)
        }
        Log.d(TAG,"AKCServerNetInfo detect end,res:$res,$this")
        return res
    }


    /**
     * 用于检测接入点,根据地域和探测分综合选取最优上下线的最近的节点
     *
     * @param searchkey key
     * @return true if detected
     */
    fun detect2(searchkey: String): Boolean {
        if (AKApplication.isAppRunBackground) {
            Log.e(
                TAG,
                "do detect2 isAppRunBackground"
            )
            return false
        }
        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
            Log.e(
                TAG,
                "do detect2 !isNetWorkAvailableInPhysical"
            )
            return false
        }
        Log.d(TAG,"AKCServerNetInfo detect2 start,$this")
        var success = false
        detectTimes++
        try {
            // With retry set, this may first run discoverServer, a network fetch, when nothing is
            // cached for searchkey.
            val response = accessServer(searchkey, true)
            // Code -1 with a server means the record was usable; any other outcome scores the
            // fixed 5000 ms penalty.
            if (response.error.code == -1 && response.server != null) {
                val server: Server? = response.server
                if (server != null) {
                    val resu: Double = UniversalPing.getInstance().XmppPing(
                        server.xmppDomain,
                        server.xmppIP,
                        server.xmppPort
                    )
                    // A positive ping time in the same millisecond scale becomes a sample. Zero or
                    // negative is treated as a failed ping and penalised at 5000 ms.
                    if (resu > 0) {
                        calculateDetectScore(resu)
                        detectSuccessTimes++
                        success = true
                    } else {
                        calculateDetectScore(5000.0)
                    }
                }
            } else {
                calculateDetectScore(
                    5000.0
                )
            }
        } catch (e: InterruptedException) {
            Log.e(TAG,"AKCServerNetInfo detect error Interrupted")
            // An interrupt rolls back the attempt without recording a sample. Other exceptions
            // keep detectTimes incremented but also add no sample.
            detectTimes--
        } catch (e: java.lang.Exception) {
            Log.e(TAG,"AKCServerNetInfo detect error:" + e.message)
        }

        Log.d(TAG,"AKCServerNetInfo detect2 end,res:$success,$this")
        return success
    }

    /**
     * 记录一次检测耗时,并按加权移动平均更新检测分
     */
    @Synchronized
    fun calculateDetectScore(newData: Double) {
        // Samples are ignored until a detection has been counted. After reSet sets detectTimes to
        // 0, nothing is recorded until detect or detect2 runs again.
        if (detectTimes == 0L) {
            return
        }
        Log.d(TAG,"calculateDetectScore:$node_id,$newData")
        //保留最近MAX_DETECT_SAMPLES_NUM次的数据样本
        if (this.latencySamples.size > MAX_DETECT_SAMPLES_NUM) {
            val temp: MutableList<Double> = ArrayList(
                this.latencySamples.subList(
                    this.latencySamples.size - MAX_DETECT_SAMPLES_NUM,
                    this.latencySamples.size
                )
            )
            latencySamples.clear()
            latencySamples.addAll(temp)
        }
        //超过上限后置换,超过时直接去除最老的一条
        if (this.latencySamples.size == MAX_DETECT_SAMPLES_NUM) {
            this.latencySamples.removeAt(0)
        }
        // Each sample is rounded half-up to two decimals, e.g. 123.456 is stored as 123.46.
        val rScore = BigDecimal(newData).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
        latencySamples.add(rScore)
        showSamples()
        // The stored score is a weighted average of only the newest five samples, not the whole
        // history.
        detectScore = calculateDetectScoreWMA(5)
    }
    fun realDetectScore():Double{
        return detectScore
    }
    private fun showSamples() {
        Log.d(TAG,"Samples:$latencySamples")
    }

    /**
     * 以最近windowSize次采样计算加权移动平均,越新的采样权重越大
     */
    fun calculateDetectScoreWMA(windowSize: Int): Double {
        var windowSize = windowSize
        // The window shrinks to the sample count, so three samples use a window of 3.
        if (latencySamples.size < windowSize) {
            windowSize = latencySamples.size
        }
        var scoreTotal = 0.0
        // The divisor is the sum of the weights n + (n-1) + ... + 1. For n = 3 it is 6, and an
        // empty list makes it 0 and returns 0.0.
        val dividorSum = (windowSize + 1) * windowSize / 2
        if (dividorSum == 0) {
            return 0.0
        }
        val b = java.lang.StringBuffer()
        b.append("calc WMA = (")
        val iterator =
            latencySamples.asReversed().iterator()
        while (iterator.hasNext()) {
            val score = iterator.next()
            scoreTotal += score * windowSize
            b.append("$score * $windowSize")
            windowSize--
            if (windowSize < 1) {
                break
            }
            b.append(" + ")
        }
        val res: Double =
            BigDecimal(scoreTotal / dividorSum).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
        val logMsg = b.append(") / $dividorSum = $res").toString()
        Log.w(TAG,logMsg)
        return res
    }

    /**
     * 从另一个hostinfo拷贝计数和探测分到此结果
     */
    fun copyScores(o: ServerNetInfo) {
        // The counters and score are overwritten, but samples are appended to this list rather
        // than replacing it.
        this.locationMatchScore = o.locationMatchScore
        this.detectTimes = o.detectTimes
        this.detectSuccessTimes = o.detectSuccessTimes
        this.detectScore = o.detectScore
        // At most the newest MAX_DETECT_SAMPLES_NUM of o's samples are taken. If this list already
        // held samples, the total can exceed the cap until the next calculateDetectScore trims it.
        val list: MutableList<Double> = if (o.latencySamples.size > MAX_DETECT_SAMPLES_NUM) {
            o.latencySamples.subList(
                o.latencySamples.size - MAX_DETECT_SAMPLES_NUM,
                o.latencySamples.size
            )
        } else {
            o.latencySamples
        }
        this.latencySamples.addAll(list)
        Log.d(TAG,"copyScores:$o  TO :$this")
    }

    fun discoverServer(searchKey: String): AKCDiscoverGlobal.DiscoverServerResponse {
        // Error code -1 means success, and changed starts false. If apiGetCall returns null, this
        // untouched response is returned.
        val d = AKCDiscoverGlobal.DiscoverServerResponse(false, null, AKCDiscoverGlobal.DiscoverError(-1, ""))

        try {
            // The node address is stored through Server before the request is made.
            Server.setTmpDiscoverUrl(ip()) //临时缓存当前服务器地址
            val call = AKCDiscoverGlobal.apiGetCall(discoverServerBase(), "/app/get_server_https", 1,5L,listOf(Pair("X-AK-Server-ID",this.server_id)))
            if (call != null){
                Log.d(TAG,"discoverServer will execute")
                val r = call.execute()
                Log.d(TAG,"discoverServer executed:$r")
                if (r.isSuccessful) {
                    val body = r.body()
                    if (body == null) {
                        // 400003 marks a successful HTTP status with no body.
                        d.error.code = 400003
                        d.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_7)
                    } else {
                        val str = body.string()
                        if (str == null) {
                            d.error.code = 400003
                            d.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_7)
                        } else {
                            val server = Server.loads(str)
                            val configManager = AppConfigManager.getInstance()
                            // The blacklist check runs only when a local blacklist exists and the
                            // record carries a license key. The server is reported before the
                            // membership test.
                            if (configManager.blacklist.size > 0 && !TextUtils.isEmpty(server.license_key)) {
                                configManager.uploadBlackListToServer(server)
                                if (configManager.blacklist.contains(server.license_key)) {
                                    try {
                                        if (configManager.blacklist.contains(server.license_key)) {
                                            val serverjson = JSONObject()
                                            serverjson["serverId"] = server.enterpriseId
                                            serverjson["serverIp"] = server.xmppIP
                                            serverjson["accessTime"] = DateUtils.getCurDateLong() / 1000
                                            serverjson["licenseKey"] = server.license_key
                                            var remove: JSONObject? = null
                                            // Any queued entry with the same serverId and
                                            // licenseKey is replaced. The queue then holds one
                                            // entry per server and key, carrying the latest access
                                            // time in seconds.
                                            for (`object` in configManager.needUploadBlacklist) {
                                                val server_upload =
                                                    `object` as JSONObject
                                                if (server_upload.containsKey("serverId") && server.enterpriseId == server_upload["serverId"] && server.license_key == server_upload["licenseKey"]) {
                                                    remove = server_upload
                                                    break
                                                }
                                            }
                                            if (remove != null) {
                                                configManager.needUploadBlacklist.remove(remove)
                                            }
                                            configManager.needUploadBlacklist.add(serverjson)
                                            configManager.saveNeedUploadListValue()
                                            configManager.uploadBlackListErrorToOSS()
                                        }
                                    } catch (throwable: Throwable) {
                                        throwable.printStackTrace()
                                        Log.i(TAG,"check black list error is " + throwable.message)
                                    }
                                    // A blacklisted record returns 600003 here, before the cache
                                    // write, so its body is never stored.
                                    d.error.code = 600003
                                    d.error.description = ResourceUtils.getString(ContextBroadcaster.get(), R.string.lng_server_blacklist_license_invalid)
                                    return d
                                }
                            }
                            val exist = KvStore.KV().getString(this.cacheKey(searchKey), "")
                            // changed stays true unless an effective cached record equals the new
                            // one. A first fetch or an unusable cache entry always reports a
                            // change.
                            var changed = true
                            if (Server.loads(exist) != null) {
                                val existServer :Server = Server.loads(exist)
                                if (existServer.isEffective()) {
                                    changed = !existServer.equals(server)
                                }
                            }
                            // The raw response body is cached, and accessServer parses it again on
                            // read.
                            KvStore.KV().putString(this.cacheKey(searchKey), str)
                            d.changed = changed
                        }
                    }
                } else {
                    // 400002 carries the HTTP status code in its message.
                    d.error.code = 400002
                    d.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_21, r.code().toString())
                    r.close()
                }
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            Log.e(TAG ,"discoverServer Error:" + e.message)
            // 400007 is the generic failure. The checks below override it with 600001 when the
            // network is down, 400005 for a certificate exception, or 400006 for a certificate
            // date problem.
            d.error.code = 400007
            d.error.description = ResourceUtils.getString(
                ContextBroadcaster.getResource(),
                R.string.Login_failed_hint_23
            )
            //判断网络是否通畅
            if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                d.error.code = 600001
                d.error.description = ResourceUtils.getString(
                    ContextBroadcaster.getResource(),
                    R.string.login_failed_hint_8
                )
            } else if (GardeRexUtils.IsOrContainCertificateException(e)) {
                d.error.code = 400005
                // The certificate message differs depending on whether searchKey passes isID().
                if (searchKey.isID()) {
                    d.error.description = ResourceUtils.getString(
                        ContextBroadcaster.getResource(),
                        R.string.certificate_failed
                    )
                } else {
                    d.error.description = ResourceUtils.getString(
                        ContextBroadcaster.getResource(),
                        R.string.certificate_failed_search
                    )
                }
            } else if (GardeRexUtils.IsCertificateDateValidException(e)) {
                d.error.code = 400006
                d.error.description = ResourceUtils.getString(
                    ContextBroadcaster.getResource(),
                    R.string.local_certificate_failed
                )
            }
        }
        return d
    }

    /**
     * 重置主机调度信息
     */
    fun reSet(searchKey: String) {
        // It clears all scoring state and this node's cached record for searchKey, so the next
        // accessServer with retry must fetch again.
        this.locationMatchScore = 0
        this.detectTimes = 0
        this.detectSuccessTimes = 0
        this.detectScore = 0.0
        this.latencySamples.clear()
        KvStore.KV().remove(this.cacheKey(searchKey))
        Log.d(TAG,"reSet:$this")
    }

    override fun toString(): String {
        return "ServerNetInfo(node_type=" + node_type +
                ", location=" + location +
                ", node_id=" + node_id +
                ", public_ip=" + public_ip +
                ", discovery_port=" + discovery_port +
                ", detect_port=" + detect_port +
                ", reset_duration=" + reset_duration +
                ", boxnet_ip=" + boxnet_ip +
                ", boxnet_private_network_id=" + boxnet_private_network_id +
                ", boxnet_mars_network_id=" + boxnet_mars_network_id +
                ", boxnet_id=" + boxnet_id +
                ", online_status=" + online_status +
                ", use_status=" + use_status +
                ", locationMatchScore=" + locationMatchScore +
                ", detectTimes=" + detectTimes +
                ", detectSuccessTimes=" + detectSuccessTimes +
                ", detectScore=" + detectScore +
                ", latencySamples=" + latencySamples +
                ", up=" + up +
                ", overload=" + overload +
                ", realDetectScore=" + realDetectScore()+
                ", is_default=" + is_default +
                ")"
    }

    /**
     * The key is lowercased and colon-joined, so node "N1", server "S" and key "Abc" give
     * "n1:s:abc:" followed by getVER(). Records cached under another getVER() value are not found.
     */
    fun cacheKey(searchKey: String): String {
        return this.node_id.lowercase(Locale.getDefault())+
                ":"+ this.server_id.lowercase(Locale.getDefault())+
                ":"+ searchKey.lowercase(Locale.getDefault()) +
                ":"+ AKCDiscoverGlobal.getVER()
    }
    fun accessServer(searchKey: String, retry: Boolean): DiscoverServerResponse{
        // An empty key throws IllegalArgumentException before any lookup.
        require(searchKey.isNotEmpty()) { "check searchKey" }
        var response = DiscoverServerResponse(
            false,
            null,
            AKCDiscoverGlobal.DiscoverError(-1, "")
        )
        var exist = KvStore.KV().getString(cacheKey(searchKey),"")
        if (exist.isEmpty() && retry) {
            // Only an empty cache triggers a fetch, and only with retry set. A fetch error is
            // returned as is, and on success the freshly written entry is reread.
            response = discoverServer(searchKey)
            if (response.error.code != -1) {
                return response
            }
            exist = KvStore.KV().getString(cacheKey(searchKey),"")
        }
        val server = Server.loads(exist)
        if (!server.isEffective()) {
            // An unusable record becomes code 0 with an invalid-data message, unless an error was
            // already set. Code -1 together with a non-null server is the success case that
            // detect2 checks for.
            if (response.error.code == -1) {
                response.error.code = 0
                response.error.description =
                    ResourceUtils.getString(
                        AKApplication.getResourceForString(),
                        R.string.lng_invaliddata
                    )
            }
        } else {
            response.server = server
        }
        return response
    }

}
