/*
 * Keeps the list of discovery nodes that the client queries to resolve a server ID, and ranks them
 * by a latency score. Each node is cached as JSON in KvStore under NODE_CACHE_PERFIX plus its id,
 * and a separate JSON array of ids under NODES_IDS_CACHE_KEY records which nodes exist. The
 * companion object loads nodes from that id list, seeds defaults from an encrypted asset or an
 * inline node when nothing is cached, and merges lists fetched online. Each node instance queries
 * its /discovery endpoint, loads the answer into a cached AKCDiscoverInstance, and folds the
 * request latency into detectScore. queryDiscoverInstance ends with save(), so the stored JSON
 * carries the latest samples and score.
 */
package ak.im.module

import android.os.Build
import android.text.TextUtils
import app.im.ContextBroadcaster
import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKCAppConfiguration
import ak.im.uitls.AKCCheckPoint
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.util.NetworkUtils
import ak.application.AKApplication
import ak.db.KvStore
import ak.retrofit.ResultResponse
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.annotations.SerializedName
import com.google.gson.reflect.TypeToken
import io.reactivex.Observable
import java.math.BigDecimal
import java.time.Instant
import java.util.Locale
import okhttp3.MediaType
import okhttp3.RequestBody
import okhttp3.internal.http2.ErrorCode
import okhttp3.internal.http2.StreamResetException
import api.ApiClient
import retrofit2.HttpException
import rx.RxObserver

/**
 * Serves both as the Gson model for a node as the server and the asset describe it, and as the
 * holder of per-node detection state. Every field, the detection fields included, is written by
 * save() and read back by loadNodesSync(), so latency history and score outlive a restart.
 */
class AKCDiscoverNode {

    companion object {
        const val TAG = "DISCOVER|AKCDiscoverNode"
        const val INDEBUG = false

        /**
         * Used as the latency sample recorded for a failed query, so a failure pushes the weighted
         * score up sharply instead of leaving the old score in place.
         */
        const val DEFAULT_SCORE = 9999L
        /**
         * Compared with the vendor after lowercasing it with Locale.ROOT, so any casing of the
         * vendor name matches.
         */
        const val CF_NODE = "cloudflare"



        /**
         * Returns the decrypted JSON array of default nodes, or an empty string when anything
         * fails. Failures include a blank asset, a missing 'meta' or 'data' section, a null
         * decrypt result, and any exception such as a ClassCastException when kid, share, iv or
         * idps is not a string. Callers treat the empty string as "no defaults" and choose their
         * own fallback.
         */
        private fun defaultNode(): String {
            try {
                Log.d(TAG, "Loading default nodes from assets...")
                val inputStream = AKApplication.getResourceForString().assets.open("nodes_config.json")
                val jsonString = inputStream.bufferedReader().use { it.readText() }

                if (jsonString.isBlank()) {
                    Log.e(TAG, "nodes_config.json is empty.")
                    return ""
                }

                // The asset is read as a loose map, so its 'meta' and 'data' sections can only be
                // reached through the unchecked casts below.
                val entryType = object : TypeToken<Map<String, Any>>() {}.type
                val configMap: Map<String, Any> = Gson().fromJson(jsonString, entryType)

                val meta = configMap["meta"] as? Map<String, Any>
                val data = configMap["data"] as? Map<String, Any>

                if (meta != null && data != null) {
                    // The encrypted node list in data.idps is decrypted with the kid, share and iv
                    // values from meta. The result is bytes, turned into a string with the
                    // platform default charset.
                    val decryptedJson = AKCAppConfiguration.decrypBySecretShares(
                        meta["kid"] as String,
                        meta["share"] as String,
                        meta["iv"] as String,
                        data["idps"] as String
                    )

                    return if (decryptedJson != null) {
                        val decryptedString = String(decryptedJson)
                        Log.i(TAG, "Default nodes decrypted successfully.$decryptedString")
                        decryptedString
                    } else {
                        Log.e(TAG, "Failed to decrypt nodes_config.json.")
                        ""
                    }
                } else {
                    Log.e(TAG, "Invalid format in nodes_config.json: 'meta' or 'data' section is missing.")
                    return ""
                }

            } catch (e: Exception) {
                Log.e(TAG, "Failed to load or process defaultNode from assets.", e)
                GardeRexUtils.logException(e)
            }
            return ""
        }

        private fun init(nodeJson: String): AKCDiscoverNode {
            return Gson().fromJson(nodeJson, AKCDiscoverNode::class.java)
        }

        /**
         * Removes the id list first and then every node entry the list named. Node entries whose
         * ids were missing from the list stay in KvStore. The next loadNodesSync() finds no ids
         * and seeds the defaults again.
         */
        fun clearNodesCache() {
            val idsJson = KvStore.KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")
            val ids = if (!TextUtils.isEmpty(idsJson)) Gson().fromJson(idsJson, List::class.java) as List<String> else emptyList()
            KvStore.KV().remove(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY)
            ids.forEach { KvStore.KV().remove(AKCDiscoverGlobal.NODE_CACHE_PERFIX + it) }
        }

        /**
         * Appends the default nodes to the given list and rewrites the id list from all of its
         * members, including any nodes the caller had already put there. The decrypted asset is
         * tried first, and the inline single-node JSON is used only when defaultNode() returns an
         * empty string.
         */
        fun loadAndSaveDefaultNodes(nodes: MutableList<AKCDiscoverNode>) {
            val defaultNodesJson = defaultNode().ifEmpty {
                Log.i(TAG,"saveNodes nodejsons is empty,use default")
                """[{
    "nodeId": "1466333852801851394",
    "nodeName": "华北CLB",
    "nodeIp": "203.0.113.10",
    "nodeLocation": "CN",
"nodeVendor" : "aliyun",    "discoveryServerNodePort": {
      "http": "8336",
      "https": "8663"
    }
  }]"""
            }

            val defaultNodes = Gson().fromJson<List<AKCDiscoverNode>>(defaultNodesJson, object : TypeToken<List<AKCDiscoverNode>>() {}.type)
            // Each default node is saved on its own before the id list is written. A CF_NODE
            // vendor starts at score 0 when the configuration prefers it, so it ranks ahead of
            // nodes that keep the default 9999.
            defaultNodes.forEach {
                if (CF_NODE == it.vendor?.lowercase(Locale.ROOT) && AKCAppConfiguration.discovernode_cf_first()) {
                    it.detectScore = 0
                }
                it.save()
            }
            
            nodes.addAll(defaultNodes)
            val allNodeIds = nodes.map { it.id }
            val allNodeIdsJson = Gson().toJson(allNodeIds)
            KvStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, allNodeIdsJson)
        }

