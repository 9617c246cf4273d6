package ak.im.sdk.manager

import ak.im.utils.Log
import ak.smack.AKLoginException
import ak.smack.EnvironmentResult
import connection.ConnectionListener
import io.reactivex.Observable
import io.reactivex.schedulers.Schedulers
import org.jivesoftware.smack.AbstractConnectionListener
import org.jivesoftware.smack.ConnectionConfiguration
import org.jivesoftware.smack.SmackConfiguration
import org.jivesoftware.smack.SmackException
import org.jivesoftware.smack.XMPPConnection
import org.jivesoftware.smack.XMPPException
import org.jivesoftware.smack.filter.StanzaIdFilter
import org.jivesoftware.smack.packet.IQ
import org.jivesoftware.smack.packet.Presence
import org.jivesoftware.smack.packet.Stanza
import org.jivesoftware.smack.packet.StreamError
import org.jivesoftware.smack.sasl.SASLErrorException
import org.jivesoftware.smack.tcp.XMPPTCPConnection
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration
import org.jivesoftware.smackx.ping.PingManager
import java.net.InetAddress

/**
 * Holds the XMPP connection to the app's server, at the address kept in the app's settings:
 * logs in, keeps the last login code, and sends IQs and waits for their answers.
 */
class XMPPConnectionManager private constructor() {
    @Volatile
    @get:JvmName("connectionValue")
    var connection: XMPPTCPConnection? = null
        private set

    /** The connection (the same as [connection]); null before the first login. */
    fun getConnection(): XMPPTCPConnection? = connection

    /** The roster of the current connection; null before the first login. */
    fun getRoster(): org.jivesoftware.smack.roster.Roster? =
        connection?.let { org.jivesoftware.smack.roster.Roster.getInstanceFor(it) }

    @Volatile
    private var doLogin = false

    @Volatile
    private var conflictHint: String = ""

    /** The configuration of the last successful login, to log in again after a drop. */
    @Volatile
    private var lastConfig: XMPPTCPConnectionConfiguration? = null

    /** Listeners that run on each connection once it has logged in. */
    private val connectedListeners = mutableListOf<ConnectionListener>()

    /** Connected and logged in. */
    val isEffective: Boolean
        get() {
            val c = connection ?: return false
            return c.isConnected && c.isAuthenticated
        }

    fun setDoLogin(doLogin: Boolean) {
        this.doLogin = doLogin
    }

    fun isDoLogin(): Boolean = doLogin

    fun getConflictHint(): String = conflictHint

    /** Adds a listener; one of the same class that was added before is replaced. */
    fun addConnectionListener(listener: ConnectionListener) {
        synchronized(connectedListeners) {
            connectedListeners.removeAll { it.javaClass == listener.javaClass }
            connectedListeners.add(listener)
        }
    }

