package ak.im.module

import ak.db.KvStore
import ak.im.sdk.manager.AppConfigManager
import ak.retrofit.RetrofitUtil
import com.google.gson.Gson
import okhttp3.Call
import okhttp3.HttpUrl
import okhttp3.MediaType
import okhttp3.Request
import okhttp3.RequestBody

/**
 * What server discovery shares: the keys of its cache, its errors and the answer it gives.
 */
object AKCDiscoverGlobal {
    /** The key under which the ids of the known discovery nodes are kept. */
    const val NODES_IDS_CACHE_KEY = "akc_discover_node_ids"

    /** The prefix of the key under which one discovery node is kept, before its id. */
    const val NODE_CACHE_PERFIX = "akc_discover_node_"

    /** The prefix of the key under which a discovered instance is kept, before its search key. */
    const val DISCOVERINSTANCE_CACHE_PERFIX = "akc_discover_instance_"

    /** A discovery error: -1 means no error. */
    class DiscoverError(var code: Int, var description: String) {
        var httpStatusCode: Int = 0
    }

    /** The answer of a server discovery: whether the server changed, the server, and the error. */
    class DiscoverServerResponse(var changed: Boolean, var server: Server?, var error: DiscoverError)

    /** A discovery error thrown to the observer. */
    class DiscoverGlobalException(val error: DiscoverError) : Exception(error.description)

    /** The answer of a discovery node: its status flags, the instance it found, and the error. */
    class DiscoverInstanceResponse(var status: Int, var instance: AKCDiscoverInstance?, var error: DiscoverError)

    /** The version that cached discovery answers belong to: the app's version. */
    @JvmStatic
    fun getVER(): String = AppConfigManager.getInstance().version ?: ""

    /**
     * The instance kept under the full cache key, or a new one from create when none is kept (or
     * it cannot be read).
     */
    fun getDiscoverInstance(cacheKey: String, create: () -> AKCDiscoverInstance): AKCDiscoverInstance? {
        val json = KvStore.KV().getString(cacheKey, "")
        if (!json.isNullOrEmpty()) {
            try {
                Gson().fromJson(json, AKCDiscoverInstance::class.java)?.let { return it }
            } catch (e: Exception) {
                ak.im.utils.Log.w("DISCOVER|AKCDiscoverGlobal", "bad cached instance $cacheKey: ${e.message}")
            }
        }
        return create()
    }

    /**
     * A call to a discovery service at baseUrl + path: GET sends params as the query, any other
     * method sends them as a JSON body. retry > 0 lets the client retry a failed connection;
     * withUser signs the request in as the current user. Null when the address is not valid.
     */
    fun apiCall(baseUrl: String, path: String, retry: Int, method: String, params: Map<String, String?>,
                withUser: Boolean, timeoutSeconds: Long): Call? {
        val url = HttpUrl.parse(baseUrl.trimEnd('/') + path) ?: return null
        val request = Request.Builder()
        if ("GET".equals(method, true)) {
            val b = url.newBuilder()
            params.forEach { (k, v) -> b.addQueryParameter(k, v ?: "") }
            request.url(b.build()).get()
        } else {
            val body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), Gson().toJson(params))
            request.url(url).method(method.uppercase(), body)
        }
        return client(retry, withUser, timeoutSeconds).newCall(request.build())
    }

    /** A GET of baseUrl + path with the headers (see [apiCall]). Null when the address is not valid. */
    fun apiGetCall(baseUrl: String, path: String, retry: Int, timeoutSeconds: Long, headers: List<Pair<String, String>>): Call? {
        val url = HttpUrl.parse(baseUrl.trimEnd('/') + path) ?: return null
        val request = Request.Builder().url(url).get()
        headers.forEach { (k, v) -> request.header(k, v) }
        return client(retry, false, timeoutSeconds).newCall(request.build())
    }

    private fun client(retry: Int, withUser: Boolean, timeoutSeconds: Long) =
        RetrofitUtil.okHttpClient(withUser, true, timeoutSeconds.toInt().coerceAtLeast(1)).newBuilder()
            .retryOnConnectionFailure(retry > 0)
            .build()
}
