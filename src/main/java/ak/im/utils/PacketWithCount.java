/*
 * Wraps an XMPP stanza with a target number of sends and counts attempts, so a caller can resend
 * until isCountEnough reports the target reached. Group chat messages go through the MultiUserChat
 * looked up by the message's "message.prop.with" property, and other stanzas through the
 * connection directly.
 */
package ak.im.utils;

import ak.im.sdk.manager.MessageManager;

import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smackx.muc.MultiUserChat;

public class PacketWithCount {
    String logTag = "PacketWithCount";

    //发送次数
    int requiredCount;
    /**
     * Counts attempts, not deliveries: it is incremented even when sending throws
     * NotConnectedException or is interrupted.
     */
    int sendCount = 0;

    Stanza packet;

    public PacketWithCount(int count, Stanza rstPkt) {
        this.requiredCount = count;
        this.packet = rstPkt;
    }

    public int getCount() {
        return requiredCount;
    }

    public Stanza getPacket() {
        return packet;
    }

    public boolean isCountEnough() {
        // With a required count of 0 or less this is true before any send.
        if (sendCount >= requiredCount)
            return true;
        return false;
    }

    public void sendStanza(XMPPConnection conn) {
        Log.i("packet with count", "id is ::" + packet.getStanzaId() + "::" + "count before send is::" + sendCount);
        try {
            Stanza stanza = getPacket();
            if (stanza instanceof Message) {
                Message iMsg = (Message) stanza;
                if (Message.Type.groupchat == iMsg.getType()) {
                    MultiUserChat muc = ak.im.sdk.manager.GroupManager.getInstance().getMUC(MessageManager.getStringProperty(iMsg, "message.prop.with"));
                    if (muc == null) {
                        Log.w(logTag, "illegal status muc is null");
                        // Without a known room the message still goes out on the raw connection
                        // rather than being dropped.
                        conn.sendStanza(stanza);
                    } else {
                        muc.sendMessage(iMsg);
                    }
                } else {
                    conn.sendStanza(stanza);
                }
            } else {
                conn.sendStanza(stanza);
            }

        } catch (SmackException.NotConnectedException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        sendCount++;
    }

    /**
     * Changing the target does not reset sendCount, so lowering it to the sends already made makes
     * isCountEnough true at once.
     */
    public void setCount(int count) {
        this.requiredCount = count;
    }

    public void setPacket(Stanza stanza) {
        this.packet = stanza;
    }
}
