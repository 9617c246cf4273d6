package ak.im.module

import ak.db.KvStore
import com.google.gson.Gson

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
}
