package ak.im.module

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
}
