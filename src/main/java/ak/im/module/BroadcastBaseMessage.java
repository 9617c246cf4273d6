/*
 * Holds one chat message with the list of targets it is sent to and a timestamp. getSendTargets
 * returns the stored list itself, so any change made through it shows in this object.
 */
package ak.im.module;

import java.util.ArrayList;

/**
 * A message sent to several targets at once.
 */
public class BroadcastBaseMessage {
    private ChatMessage message;
    private long timestamp;
    private ArrayList<String> sendTargets;

    public long getTimestamp() {
        return timestamp;
    }

    public ArrayList<String> getSendTargets() {
        return sendTargets;
    }

    public void setSendTargets(ArrayList<String> sendTargets) {
        this.sendTargets = sendTargets;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public ChatMessage getMessage() {
        return message;
    }

    public void setMessage(ChatMessage message) {
        this.message = message;
    }
}