        /**
         * Wraps loadNodesSync() so it runs on whichever scheduler the subscriber picks. It emits
         * one list per subscription.
         */
        fun loadNodes(): Observable<List<AKCDiscoverNode>> {
            return Observable.create { emitter ->
                Log.d(TAG,"loadNotes IN: ${Thread.currentThread().name}")
                emitter.onNext(this.loadNodesSync())
            }
        }

        /**
         * Runs on the calling thread and performs KvStore reads, plus writes when defaults are
         * seeded. Ids whose entry is missing or empty are skipped without error. If no id resolves
         * to a node, defaults are seeded, so the result is never empty unless the default JSON
         * itself parses to nothing.
         */
        fun loadNodesSync():List<AKCDiscoverNode>{
            val nodeIdsJson = KvStore.KV().getString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, "")
            // Gson parses a JSON array of strings into a list of strings here. An empty stored
            // value means nothing has been cached yet.
            val nodeIds:List<String> = if (nodeIdsJson.isNotEmpty()) Gson().fromJson(nodeIdsJson, List::class.java) as List<String> else emptyList()
            val nodes = mutableListOf<AKCDiscoverNode>()

            if (nodeIds.isEmpty()) {
                Log.d(TAG,"init nodes use def config")
                loadAndSaveDefaultNodes(nodes)
            } else {
                Log.d(TAG,"init nodes use cache")
                nodeIds.forEach { nodeId ->
                    val nodeJson = KvStore.KV().getString(AKCDiscoverGlobal.NODE_CACHE_PERFIX + nodeId, "")
                    if (nodeJson.isNotEmpty()) {
                        Gson().fromJson(nodeJson, AKCDiscoverNode::class.java)?.let {
                            nodes.add(it)
                        }
                    }
                }
                // Covers an id list whose entries were all removed or empty. Without this branch
                // callers would get an empty node list even though defaults exist.
                if (nodes.isEmpty()) {
                    loadAndSaveDefaultNodes(nodes)
                }
            }

            Log.d(TAG,"nodes size is ${nodes.size},nodes:$nodes")


