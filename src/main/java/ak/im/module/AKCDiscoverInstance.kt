package ak.im.module

import ak.db.KvStore
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.application.AKApplication
import app.im.R
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.reflect.TypeToken

/**
 * A discovered server instance: the key it was searched by, its server id and network type,
 * kept in the key-value store under [AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX] + search key.
 */
class AKCDiscoverInstance {
    var searchKey: String = ""
    var server_id: String = ""
    var network_type: String = ""

    /** Stores this instance under its search key. */
    fun save() {
        KvStore.KV().putString(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey, Gson().toJson(this))
    }

    override fun toString(): String = "AKCDiscoverInstance(searchKey=$searchKey, server_id=$server_id, network_type=$network_type)"

    companion object {
        /** The location the last discovery reported for this device (such as "CN"); empty before. */
        var currentLocation: String = ""

        /** The stored instance found by this search key, or null. */
        @JvmStatic
        fun queryDiscoverInstanceBy(searchKey: String?): AKCDiscoverInstance? {
            if (searchKey.isNullOrEmpty()) return null
            val json = KvStore.KV().getString(AKCDiscoverGlobal.DISCOVERINSTANCE_CACHE_PERFIX + searchKey, null) ?: return null
            return try {
                Gson().fromJson(json, AKCDiscoverInstance::class.java)
            } catch (e: Exception) {
                null
            }
        }
    }

    /** The addresses (nodes) the server can be reached at. */
    var server_net_info: MutableList<ServerNetInfo> = mutableListOf()

    /** Index in [server_net_info] of the node to use; -1 when none is chosen. */
    var bestAccessServerNetInfo: Int = -1

    /** The location the discovery service saw this device in, and its region hint. */
    var location: String = ""
    var geo: String = ""

    /** The discovery node that answered, and this device's address as that node saw it. */
    var nodeId: String = ""
    var deviceIp: String = ""

    /** A box's master account; empty while the box has none. */
    var box_master: String = ""

    /** Whether this is a box whose box-network address is online. */
    val isBoxOnline: Boolean
        get() = "boxnet" == network_type && server_net_info.any { it.isBoxNet() && it.isOnline() }

    /** Takes the fields of a discovery answer (server_id, network_type, box_master, server_net_info, location, ...). */
    fun load(json: JsonObject) {
        fun str(key: String): String? = json.get(key)?.takeIf { !it.isJsonNull }?.asString
        str("server_id")?.let { server_id = it }
        str("network_type")?.let { network_type = it }
        str("box_master")?.let { box_master = it }
        str("location")?.let { location = it }
        str("geo")?.let { geo = it }
        str("nodeId")?.let { nodeId = it }
        str("deviceIp")?.let { deviceIp = it }
        val infos = json.get("server_net_info")
        if (infos != null && infos.isJsonArray) {
            val list: List<ServerNetInfo> = Gson().fromJson(infos, object : TypeToken<List<ServerNetInfo>>() {}.type)
            list.forEach { if (it.server_id.isEmpty()) it.server_id = server_id }
            server_net_info = list.toMutableList()
            bestAccessServerNetInfo = -1
        }
        if (location.isNotEmpty()) {
            currentLocation = location
        }
    }

    /** Whether this instance differs from the one stored under its search key, with the stored one. */
    fun isChange(): Pair<Boolean, AKCDiscoverInstance?> {
        val local = queryDiscoverInstanceBy(searchKey) ?: return Pair(true, null)
        val changed = local.server_id != server_id || local.network_type != network_type ||
                local.server_net_info != server_net_info
        return Pair(changed, local)
    }

    /** Whether a box network id changed against the stored instance, so the box network must restart. */
    fun needRestartZt(): Boolean {
        val local = queryDiscoverInstanceBy(searchKey) ?: return false
        val ids = { i: AKCDiscoverInstance -> i.server_net_info.filter { it.isBoxNet() }.map { it.boxnet_mars_network_id to it.boxnet_id }.toSet() }
        return ids(this) != ids(local)
    }

    /**
     * Scores the nodes for choosing one. Flags 1 and 2 score the match of each node's location with
     * this device's; 8 probes the nodes not probed yet, 16 probes every node.
     */
    fun scoreServerNetInfo(flag: Int) {
        val here = if (location.isNotEmpty()) location else currentLocation
        for (info in server_net_info) {
            if (hasFlag(flag, 1) || hasFlag(flag, 2)) {
                info.locationMatchScore = if (here.isNotEmpty() && info.location.equals(here, true)) 1 else 0
            }
            if (hasFlag(flag, 16) || (hasFlag(flag, 8) && info.detectTimes == 0L)) {
                info.detect()
            }
        }
    }

    /** Chooses the node to use: the best usable one by [ServerNetInfo.sort]. */
    fun configBestAccessServerNetInfo() {
        val usable = server_net_info.filter { it.isOnline() && it.isUse() }.toMutableList()
        ServerNetInfo.sort(usable)
        bestAccessServerNetInfo = if (usable.isEmpty()) -1 else server_net_info.indexOf(usable[0])
        Log.d("DISCOVER|AKCDiscoverInstance", "best access node: $bestAccessServerNetInfo")
    }

    private fun bestInfo(): ServerNetInfo? {
        if (bestAccessServerNetInfo !in server_net_info.indices) configBestAccessServerNetInfo()
        return server_net_info.getOrNull(bestAccessServerNetInfo)
    }

    /** The node id of the chosen node, or null. */
    fun beastAccessID(): String? = bestInfo()?.node_id

    /** The address of the chosen node, or null. */
    fun beastAccessIP(): String? = bestInfo()?.ip()

    /** The chosen node's discovery service as "address:port", or null. */
    fun beastAccessDiscovery(): String? = bestInfo()?.let { it.ip() + ":" + it.discovery_port }

    /**
     * The server behind the chosen node, from the cached discovery answer; with retry a missing
     * answer is asked for again.
     */
    fun bestAccessServer(retry: Boolean = false): AKCDiscoverGlobal.DiscoverServerResponse {
        val info = bestInfo() ?: return AKCDiscoverGlobal.DiscoverServerResponse(false, null,
            AKCDiscoverGlobal.DiscoverError(0, ResourceUtils.getString(AKApplication.getResourceForString(), R.string.lng_invaliddata)))
        return info.accessServer(searchKey, retry)
    }

    /** Asks the nodes, the chosen one first, for the server until one answers; the last error otherwise. */
    fun discoverServer(): AKCDiscoverGlobal.DiscoverServerResponse {
        val first = bestInfo()
        val order = listOfNotNull(first) + server_net_info.filter { it !== first }
        var response = AKCDiscoverGlobal.DiscoverServerResponse(false, null,
            AKCDiscoverGlobal.DiscoverError(0, ResourceUtils.getString(AKApplication.getResourceForString(), R.string.lng_invaliddata)))
        for (info in order) {
            response = info.discoverServer(searchKey)
            if (response.error.code == -1) {
                bestAccessServerNetInfo = server_net_info.indexOf(info)
                save()
                return response
            }
        }
        return response
    }
}
