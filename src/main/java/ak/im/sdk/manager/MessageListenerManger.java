/*
 * Receives what the server pushes on each new XMPP connection and routes it. Non-groupchat
 * messages go to a MessageStanzaListener. Groupchat messages are handled here, either queued as a
 * group update or saved as a chat message. Presence stanzas lead to desktop-presence events,
 * friends' last-seen queries, friend requests and server-info refreshes. Group message work is
 * handed to MessageManager.addHandlerIntoRecver as tasks. The constructor also registers
 * notifyMessage with GardeRexUtils, so new-message notices go to NoticeManager according to their
 * kind.
 */
package ak.im.sdk.manager;

import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import app.event.CipherDeleteEvent;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.asim.protobuf.Garderex;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.AndFilter;
import org.jivesoftware.smack.filter.MessageTypeFilter;
import org.jivesoftware.smack.filter.NotFilter;
import org.jivesoftware.smack.filter.StanzaTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.Stanza;

import java.util.Collections;

import connection.ConnectionListener;
import task.RecvTask;

/**
 * Listens on each new connection for what the server pushes: one-to-one messages (through
 * MessageStanzaListener), group messages and group changes, and contacts' presence.
 */
public class MessageListenerManger extends ConnectionListener {
    private static final String TAG = "MessageListenerManger";
    /** A group-properties push: its body is a base64 MucRoomUpdatePresenceMessage. */
    public static final String MUC_UPDATE = "mucroom_update";
    /** The server's settings changed and are to be read again. */
    public static final String SERVER_UPDATE = "server_info_update";

    final Context context;

    public MessageListenerManger(Context context) {
        // The application context is kept so the listener does not hold on to an activity or other
        // short-lived context.
        this.context = context.getApplicationContext();
        GardeRexUtils.setMessageNotifier(MessageListenerManger::notifyMessage);
    }

    /** The system notice of a new message, through the notice manager. */
    private static void notifyMessage(String kind, String jid, boolean ring) {
        // The local part of the jid selects the target. For example, "bot_news@host" gives
        // "bot_news", and the bot branch strips the "bot_" prefix to look up "news"; the channel
        // branch does the same with "channel_".
        String name = jid.split("@")[0];
        switch (kind) {
            case "bot": {
                ak.im.module.AKBot bot = BotManager.getSingleton().getBotAnyway(name.replaceFirst("^bot_", ""));
                if (bot != null) NoticeManager.getInstance().dispatchBotMessageNotify(bot, ring);
                break;
            }
            case "channel": {
                ak.im.module.AKChannel channel = ChannelManager.getSingleton().getChannelAnyway(name.replaceFirst("^channel_", ""));
                if (channel != null) NoticeManager.getInstance().dispatchChannelMessageNotify(channel, ring);
                break;
            }
            case "feedback":
                NoticeManager.getInstance().dispatchFdMessageNotify(name, false, ring);
                break;
            // Any other kind is a user chat; the third flag is true only when the kind is
            // "unstable".
            default:
                NoticeManager.getInstance().dispatchIMMessageNotify(UserManager.getInstance().getUserInfoByName(name), false,
                        "unstable".equals(kind), ring);
        }
    }

    @Override
    public void newConnection(XMPPConnection connection) {
        // Sync listeners are used for messages: every non-groupchat message goes to
        // MessageStanzaListener and groupchat goes to processGroupStanza, while presence is taken
        // by an async listener.
        connection.addSyncStanzaListener(new MessageStanzaListener(this),
                new AndFilter(StanzaTypeFilter.MESSAGE, new NotFilter(MessageTypeFilter.GROUPCHAT)));
        connection.addSyncStanzaListener(this::processGroupStanza, MessageTypeFilter.GROUPCHAT);
        connection.addAsyncStanzaListener(this::processPresence, StanzaTypeFilter.PRESENCE);
    }

    /**
     * A message that is none of the known kinds but has a sequence number: it is kept as it
     * came, so that the session's sequence has no gap.
     */
    static RecvTask wrapMessageForQ2(Message message) {
        // The task skips a message whose unique id is already stored, so a repeated delivery is
        // not saved twice; a message that is kept is marked read.
        return () -> {
            ChatMessage m = MessageManager.getInstance().parseSingleMessage(message);
            if (MessageManager.getInstance().getMessageNumberByUniqueId(m.getUniqueId()) > 0) return;
            m.setReadStatus("read");
            MessageManager.getInstance().saveIMMessage(m);
        };
    }

