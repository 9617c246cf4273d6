package ak.im.sdk.manager

import org.jivesoftware.smack.tcp.XMPPTCPConnection

/**
 * Holds the XMPP connection to the app's server.
 */
class XMPPConnectionManager private constructor() {
    @Volatile
    var connection: XMPPTCPConnection? = null

    /** Connected and logged in. */
    fun isEffective(): Boolean {
        val c = connection ?: return false
        return c.isConnected && c.isAuthenticated
    }

    companion object {
        private val holder by lazy { XMPPConnectionManager() }

        @JvmStatic
        fun getInstance(): XMPPConnectionManager = holder
    }
}