    /**
     * Connects to the configured server and logs in; blocks, so call it off the main thread.
     * Any earlier connection is closed first.
     */
    fun login(username: String, password: String): EnvironmentResult {
        doLogin = true
        resetConnection()
        val cfgManager = AppConfigManager.getInstance()
        val result = try {
            val config = XMPPTCPConnectionConfiguration.builder()
                .setXmppDomain(cfgManager.xmppDomain)
                .setHostAddress(InetAddress.getByName(cfgManager.serverHost))
                .setPort(cfgManager.xmppPort)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.disabled)
                .setUsernameAndPassword(username, password)
                .setResource(RESOURCE)
                .setSendPresence(false) // online once the listeners listen, so that what the server kept is not lost
                .build()
            connection = open(config)
            lastConfig = config
            EnvironmentResult(EnvironmentResult.SUCCESS, "")
        } catch (e: SASLErrorException) {
            val failure = e.saslFailure
            val code = if (failure.saslErrorString == "account-disabled") EnvironmentResult.ACCOUNT_LOCKED
                       else EnvironmentResult.NOT_AUTHORIZED
            EnvironmentResult(code, failure.descriptiveText ?: "")
        } catch (e: SmackException.ConnectionException) {
            EnvironmentResult(EnvironmentResult.CONNECT_FAILED, e.message, AKLoginException(cfgManager.serverHost, e))
        } catch (e: java.io.IOException) {
            EnvironmentResult(EnvironmentResult.CONNECT_FAILED, e.message, AKLoginException(cfgManager.serverHost, e))
        } catch (e: Exception) {
            EnvironmentResult(EnvironmentResult.CONNECTION_LOST, e.message, AKLoginException(cfgManager.serverHost, e))
        }
        loginCode = result.code
        doLogin = false
        Log.i(TAG, "login $username: $result")
        val c = connection
        if (result.isSuccess && c != null) {
            // the listeners open this account's data: the account that the server bound (a phone logs in as its account)
            cfgManager.username = c.user?.localpart?.toString() ?: username
            val listeners = synchronized(connectedListeners) { connectedListeners.toList() }
            listeners.forEach { it.newConnection(c) }
            runCatching { c.sendStanza(Presence(Presence.Type.available)) }
        }
        return result
    }

    /** A new connection, connected and logged in with the configuration's account. */
    private fun open(config: XMPPTCPConnectionConfiguration): XMPPTCPConnection {
        val c = XMPPTCPConnection(config)
        c.addConnectionListener(object : AbstractConnectionListener() {
            override fun connectionClosedOnError(e: Exception) {
                if (e is XMPPException.StreamErrorException
                    && e.streamError.condition == StreamError.Condition.conflict) {
                    conflictHint = e.streamError.descriptiveText ?: ""
                    loginCode = EnvironmentResult.CONFLICT
                }
            }
        })
        c.connect()
        try {
            c.login()
        } catch (e: Exception) {
            c.disconnect()
            throw e
        }
        return c
    }

    /**
     * After the network comes back: logs the same account in again, on a new connection, when
     * its connection dropped. True when the connection is effective afterwards.
     */
    @Synchronized
    fun reconnectIfNeeded(): Boolean {
        val old = connection ?: return false
        if (loginCode == EnvironmentResult.CONFLICT) return false
        val config = lastConfig ?: return false
        if (old.isConnected && old.isAuthenticated) return true
        return try {
            val c = open(config)
            connection = c
            val listeners = synchronized(connectedListeners) { connectedListeners.toList() }
            listeners.forEach { it.newConnection(c) }
            c.sendStanza(Presence(Presence.Type.available))
            true
        } catch (e: Exception) {
            Log.w(TAG, "reconnect failed: $e")
            false
        }
    }

    /** Closes the connection; the next login starts afresh. */
    fun resetConnection() {
        val c = connection
        connection = null
        if (c != null && c.isConnected) c.disconnect()
    }

    fun startPing(intervalSeconds: Long) {
        val c = connection ?: return
        PingManager.getInstanceFor(c).pingInterval = intervalSeconds.toInt()
    }

    /** Sends an IQ and waits for its answer; null when not connected or nothing came back in time. */
    fun sendIQDirectly(iq: IQ): Stanza? {
        val c = connection ?: return null
        val collector = c.createStanzaCollector(StanzaIdFilter(iq.stanzaId))
        return try {
            c.sendStanza(iq)
            collector.nextResult<Stanza>(SmackConfiguration.getDefaultReplyTimeout().toLong())
        } finally {
            collector.cancel()
        }
    }

    fun sendIQWithRx(iq: IQ): Observable<Stanza> =
        Observable.fromCallable { sendIQDirectly(iq) ?: throw SmackException.NoResponseException.newWith(connection!!, "iq ${iq.stanzaId}") }
            .subscribeOn(Schedulers.io())

    /** The singleton's holder. */
    object ConnectionHolder {
        @JvmStatic
        fun getInstance(): XMPPConnectionManager = INSTANCE

        @Volatile
        private var verifyCode: String = ""

        @JvmStatic
        fun setmVerifyCode(code: String) {
            verifyCode = code
        }

        @JvmStatic
        fun getmVerifyCode(): String = verifyCode
    }

    /** Stops telling the listener of new connections. */
    fun removeConnectionListener(listener: ConnectionListener) {
        synchronized(connectedListeners) { connectedListeners.remove(listener) }
    }

    companion object {
        private const val TAG = "XMPPConnectionManager"
        private const val RESOURCE = "android"
        private val INSTANCE = XMPPConnectionManager()

        @Volatile
        private var loginCode = -1

        @JvmStatic
        fun getInstance(): XMPPConnectionManager = INSTANCE

        /** The code of the last login, -1 before any. */
        @JvmStatic
        fun getLoginCode(): Int = loginCode
    }
}
