package garderex.worker;

import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.utils.Log;

import connection.ConnectionListener;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Messages whose sending failed while the connection was down: complete stanzas are kept and
 * sent again, in order, on the next connection that logs in.
 */
public final class MessageReliabilityManager {
    private static final String TAG = "MessageReliabilityManager";
    private static final MessageReliabilityManager INSTANCE = new MessageReliabilityManager();

    /** Stanzas waiting for a connection, by stanza id. */
    private final Map<String, Message> pending = new LinkedHashMap<>();
    private volatile boolean listening;

    private MessageReliabilityManager() {
    }

    public static MessageReliabilityManager getInstance() {
        return INSTANCE;
    }

    /**
     * Keeps a message that could not be sent. Only a stanza that was fully built (readyToSend)
     * can go again as it is; one that failed while being built is dropped.
     */
    public void addOFFLineMessage(Message message, boolean readyToSend) {
        if (message == null) return;
        if (!readyToSend) {
            Log.w(TAG, "incomplete message not kept:" + message.getStanzaId());
            return;
        }
        synchronized (pending) {
            pending.put(message.getStanzaId(), message);
        }
        listen();
    }

    private void listen() {
        if (listening) return;
        listening = true;
        XMPPConnectionManager.Companion.getInstance().addConnectionListener(new Resender());
    }

    /** Sends the kept messages on the connection; those that fail again stay for the next one. */
    void resend(XMPPConnection connection) {
        List<Message> all;
        synchronized (pending) {
            all = new ArrayList<>(pending.values());
        }
        for (Message m : all) {
            try {
                connection.sendStanza(m);
                synchronized (pending) {
                    pending.remove(m.getStanzaId());
                }
            } catch (Exception e) {
                Log.w(TAG, "resend failed:" + m.getStanzaId() + "," + e.getMessage());
                return;
            }
        }
    }

    private static final class Resender extends ConnectionListener {
        @Override
        public void newConnection(XMPPConnection connection) {
            INSTANCE.resend(connection);
        }
    }
}