            return nodes

        }

        /**
         * Merges a new set of nodes into the cached node list.
         * - If a node with the same ID exists and differs from it (see [compare]), it replaces the cached one.
         * - If a node is new, it will be added to the list.
         * Changed and new nodes get an initial detectScore: 0 for a preferred cloudflare node, else 400.
         *
         * @param listNodes The new list of nodes to merge.
         * @return true if any node was added or updated and saved.
         */

        fun saveNodes(listNodes: List<AKCDiscoverNode>,calculateDetectScore:Boolean = true): Boolean {
            var isNodeChange:Boolean = false
            // Loading through loadNodesSync() may itself seed and save the defaults when the cache
            // is empty, so the merge always starts from a non-empty base.
            val currentNodes = loadNodesSync().toMutableList()
            Log.d(TAG, "saveNodes: Current nodes count: ${currentNodes.size}")
            val updatedNodes = mutableListOf<AKCDiscoverNode>()

            // 1. Create a map of current nodes for easy lookup by ID.
            val currentNodesMap = currentNodes.associateBy { it.id }

            // 2. Create a new list from existing nodes to build upon. This prevents modifying the original list directly.
            val nodeList = currentNodes.toMutableList()

            // 3. Keep track of brand new nodes to add them all at once later.
            val newNodes = mutableListOf<AKCDiscoverNode>()

            // Cached nodes that are absent from listNodes are kept and keep their order. Incoming
            // nodes only replace entries with the same id, or are appended after them in input
            // order.
            listNodes.forEach { node ->
                val existingNode = currentNodesMap[node.id]
                if (existingNode != null) {

                    // An incoming node equal to the cached one in id, ip and both discovery ports
                    // is skipped, so the cached latency samples and score are not reset. Any
                    // difference in those fields replaces the cached node, and the incoming
                    // object's own detection fields replace the cached ones.
                    if (node.compare(existingNode))
                        return@forEach

                    // When calculateDetectScore is false, the detectScore carried by the incoming
                    // object is kept. saveTestDiscoveryNodeIpForBnet relies on this.
                    if (calculateDetectScore && CF_NODE == node.vendor?.lowercase(Locale.ROOT) && AKCAppConfiguration.discovernode_cf_first()){
                        node.detectScore = 0
                    }else if (calculateDetectScore){
                        node.detectScore = 400
                    }

                    Log.i(TAG, "saveNodes: Updating existing node: ${node.id}")
                    isNodeChange = true

                    // Update the existing node in our list by replacing it with the node from the server.
                    // This assumes the server list is the source of truth for a given node ID.
                    val index = nodeList.indexOfFirst { it.id == existingNode.id }
                    // The index is looked up in nodeList, which started as a copy of currentNodes,
                    // so a replaced node keeps its original position in the id list.
                    if (index != -1) {
                        nodeList[index] = node // Always replace with the updated version from the server.
                    }
                    updatedNodes.add(node)
                } else {

                    isNodeChange = true


                    if (calculateDetectScore && CF_NODE == node.vendor?.lowercase(Locale.ROOT) && AKCAppConfiguration.discovernode_cf_first()){
                        node.detectScore = 0
                    }else if (calculateDetectScore){
                        node.detectScore = 400
                    }

                    Log.i(TAG, "saveNodes: Adding new node: ${node.id}")
                    // This is a new node, just add it to the list.
                    newNodes.add(node)
                    updatedNodes.add(node) // Also add to updatedNodes for saving.
                }
            }

            // Add all the newly discovered nodes to the main list.
            nodeList.addAll(newNodes)

            // Returns before any write, so an unchanged list costs no KvStore traffic.
            if (!isNodeChange) {
                Log.d(TAG, "saveNodes: No new or updated nodes. Skipping save.")
                return false
            }

            Log.i(TAG, "saveNodes: Found ${updatedNodes.size} new/updated nodes to save.")
            Log.i(TAG, "saveNodes: Total nodes after merging: ${nodeList.size}")

            // 4. Save all new and updated nodes individually.
            updatedNodes.forEach { node ->
                node.save()
            }

            // 5. Save the final, merged list of all node IDs.
            val allNodeIdsJson = Gson().toJson(nodeList.map { it.id })
            Log.i(TAG,"allNodeIdsJson:$allNodeIdsJson")
            // The id list is written after the node entries, so every id it names already has a
            // stored entry.
            KvStore.KV().putString(AKCDiscoverGlobal.NODES_IDS_CACHE_KEY, allNodeIdsJson)
            Log.i(TAG, "saveNodes: Merged node list saved successfully.")

            return true


        }

        /**
         * Takes the first node of the decrypted asset list and points it at the given ip, then
         * merges the whole default list. A value like "host:9000" sets both the http and https
         * ports to "9000". A bare host keeps the asset's ports. Scores are not recalculated. The
         * method does nothing when the asset yields no defaults.
         */
        fun saveTestDiscoveryNodeIpForBnet(ip:String){
            val nodeJsons: String = defaultNode()
            if (nodeJsons.isEmpty()) {
                return
            }
            val nodes = Gson().fromJson<List<AKCDiscoverNode>>(nodeJsons, object : TypeToken<List<AKCDiscoverNode>>() {}.type)
            Log.i(TAG,"nodes ip is ${nodes[0].ip}")
            if (ip.contains(":")){
                val ipPort = ip.split(":")
                nodes[0].ip = ipPort[0]
                nodes[0].discoveryServerNodePort.http = ipPort[1]
                nodes[0].discoveryServerNodePort.https = ipPort[1]
            }else{
                nodes[0].ip = ip
            }
            saveNodes(nodes,false)
        }

        /**
         * Fetches the load-balance node list from the OSS center and merges it through
         * saveNodes(). It ends in exactly one of nextF or errorF per finished request, and errorF
         * is also called right away when the app is in test-id mode or the OSS API update is
         * disabled by configuration.
         */
        fun updateNodesOnline(
            nextF: () -> Unit = { Log.debug(TAG, "updateNodesOnline default next")},
            errorF: (Throwable)-> Unit = { Log.debug(TAG, "updateNodesOnline default error")},
        ) {
            if (AppConfigManager.getInstance().isTestId()) {
                errorF(Exception("isTestId,drop updateNodesOnline"))
                return
            }
            if (!AKCAppConfiguration.update_nodes_ossapi_enable()){
                errorF(Exception("update_nodes_ossapi_enable is false,direct download"))
                return
            }
            val jsonObject = JsonObject().apply {
                addProperty("nodeParentId", 0)
                addProperty("nodeType", "loadBalance")
            }
            // The body asks for nodes with nodeParentId 0 and nodeType loadBalance.
            val requestBody:RequestBody = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"), jsonObject.toString())

            val oss5center = AppConfigManager.getInstance().ossCenterHost
            val oss5centerHost = if (oss5center.contains(":")) {
                oss5center.substringBeforeLast(":")  // 去掉最后一个:号及其后面的部分
            } else {
                oss5center  // 如果没有:号，返回原始字符串
            }

            // ApiClient(...).getAKAPI(10) builds the client and updateNodes(requestBody) issues
            // the POST; the RxObserver below receives either onNext with the server reply or
            // onError with the failure.
            ApiClient("https://${oss5centerHost}:8443/", false, false).getAKAPI(10)
                .updateNodes(requestBody)
                .subscribe(object : RxObserver<ResultResponse>() {
                    // While the device reports physical network access, a failure switches to the
                    // next OSS center host and retries with the same callbacks, for as long as
                    // changeNewOssCenterHost() returns true. Only when no host is left, or there
                    // is no network, is a DiscoverError passed to errorF.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        e.printStackTrace()
                        Log.i(TAG,"updateNodesOnline error is ${e.message}")
                        if (NetworkUtils.isNetWorkAvailableInPhysical()){
                            if (AppConfigManager.getInstance().changeNewOssCenterHost()){
                                Log.debug(TAG,"do again")
                                updateNodesOnline(nextF,errorF)
                                return
                            }
                        }
                        Log.debug(TAG,"do errorF")
                        // Code 200007 with the generic hint is the fallback. The branches below
                        // override it in order: no network (600001), HTTP status error (210000,
                        // with the status in the text), certificate failure (200005), certificate
                        // date failure (200006). Only the first matching branch applies.
                        val discoverError = AKCDiscoverGlobal.DiscoverError(
                            200007,
                            ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_17)
                        )
                        if (!NetworkUtils.isNetWorkAvailableInPhysical()) {
                            discoverError.code = 600001
                            discoverError.description =  ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_8)
                        }else if (e is HttpException){
                            discoverError.code = 210000
                            discoverError.description =  ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_20,e.code().toString())
                            AKCCheckPoint.aliyunLog(mapOf(
                                "l" to AKCDiscoverInstance.currentLocation.toString(),
                                "t" to 200002.toString(),
                            ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value)
                        }else if (GardeRexUtils.IsOrContainCertificateException(e)) {
                            discoverError.code = 200005
                            discoverError.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.certificate_failed_node)
                            AKCCheckPoint.aliyunLog(mapOf(
                                "l" to AKCDiscoverInstance.currentLocation.toString(),
                                "t" to 200005.toString(),
                            ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value)
                        } else if (GardeRexUtils.IsCertificateDateValidException(e)){
                            discoverError.code = 200006
                            discoverError.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.local_certificate_failed)
                            AKCCheckPoint.aliyunLog(mapOf(
                                "l" to AKCDiscoverInstance.currentLocation.toString(),
                                "t" to 200006.toString(),
                            ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value)
                        } else {
                            AKCCheckPoint.aliyunLog(mapOf(
                                "l" to AKCDiscoverInstance.currentLocation.toString(),
                                "t" to 200007.toString(),
                            ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value)
                        }
                        errorF(AKCDiscoverGlobal.DiscoverGlobalException(discoverError))
                    }

                    // Success requires both code 200 and a non-empty data list. A 200 with no
                    // nodes is treated as an error. The saveNodes() result is only logged, and
                    // nextF runs whether or not anything changed.
                    override fun onNext(response: ResultResponse) {
                        val code:Int = response.code
                        if (response.code == 200 && response.data.size > 0) {
                            val nodes = response.data
                            val saveNodes = saveNodes(nodes)
                            Log.i(TAG, "updateNodesOnline need retry is $saveNodes")
                            nextF()
                        }else {
                            // Starts as 200002 with the server's message. Code 500 only swaps the
                            // text. Any other code becomes 200004 when the message is empty, and a
                            // 200 with empty data always becomes 200004.
                            val error = AKCDiscoverGlobal.DiscoverError(
                                200002,
                                response.message
                            )
                            if (code == 500) {
                                error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_18)
                            }else{
                                if (response.message.isNullOrEmpty() || code == 200) {
                                    error.code = 200004
                                    error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_4)
                                }
                            }

                            // Positive codes are logged as 210000 plus the code, so a 404 reply is
                            // logged as 210404. Zero or negative codes fall back to 200002.
                            if (code > 0) {
                                AKCCheckPoint.aliyunLog(mapOf(
                                    "l" to AKCDiscoverInstance.currentLocation.toString(),
                                    "t" to (210000 + code).toString(),
                                ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value)
                            }else{
                                AKCCheckPoint.aliyunLog(mapOf(
                                    "l" to AKCDiscoverInstance.currentLocation.toString(),
                                    "t" to 200002.toString(),
                                ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value)
                            }

                            errorF(AKCDiscoverGlobal.DiscoverGlobalException(error))
                        }

                        // Runs after both success and error replies, but not after onError, so the
                        // host reached in this round is remembered only when the server actually
                        // answered.
                        AppConfigManager.getInstance().saveNewOssCenterHost()
                    }
                })
        }
    }

    // from request
    @SerializedName("nodeId")
    var id: String = ""

    @SerializedName("nodeIp")
    var ip: String = ""

    @SerializedName("nodeLocation")
    var location: String = ""

    @SerializedName("nodeVendor")
    var vendor: String = ""

    /**
     * Not annotated, so Gson maps it to a "port" key. The URL building below uses
     * discoveryServerNodePort instead.
     */
    var port: Map<String, Long> = mapOf(
        "http" to 8336L, "https" to 8663L
    )

    @SerializedName("nodeParentId")
    var nodeParentId: String = ""

    @SerializedName("nodeType")
    var nodeType: String = ""

    @SerializedName("nodeName")
    var nodeName: String = ""

    @SerializedName("nodeManageIp")
    var nodeManageIp: String = ""

    @SerializedName("nodeManagePort")
    var nodeManagePort: String = ""

    @SerializedName("nodeStatus")
    var nodeStatus: String = ""

    @SerializedName("dataValid")
    var dataValid: String = ""

    @SerializedName("creatTime")
    var creatTime: String = ""

    @SerializedName("updateTime")
    var updateTime: String = ""

    /**
     * The ports arrive as strings and are parsed to numbers only in getServerNodePort(). Either
     * may be empty.
     */
    @SerializedName("discoveryServerNodePort")
    var discoveryServerNodePort:DiscoverPort = DiscoverPort()


    // others
    var detectScore: Int = 9999 // WMA算法计算后的分数，默认9999
    /**
     * Increased only when the discovery endpoint answers with a non-200 status. Exceptions change
     * the score but not this count.
     */
    var detectFailedCount: Int = 0

    /**
     * A field rather than a constant, so Gson stores and restores it with the node. The window
     * size therefore follows the stored value.
     */
    var MAX_DETECT_SAMPLES_NUM: Int = 15
    /**
     * Oldest sample first. calculateTheDetectScoreByRule appends at the end, and the weighted
     * average reads from the end backwards.
     */
    var latencySamples: MutableList<Double> = mutableListOf()

    // 使用WMA
    fun calculateDetectScoreWMA(topN: Int): Int {
        // topN is clamped to the number of samples. The newest sample gets weight topN, the next
        // topN-1, down to 1, and the sum is divided by U = topN*(topN+1)/2. For example, with
        // samples [100, 200, 300] and topN 5, topN becomes 3, U is 6, and the score is (300*3 +
        // 200*2 + 100*1)/6 = 233.33, returned as 233.
        var topN = topN
        if (latencySamples.size < topN) {
            topN = latencySamples.size
        }
        

        // sum,coef
        val U = (topN + 1) * topN / 2
        // With no samples topN is 0, so U is 0. Returning 0 here avoids dividing by zero, but it
        // gives a node with no history the best possible score.
        if (U == 0) {
            return 0
        }

        var score = 0.0
        var i = topN
        val debugInfo = StringBuffer()
        debugInfo.append("calc WMA = (")
        for (latency in latencySamples.reversed()) {
            score += i * latency
            debugInfo.append("$latency * $i")
            
            i--

            if (i < 1) {
                // Stops once all topN weights have been used, so samples older than the newest
                // topN are ignored.
                break
            }

            debugInfo.append(" + ")
        }
        // Rounding to two decimals happens first, and toInt() then truncates, so 233.33 and 233.99
        // both become 233.
        score = BigDecimal(score / U).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
        val result = score.toInt()

        debugInfo.append(") / $U = $result")
        Log.w(TAG, debugInfo.toString())
        return result
    }


    /**
     * Records the latest latency sample and recalculates the detection score
     * as a weighted moving average of recent samples.
     *
     * @param usedValue The latest latency measurement for the node (in milliseconds).
     */
    fun calculateTheDetectScoreByRule(usedValue: Long) {
        // 0. Handle potential overflow if usedValue is very large, though unlikely for latency.
        val latency = if (usedValue > Int.MAX_VALUE) Int.MAX_VALUE else usedValue.toInt()
        Log.d(TAG, "calculateDetectScore:$id,$latency")

        // 1. Maintain the sliding window of latency samples.
        // Trim the list if it exceeds the max size to prevent unbounded growth.
        if (latencySamples.size > MAX_DETECT_SAMPLES_NUM) {
            val keptSamples = latencySamples.subList(latencySamples.size - MAX_DETECT_SAMPLES_NUM, latencySamples.size).toList()
            latencySamples.clear()
            latencySamples.addAll(keptSamples)
        }

        // Remove the oldest sample if the window is full to make space for the new one.
        if (latencySamples.size == MAX_DETECT_SAMPLES_NUM) {
            latencySamples.removeAt(0)
        }
        // "尖峰平滑处理" (Spike Smoothing)
        // 不处理，直接计入列表
        val latencyToAdd = BigDecimal(latency).setScale(2, BigDecimal.ROUND_HALF_UP).toDouble()
        latencySamples.add(latencyToAdd)

        // 计算加权平均得分
        detectScore = calculateDetectScoreWMA(5)

    }


    /**
     * True only when id, ip and both discovery port strings match. The name, vendor, location and
     * detection fields are ignored, and a null argument is never equal.
     */
    fun compare(node:AKCDiscoverNode?):Boolean{
        if (node == null)
            return false
        return (
                id == node.id
                        && ip == node.ip
                        && discoveryServerNodePort.http == node.discoveryServerNodePort.http
                        && discoveryServerNodePort.https == node.discoveryServerNodePort.https
                )
    }


    class DiscoverPort {
        var http:String = ""
        var https:String = ""}

    fun discoveryUrl(): String {
        var portInfo: Map<String, Long> = mapOf(
            "http" to 8336L, "https" to 8663L
        )
        try {
            val np = getServerNodePort()
            if (np.isNotEmpty()) {
                portInfo = np
            }
        } catch (e: Throwable) {
            e.printStackTrace()
        }
        return if (portInfo.containsKey("https")) {
            "https://$ip:${portInfo["https"]}"
        } else {
            "http://$ip:${portInfo["http"]}"
        }
    }

    /**
     * Only the non-empty ports are put in the map, so the caller can tell which schemes the node
     * offers. Both empty gives an empty map, which makes discoveryUrl() keep its defaults.
     */
    fun getServerNodePort(): Map<String, Long> {
        if (discoveryServerNodePort.https.isNullOrEmpty() && discoveryServerNodePort.http.isNullOrEmpty()){
            return emptyMap()
        }else if (discoveryServerNodePort.https.isNullOrEmpty()){
            return mapOf(
                "http" to discoveryServerNodePort.http.toLong()
            )
        }else if (discoveryServerNodePort.http.isNullOrEmpty()){
            return mapOf(
                "https" to discoveryServerNodePort.https.toLong()
            )
        }
        return mapOf(
            "http" to discoveryServerNodePort.http.toLong(),
            "https" to discoveryServerNodePort.https.toLong()
        )
    }

    /**
     * Performs one blocking GET of /discovery on this node with a 10-second timeout, so it must
     * not run on the main thread. The response starts with status 1 and error -1. Success adds
     * flags to the status and attaches the instance. Failures set an error code and text and feed
     * a DEFAULT_SCORE sample into the score. The node is saved before returning in every case.
     */
    fun queryDiscoverInstance(
        appendFlag: Int, searchKey: String
    ): AKCDiscoverGlobal.DiscoverInstanceResponse {
        Log.i(
            TAG, "discover server $searchKey in node $ip,in${Thread.currentThread().name}"
        )
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) AKCCheckPoint.actionPointStart(
            "CHECKPOINT_LOGIN", "idp"
        )
        val discoverStartTime = System.currentTimeMillis()
        var discoverResponse = AKCDiscoverGlobal.DiscoverInstanceResponse(
            1, null, AKCDiscoverGlobal.DiscoverError(
                -1, ""
            )
        )
        try {
            val parmas = hashMapOf(
                "serverId" to searchKey,
                "product" to "chatbot",
                "deviceType" to "android",
                "deviceId" to AppConfigManager.getInstance().getmLoginCfg().uuid,
                "ver" to AppConfigManager.getInstance().version
            )

            val timeout = 10L
            val httpMethod = "GET"
            val API_coderevc_disconvery = "/discovery"

            // When apiCall returns null, the block below is skipped and the untouched default
            // response (status 1, error -1) is returned. No latency sample is recorded in that
            // case.
            val call = AKCDiscoverGlobal.apiCall(
                this.discoveryUrl(),
                API_coderevc_disconvery,
                0,
                httpMethod,
                parmas,
                false,
                timeout,
            )
            call?.let {
                Log.d(TAG, "discover instance will execute")
                val response = call.execute()
                Log.d(TAG, "discover instance executed.${response.code()}")

                if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) AKCCheckPoint.actionPointEnd(
                    "CHECKPOINT_LOGIN", "idp"
                )
                if (response.code() != 200) {
                    Log.e(TAG, "discover instance err ${response.code()}")
                    // The body of a failed reply is closed so its connection is released. The
                    // status code is also copied into httpStatusCode for callers.
                    response.body()?.close()
                    detectFailedCount++
                    calculateTheDetectScoreByRule(DEFAULT_SCORE)
                    discoverResponse.error.code = 300001
                    discoverResponse.error.description =
                        ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_20,
                            response.code().toString())
                    discoverResponse.error.httpStatusCode = response.code()
                } else {
                    // The elapsed time from before building the request to the received headers
                    // becomes the latency sample. A 200 reply whose body then fails to parse also
                    // ends in the catch block, so it records both this sample and a DEFAULT_SCORE
                    // sample.
                    calculateTheDetectScoreByRule(System.currentTimeMillis() - discoverStartTime)
                    val geoFromHeader = response.header("x-ak-geo", "CN")
                    val restIp = response.header("x-ak-ip", "")
                    val str = response.body()?.string()
                    val juso = JsonParser.parseString(str).asJsonObject
                    Log.e("返回数据", juso.toString())
                    // A reply without both return_code and description is reported as 300003. A
                    // return_code of 0 without return_ob is reported as 300002, and any other
                    // nonzero code is passed through.
                    if (juso.has("return_code") && juso.has("description")) {
                        val returnCode = juso.get("return_code").asInt
                        if (returnCode == 0 && juso.has("return_ob")) {
                            val json = juso.get("return_ob").asJsonObject

                            Log.d(TAG, "discover instance success will load")
                            var loc = "CN"
                            // Location defaults to "CN" unless X-AK-Loc is present and non-empty.
                            // It and the x-ak-geo value are added to the JSON before
                            // AKCDiscoverInstance.load reads it.
                            if (!TextUtils.isEmpty(response.headers()?.get("X-AK-Loc"))) {
                                loc = response.headers()?.get("X-AK-Loc")!!
                            }

                            Log.d(TAG, "discover instance loc:$loc")
                            json.addProperty("location", loc)
                            json.addProperty("geo", geoFromHeader) // 服务端下发的地区信息

                                // Reuses the cached instance for this search key, or creates one
                                // bound to searchKey. Scoring it before load() lets the best entry
                                // found before the update be captured in currentNetInfo for
                                // comparison afterwards.
                                val instance = AKCDiscoverGlobal.getDiscoverInstance(
                                    "${AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX}$searchKey"
                                ) {
                                    val instance = AKCDiscoverInstance()
                                    instance.searchKey = searchKey
                                    instance
                                }
                                instance!!.scoreServerNetInfo(1)

                               val currentNetInfo =
                                    if (instance.bestAccessServerNetInfo != -1) instance.server_net_info[instance.bestAccessServerNetInfo] else null

                                // The discovering node's id and the device IP reported in the
                                // x-ak-ip header travel inside the instance JSON.
                                json.addProperty("nodeId", this.id)
                                json.addProperty("deviceIp", restIp)


                                instance.load(json)
                                // isChange() gives a pair: whether the loaded instance differs
                                // from the stored one, and the stored instance itself, which is
                                // null when nothing was stored.
                                val isChange = instance.isChange()

                                val needReset = instance.needRestartZt()
                                if (isChange.first) {
                                    Log.e(
                                        TAG,
                                        "instance changed,current:$instance,local:${if (isChange.second == null) "null" else isChange.second}"
                                    )
                                }
                                val localInstance = isChange.second

                                /// 检查服务器的ZT配置变化时，重置ZT服务配置
                                localInstance?.apply {
                                    // Entries are matched with the stored instance by node_id. A
                                    // match inherits the stored scores, and a reset is then forced
                                    // if its address or ports changed, if its reset_duration lies
                                    // after the current epoch second, or if appendFlag carries 8.
                                    // Entries without a stored match keep the scores they were
                                    // loaded with.
                                    for (i in 0 until instance.server_net_info.size) {
                                        val localItem =
                                            this.server_net_info.firstOrNull { it.node_id == instance.server_net_info[i].node_id }
                                        localItem?.let { item ->
                                            instance.server_net_info[i].copyScores(item)
                                            val serverVersion = instance.server_net_info[i]
                                            if (serverVersion.ip() != item.ip() || serverVersion.discovery_port != item.discovery_port || serverVersion.detect_port != item.detect_port) {
                                                // 本地的在nodeId相同的情况下，与服务器的配置不一致
                                                instance.server_net_info[i].reSet(searchKey)
                                            } else {
                                                // 判断本地服务器的reset_duration与当前服务器时间比较
                                                val timestamp: Long = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    Instant.now().epochSecond // 这个就是时间戳,标准时间
                                                } else {
                                                    System.currentTimeMillis() / 1000
                                                }
                                                if (instance.server_net_info[i].reset_duration > timestamp) {
                                                    // 本地重置时间大于当前服务器时间，重置
                                                    instance.server_net_info[i].reSet(searchKey)
                                                }
                                            }

                                            if (hasFlag(appendFlag, 8)) {
                                                instance.server_net_info[i].reSet(searchKey)
                                            }
                                        }
                                    }
                                }


                                // Status flag 4 is added only when the entry that was best before
                                // the update still exists under the same node_id and compares
                                // equal to it.
                                currentNetInfo?.let {
                                    val exist = instance.server_net_info.firstOrNull { item ->
                                        item.node_id == currentNetInfo.node_id
                                    }
                                    if (exist != null) {
                                        if (exist == currentNetInfo) {
                                            discoverResponse.status = addFlag(
                                                discoverResponse.status, 4
                                            )
                                        }
                                    }
                                }

                                if (isChange.first) {
                                    discoverResponse.status = addFlag(discoverResponse.status, 2)
                                }

                                // When appendFlag carries 4, the instance is rescored with flag 16
                                // added to 2, otherwise with 8 added to 2. The best entry is then
                                // chosen from those scores and the instance is saved.
                                var flag =
                                    if (hasFlag(appendFlag, 4)) addFlag(2, 16) else addFlag(2, 8)

                                if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) AKCCheckPoint.actionPointStart(
                                    "CHECKPOINT_LOGIN", "as"
                                )
                                instance.scoreServerNetInfo(flag)
                                instance.configBestAccessServerNetInfo()
                                if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) AKCCheckPoint.actionPointEnd(
                                    "CHECKPOINT_LOGIN", "as"
                                )

                                instance.save()

                            discoverResponse.instance = instance
                        } else {

                            // For a server error code, 1_000_000 plus the code is looked up for a
                            // local message. For example, return_code 17 looks up 1000017, and the
                            // server's description is used when no local message exists.
                            discoverResponse.error.code =
                                if (returnCode == 0) 300002 else returnCode
                            val  localizedString =
                                GardeRexUtils.getLocalErrorByReturnCode(1_000_000 + returnCode, null)
                            discoverResponse.error.description =
                                localizedString ?: juso.get("description").asString
                        }
                    } else {
                        discoverResponse.error.code = 300003
                        discoverResponse.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_5)
                    }
                }

            }

        } catch (e: Exception) {
            // Any exception, including JSON parse errors and timeouts, counts as a failed sample.
            // The error is 300007 unless one of the branches below matches first: no network
            // (600001), certificate failure (300005), or an expired local certificate, or a
            // protocol-error stream reset while mTLS is expired (300006).
            this.calculateTheDetectScoreByRule(DEFAULT_SCORE)
            e.printStackTrace()
            Log.e(TAG, "discover server err ${e.message}")
            discoverResponse.error.code = 300007
            discoverResponse.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.Login_failed_hint_23)
            if (!NetworkUtils.isNetWorkAvailableInPhysical()){
                discoverResponse.error.code = 600001
                discoverResponse.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.login_failed_hint_8)
            }else if (GardeRexUtils.IsOrContainCertificateException(e)) {
                discoverResponse.error.code = 300005
                // The certificate message depends on whether searchKey is an ID according to isID;
                // otherwise the search-specific text is used.
                if (isID(searchKey)) {
                    discoverResponse.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.certificate_failed)
                }else{
                    discoverResponse.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.certificate_failed_search)
                }
            } else if (GardeRexUtils.IsCertificateDateValidException(e) || e is StreamResetException && e.errorCode == ErrorCode.PROTOCOL_ERROR && AKCAppConfiguration.mtlsIsExpires()) {
                discoverResponse.error.code = 300006
                discoverResponse.error.description = ResourceUtils.getString(ContextBroadcaster.getResource(), R.string.local_certificate_failed)
            }
        }
        // Persists the updated samples, score and failure count on every path, including the
        // null-call and exception paths.
        this.save()
        return discoverResponse
    }

    /**
     * Sends the node id, current score, current location and the given code to the check-point
     * log. Any failure is logged and swallowed, so reporting never breaks the caller.
     */
    fun report(code: Int) {
        try {
            AKCCheckPoint.aliyunLog(
                mapOf(
                    "id" to id,
                    "s" to detectScore.toString(),
                    "l" to AKCDiscoverInstance.currentLocation.toString(),
                    "t" to code.toString()
                ), AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IDPARSENODE.value
            )
        } catch (e: Throwable) {
            Log.i(TAG, "report $code failed,e is ${e.message}")
        }
    }

    /**
     * When the ip is a literal address, it is first registered through
     * HttpURLTools.initIdNodeHosts. The whole object, detection state included, is then stored
     * under the per-node key. The id list is not touched, so a node saved here and missing from
     * NODES_IDS_CACHE_KEY is not loaded by loadNodesSync().
     */
    fun save() {
        if (AKTools.isIpAddress(this.ip)) {
            HttpURLTools.initIdNodeHosts(this.ip)
        }
        KvStore.KV().putString(AKCDiscoverGlobal.NODE_CACHE_PERFIX + id, Gson().toJson(this))
    }

    /**
     * Used in the log lines of this class. It includes the latency samples so scoring can be
     * followed in the logs.
     */
    override fun toString(): String {
        return "AKCDiscoverNode(location=$location, id=$id, ip=$ip, detectScore=$detectScore, detectFailedCount=$detectFailedCount, nodeName=$nodeName, latencySamples=$latencySamples, nodeVendor=$vendor, nodeType=$nodeType)"
    }

}