    private void processGroupStanza(Stanza stanza) {
        Message message = (Message) stanza;
        // The ctrl property tells a group-properties push (MUC_UPDATE) from an ordinary group
        // message; the room is first resolved to a locally known group.
        String ctrl = MessageManager.getStringProperty(message, "message.prop.ctrl.msgtype");
        String room = MessageManager.getJid(message, true);
        Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(room));
        if (MUC_UPDATE.equals(ctrl)) {
            // For an update about a group not known locally, the group list is synced instead of
            // applying the update.
            if (group == null) {
                GroupManager.getInstance().syncGroupsListInfo(-1);
                return;
            }
            try {
                // The body is trimmed before base64 decoding; a decode or parse failure is logged
                // and the push is dropped.
                Garderex.MucRoomUpdatePresenceMessage update = Garderex.MucRoomUpdatePresenceMessage.parseFrom(
                        Base64.decode(message.getBody().trim(), Base64.DEFAULT));
                MessageManager.addHandlerIntoRecver(new GroupUpdateTask(this, update, group, message));
            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
            return;
        }
        // Ordinary group messages with an empty body, or for an unknown group, are ignored.
        if (TextUtils.isEmpty(message.getBody()) || group == null) return;
        MessageManager.addHandlerIntoRecver(() -> {
            ChatMessage m = MessageManager.parseGroupChatMessage(message, false);
            // A null parse result or a unique id already stored stops the task before saving, as
            // in wrapMessageForQ2.
            if (m == null || MessageManager.getInstance().getMessageNumberByUniqueId(m.getUniqueId()) > 0) return;
            MessageManager.getInstance().saveIMMessage(m);
            // Only received messages raise a notice, with the sender taken from the stanza's
            // resource and the group's push status passed along. The CipherDeleteEvent is sent for
            // every saved message, sent or received.
            if ("recv_message".equals(m.getDir())) {
                User sender = UserManager.getInstance().getUserInfoByName(MessageManager.getResource(message));
                NoticeManager.getInstance().dispatchIMGroupMessageNotify(group, sender, false, group.getPushStatus());
            }
            EventBusUtils.sendEvent(new CipherDeleteEvent(m, true, false));
        });
    }

    private void processPresence(Stanza stanza) {
        Presence presence = (Presence) stanza;
        String jid = MessageManager.getJid(presence, true);
        if (TextUtils.isEmpty(jid)) return;
        // Returning early here means the friend, subscribe and server-update checks below are
        // never run for this account's own jid.
        if (UserManager.getInstance().isUserMebyJID(jid)) {
            // another device of the account (its desktop) came or went: the chats page shows it
            EventBusUtils.sendEvent(new events.DesktopPresenceEvent());
            return;
        }
        // Only an available or unavailable change from a friend triggers a last-seen query, for
        // that one name.
        if (presence.getType() == Presence.Type.available || presence.getType() == Presence.Type.unavailable) {
            String name = jid.split("@")[0];
            if (UserManager.getInstance().isMyFriend(name)) {
                UserManager.getInstance().queryFriendsLastSeen(Collections.singletonList(name))
                        .subscribe(new FriendLastSeenSubscriber(this));
            }
        }
        // A subscribe from a non-friend is granted at once if the roster already holds a to or
        // both entry for that jid. Otherwise it becomes a friend-request notice with the presence
        // status as its text.
        if (presence.getType() == Presence.Type.subscribe && !UserManager.getInstance().isMyFriend(jid.split("@")[0])) {
            if (isApprovedBy(jid)) UserManager.getInstance().sendSubscribe(Presence.Type.subscribed, jid);
            else NoticeManager.getInstance().onFriendRequest(jid, presence.getStatus());
        }
        // This check runs for any presence type from another jid, including stanzas already
        // handled above.
        if (SERVER_UPDATE.equals(presence.getStatus())) {
            AppConfigManager.getInstance().refreshServerInfo().subscribe(new UpdateServerSubscriber(this));
        }
    }

    /** Whether the user approved this account's own request to it, so that its request back is granted at once. */
    private static boolean isApprovedBy(String jid) {
        XMPPConnection c = XMPPConnectionManager.getInstance().getConnection();
        // With no connection, or any failure building the jid or reading the roster, the result is
        // false, so the request falls back to a notice.
        if (c == null) return false;
        try {
            org.jivesoftware.smack.roster.RosterEntry e = org.jivesoftware.smack.roster.Roster.getInstanceFor(c)
                    .getEntry(org.jxmpp.jid.impl.JidCreate.bareFrom(jid));
            return e != null && (e.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.to
                    || e.getType() == org.jivesoftware.smack.roster.packet.RosterPacket.ItemType.both);
        } catch (Exception e) {
            return false;
        }
    }
}
