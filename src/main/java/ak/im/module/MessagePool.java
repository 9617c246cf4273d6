package ak.im.module;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The messages a screen holds, by unique id, with the ones of the smallest and biggest sequence
 * number at hand.
 */
public class MessagePool {
    private final Map<String, ChatMessage> messages = new LinkedHashMap<>();

    public synchronized void clear() {
        messages.clear();
    }

    /** Adds the message (or replaces the one of the same unique id). */
    public synchronized void addOneMessage(ChatMessage message) {
        if (message != null && message.getUniqueId() != null) {
            messages.put(message.getUniqueId(), message);
        }
    }

    public synchronized ChatMessage getOneMessage(String uniqueId) {
        return messages.get(uniqueId);
    }

    public synchronized ChatMessage removeOneMessage(String uniqueId) {
        return messages.remove(uniqueId);
    }

    public synchronized int size() {
        return messages.size();
    }

    /** The message of the biggest sequence number; null when empty. */
    public synchronized ChatMessage getBiggestSeqNOMessage() {
        ChatMessage best = null;
        for (ChatMessage m : messages.values()) {
            if (best == null || m.getmSeqNO() > best.getmSeqNO()) best = m;
        }
        return best;
    }

    /** The message of the smallest sequence number; null when empty. */
    public synchronized ChatMessage getSmallestSeqNOMessage() {
        ChatMessage best = null;
        for (ChatMessage m : messages.values()) {
            if (best == null || m.getmSeqNO() < best.getmSeqNO()) best = m;
        }
        return best;
    }
}
