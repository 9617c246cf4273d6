package ak.im.sdk.manager

import ak.im.module.ChatMessage
import ak.im.utils.Log
import ak.smack.TopMessageConfirmIq
import ak.smack.TopMessageQueryIq

/**
 * Holds one partner's unconfirmed top messages in memory and syncs them with the server through
 * XMPP IQs. The methods add, remove, last and queryFromServer are synchronized on the instance and
 * share the list and needQuery. The confirm method is not synchronized and leaves the list
 * untouched. The needQuery flag limits server queries to times when the list is empty after a
 * start or a removal, or when a query is forced.
 */
data class AKCUnConfirmedTopMessageProvider(
    val with: String,
    val pageSize: Long = 10L,
    val unConfirmedMessages: MutableList<ChatMessage> = emptyList<ChatMessage>().toMutableList(),
    var needQuery: Boolean = true
) {

    @Synchronized
    fun add(m: ChatMessage) {
        unConfirmedMessages.add(m)
    }

    @Synchronized
    fun remove(seqNos: List<Long>) {
        // Returning early on an empty list keeps needQuery unchanged.
        if (seqNos.isEmpty()) return
        unConfirmedMessages.removeAll { seqNos.contains(it.getmSeqNO()) }
        // Emptying the list by removal re-arms the server query for the next last call.
        if (unConfirmedMessages.isEmpty()) {
            needQuery = true
        }
    }

    fun confirm(seqNos: List<Long>): Boolean {
        val session = SessionManager.getInstance().getAKSession(with)
        if (session == null) {
            Log.w("TOP MESSAGE", "confirm,session is null")
            return false
        }
        if (seqNos.isEmpty()) {
            Log.w("TOP MESSAGE", "confirm,seqNos is Empty")
            return false
        }

        val iq = TopMessageConfirmIq(session.sessionId, seqNos)
        // Any exception from sending counts as failure and returns false without rethrowing.
        val response = try {
            XMPPConnectionManager.getInstance().sendIQDirectly(iq)
        } catch (e: Exception) {
            Log.e("TOP MESSAGE", e.message)
            return false
        }
        // A response of any other type, a null payload or a non-zero return code all end in false.
        if (response is TopMessageConfirmIq) {
            if (response.mResponse == null) return false
            if (response.mResponse.result.returnCode == 0) {
                Log.d("TOP MESSAGE", "confirm:$with|$seqNos,success!!!")
                return true
            }
        }
        Log.e("TOP MESSAGE", "confirm:$with|$seqNos,error!!!")
        return false
    }

    @Synchronized
    fun last(forceServer: Boolean): ChatMessage? {
        Log.i("TOP MESSAGE", "last force query?:$forceServer")
        // Suppose the list is empty and needQuery is true. The server is queried, and if that
        // succeeds, needQuery becomes false. If the server returned no messages, later last(false)
        // calls return null without querying again until remove empties the list or forceServer is
        // true.
        if (((unConfirmedMessages.isEmpty() && needQuery) || forceServer) && queryFromServer()) {
            needQuery = false
        }
        return if (unConfirmedMessages.isNotEmpty()) unConfirmedMessages.last() else null
    }

    @Synchronized
    private fun queryFromServer(): Boolean {
        val session = SessionManager.getInstance().getAKSession(with)
        if (session == null) {
            Log.w("TOP MESSAGE", "query,session is null")
            return false
        }
        // The query starts from the session's lastMessageSeqNo with the negated page size, which
        // is -10 by default.
        val iq = TopMessageQueryIq(session.sessionId, session.lastMessageSeqNo, -pageSize)
        val response = try {
            XMPPConnectionManager.getInstance().sendIQDirectly(iq)
        } catch (e: Exception) {
            Log.e("TOP MESSAGE", e.message)
            return false
        }
        if (response is TopMessageQueryIq) {
            if (response.mResponse == null) return false
            if (response.mResponse.result.returnCode == 0) {
                // A successful reply replaces the whole list. Packets that parseGroupChatMessage
                // turns into null are left out, so the list can be shorter than the reply.
                unConfirmedMessages.clear()
                response.mResponse.msgsList.forEach {
                    MessageManager.parseGroupChatMessage(MessageManager.parsePacket(it.content.trim()), false)?.let { m ->
                        unConfirmedMessages.add(m)
                    }
                }
                Log.d("TOP MESSAGE", "query:$with,success!!!")
                return true
            }
        }

        Log.e("TOP MESSAGE", "query:$with,error!!!")
        return false
    }
}
