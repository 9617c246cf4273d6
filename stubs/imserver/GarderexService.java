// Stand-in for the app's IM server: answers the app's own protocol (Garderex messages carried
// base64 in <NAME xmlns='urn:xmpp:garderex:NAME'>) from what it was sent and stored.
package imserver;

import com.asim.protobuf.Garderex;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class GarderexService {
    public static final String NAMESPACE_PREFIX = "urn:xmpp:garderex:";
    private static final long DEFAULT_TOKEN_VALIDITY_MS = 60 * 60 * 1000L;

    /** An upload the server allowed: who may upload what, until when. */
    public static final class UploadGrant {
        public final String user;
        public final String bucket;
        public final String fileName;
        public final long expiresAt;

        UploadGrant(String user, String bucket, String fileName, long expiresAt) {
            this.user = user;
            this.bucket = bucket;
            this.fileName = fileName;
            this.expiresAt = expiresAt;
        }
    }

    private final SecureRandom random = new SecureRandom();
    private final Map<String, UploadGrant> grants = new ConcurrentHashMap<>();

    void registerOn(ImServer server) {
        this.server = server;
        registerSdk(server);
        handle(server, "uploadtoken", (u, r) -> {
            Garderex.GetUploadToketRequest q = Garderex.GetUploadToketRequest.parseFrom(r);
            return tokenResponse(u, q.getBucket(), q.getFileName(), q.getValidityMillis());
        });
        handle(server, "qiniutoken", (u, r) -> {
            Garderex.GetFreeUploadTokenRequest q = Garderex.GetFreeUploadTokenRequest.parseFrom(r);
            return tokenResponse(u, q.getBucket(), q.getFileName(), q.getValidityMillis());
        });
        handle(server, "seaweedfstoken", (u, r) -> {
            Garderex.GetSeaweedfsUploadTokenRequest.parseFrom(r);
            return Garderex.GetSeaweedfsUploadTokenResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "seaweedfsfreetoken", (u, r) -> {
            Garderex.GetFreeSeaweedfsUploadTokenRequest.parseFrom(r);
            return Garderex.GetSeaweedfsUploadTokenResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "aliyunfstoken", (u, r) -> {
            Garderex.GetObjectUploadTokenRequest.parseFrom(r);
            return Garderex.GetAliyunfsUploadTokenResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "s3token", (u, r) -> {
            Garderex.GetObjectUploadTokenRequest.parseFrom(r);
            return Garderex.GetAWSUploadUrlResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
    }

    /** The upload a token allows, or null when it is unknown or has run out. */
    public UploadGrant grantOf(String token) {
        UploadGrant g = grants.get(token);
        return g == null || g.expiresAt < System.currentTimeMillis() ? null : g;
    }

    private byte[] tokenResponse(String user, String bucket, String fileName, long validityMillis) {
        String token = grant(user, bucket, fileName, validityMillis);
        return Garderex.GetUploadToketResponse.newBuilder().setResult(ok()).setUploadToken(token).build().toByteArray();
    }

    private String grant(String user, String bucket, String fileName, long validityMillis) {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        long validity = validityMillis > 0 ? validityMillis : DEFAULT_TOKEN_VALIDITY_MS;
        grants.put(token, new UploadGrant(user, bucket, fileName, System.currentTimeMillis() + validity));
        return token;
    }

    private static Garderex.OpBaseResult ok() {
        return Garderex.OpBaseResult.newBuilder().setReturnCode(0).build();
    }

    // The app's SDK managers: sessions and messages, users, groups, roles, channels and bots,
    // stickers, the organisation, devices, keys and the server's settings.

    private ImServer server;
    private final Map<String, AppData.User> users = new ConcurrentHashMap<>();
    private final Map<String, AppData.Group> groups = new ConcurrentHashMap<>();
    private final Map<String, AppData.Session> chats = new ConcurrentHashMap<>();
    /** The server's settings for its clients. */
    private final Map<String, String> settings = new ConcurrentHashMap<>();
    /** The server's channels and bots (by kind, then name), and its organisation. */
    private final Map<String, Map<String, Garderex.ServiceAccountInfo>> serviceAccounts = new ConcurrentHashMap<>();
    private final Map<String, List<Garderex.ArticleInfo>> articles = new ConcurrentHashMap<>();
    private final List<Garderex.OrganizationInfo> organisation = new ArrayList<>();
    private final AtomicLong ids = new AtomicLong(System.currentTimeMillis());
    /** Control messages that are commands or receipts, not kept in the session. */
    private static final Set<String> NOT_KEPT = new java.util.HashSet<>(java.util.Arrays.asList(
            "read_receipts", "recv_receipts", "destroy_receipts", "remote_destroy_receipts",
            "bulk_remote_destroy_receipts", "room_remote_destroy_receipts", "jid_destroy_all_receipts",
            "feedback_read_receipts", "muc_confirm_receipts", "remote_destroy", "bulk_remote_destroy",
            "jid_remote_destroy", "remote_server_connection_status", "remote_server_unavailable",
            "voip_invite", "voip_accept", "voip_hangup", "voip_kick", "voip_kick_stop", "voip_audio_ctrl",
            "voip_video_ctrl", "mcu_invite",
            "bot_intercept", "mucroom_update"));

    /** Sets one of the server's settings for its clients (such as "sms_service" or "feedback"). */
    public void setSetting(String key, String value) {
        settings.put(key, value);
    }

    String getSetting(String key) {
        return settings.getOrDefault(key, "");
    }

    /** Adds a channel or a bot ("channel" or "bot") that accounts can follow. */
    public void addServiceAccount(String kind, Garderex.ServiceAccountInfo info) {
        serviceAccounts.computeIfAbsent(kind, k -> new ConcurrentHashMap<>()).put(info.getName(), info);
    }

    /** Adds an article to a channel. */
    public void addArticle(String channel, String title, String imgKey) {
        articles.computeIfAbsent(channel, k -> new ArrayList<>())
                .add(Garderex.ArticleInfo.newBuilder().setTitle(title).setImgKey(imgKey).build());
    }

    /** Adds a department to the organisation. */
    public synchronized void addDepartment(String id, String parentId, String name) {
        organisation.add(Garderex.OrganizationInfo.newBuilder().setId(id).setParentId(parentId).setName(name).build());
    }

    /** Sets a public field of an account's profile (2: nickname), as the account would set it. */
    public void setPublicField(String user, int type, String value) {
        AppData.User u = user(user);
        synchronized (u) {
            u.publicFields.put(type, value);
            u.publicVersion++;
        }
    }

    private static String name(String jid) {
        int at = jid.indexOf('@');
        String n = at < 0 ? jid : jid.substring(0, at);
        int slash = n.indexOf('/');
        return (slash < 0 ? n : n.substring(0, slash)).toLowerCase(Locale.ROOT);
    }

    private AppData.User user(String jidOrName) {
        return users.computeIfAbsent(name(jidOrName), AppData.User::new);
    }

    private String jid(String name) {
        return name + "@" + server.getDomain();
    }

    private String roomJid(String group) {
        return group + "@conference." + server.getDomain();
    }

    private String singleId(String a, String b) {
        String x = jid(name(a)), y = jid(name(b));
        return x.compareTo(y) <= 0 ? "single:" + x + "|" + y : "single:" + y + "|" + x;
    }

    private static Garderex.OpBaseResult fail(int code, String why) {
        return Garderex.OpBaseResult.newBuilder().setReturnCode(code).setDescription(why).build();
    }

    private static byte[] op(Garderex.OpBaseResult result) {
        return Garderex.SdkOpResponse.newBuilder().setResult(result).build().toByteArray();
    }

    private String token() {
        byte[] bytes = new byte[18];
        random.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    // ------------------------------------------------------------ messages the server routes

    /** A one-to-one message: kept in the session with its sequence number, which it then carries. */
    synchronized Element chatMessage(String from, String to, Element message) {
        Map<String, String> p = AppData.props(message);
        String ctrl = p.getOrDefault("message.prop.ctrl.msgtype", "");
        AppData.Session chat = chats.computeIfAbsent(singleId(from, to), id -> new AppData.Session(id, false));
        if ("read_receipts".equals(ctrl) && AppData.body(message) != null) {
            String uid = AppData.body(message).text().trim();
            boolean group = "group".equals(p.get("message.prop.chattype")); // a group's message is read in its group's session
            for (AppData.Session in : group ? chats.values() : List.of(chat)) {
                AppData.Stored read = in.group == group ? in.byId(uid) : null;
                if (read != null) {
                    in.readSeq.merge(name(from), read.seq, Math::max);
                }
            }
        }
        if (AppData.body(message) == null || NOT_KEPT.contains(ctrl) || "unstable".equals(p.get("message.prop.chattype"))) {
            return message;
        }
        String type = "message.prop.type.chat".equals(p.get("message.prop.type")) ? p.getOrDefault("message.prop.im.msgtype", "text") : ctrl;
        return keep(chat, name(from), p, type, message);
    }

    private Element keep(AppData.Session chat, String from, Map<String, String> p, String type, Element message) {
        long seq = chat.lastSeq() + 1;
        Element stamped = AppData.withProperty(message, "message.prop.seqNo", Long.toString(seq));
        String uid = p.getOrDefault("message.prop.id", message.attr("id") == null ? Long.toString(seq) : message.attr("id"));
        long time;
        try {
            time = Long.parseLong(p.getOrDefault("message.prop.timestamp", ""));
        } catch (NumberFormatException e) {
            time = System.currentTimeMillis();
        }
        chat.messages.add(new AppData.Stored(seq, from, uid, time, type, stamped));
        chat.readSeq.merge(from, seq, Math::max);
        return stamped;
    }

    /** A message to a group's room: kept in the group's session and sent to each member. */
    synchronized void groupMessage(String from, String fromFull, String room, Element message) {
        AppData.Group g = groups.get(room);
        if (g == null || !g.members.contains(from)) {
            return;
        }
        Map<String, String> p = AppData.props(message);
        String ctrl = p.getOrDefault("message.prop.ctrl.msgtype", "");
        if ("kick_member".equals(ctrl)) { // the owner or a manager removes the member named in the body
            String target = AppData.body(message) == null ? "" : name(AppData.body(message).text().trim());
            if (runs(g, from) && !target.equals(g.owner) && g.members.remove(target)) {
                g.managers.remove(target);
                g.version++;
                bumpLists(g);
                user(target).groupListVersion++;
                pushGroupUpdate(g, from, null, null);
            }
            return;
        }
        AppData.Session chat = chats.computeIfAbsent("group:" + roomJid(room), id -> new AppData.Session(id, true));
        Element out = message;
        if (AppData.body(message) != null && !NOT_KEPT.contains(ctrl)) {
            String type = "message.prop.type.chat".equals(p.get("message.prop.type")) ? p.getOrDefault("message.prop.im.msgtype", "text") : ctrl;
            out = keep(chat, from, p, type, message.copy().attr("from", roomJid(room) + "/" + from)); // kept as the members get it
        }
        Element routed = out.copy().attr("from", roomJid(room) + "/" + from).attr("type", "groupchat");
        for (String member : g.members) {
            server.deliverToOthers(member, fromFull, routed.copy().attr("to", jid(member)));
        }
    }

    /** An account went offline: when it was last seen. */
    void lastSeen(String user) {
        user(user).lastSeen = System.currentTimeMillis();
    }

    /** Tells the group's members that it changed: a group-update push from the actor. */
    private void pushGroupUpdate(AppData.Group g, String actor, Garderex.MucRoomSetPropertiesRequest fields, String newOwner) {
        Garderex.MucRoomUpdatePresenceMessage.Builder u = Garderex.MucRoomUpdatePresenceMessage.newBuilder()
                .setVersioncode(g.version).setListversioncode(user(actor).groupListVersion);
        if (fields != null) u.setUpdateFields(fields);
        if (newOwner != null) u.setOwner(newOwner);
        String body = Base64.getEncoder().encodeToString(u.build().toByteArray());
        Element push = new Element("message").attr("type", "groupchat").attr("from", roomJid(g.name) + "/" + actor)
                .attr("id", "gu" + ids.incrementAndGet())
                .add(new Element("body").text(body));
        push = AppData.withProperty(push, "message.prop.type", "message.prop.type.ctrl");
        push = AppData.withProperty(push, "message.prop.ctrl.msgtype", "mucroom_update");
        for (String member : g.members) {
            server.deliverTo(member, push.copy().attr("to", jid(member)));
        }
    }

    // ------------------------------------------------------------ handlers

    private void registerSdk(ImServer server) {
        settings.putIfAbsent("server_version", "1.0");
        handle(server, "serverconfig", (u, r) -> {
            Garderex.ServerConfigResponse.Builder b = Garderex.ServerConfigResponse.newBuilder().setResult(ok());
            Map<String, String> all = new TreeMap<>(settings);
            all.put("user_count", Integer.toString(server.accountNames().size()));
            for (Map.Entry<String, String> e : all.entrySet()) {
                b.addSetting(Garderex.PrivateSetting.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
            }
            return b.build().toByteArray();
        });
        handle(server, "keybundle", (u, r) -> {
            Garderex.KeyBundleRequest q = Garderex.KeyBundleRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                if (q.hasPublicKey() && !q.getPublicKey().isEmpty()) me.identityKey = q.getPublicKey();
                return Garderex.KeyBundleResponse.newBuilder().setResult(ok()).setPublicKey(me.identityKey).build().toByteArray();
            }
        });
        handle(server, "syncinfo", (u, r) -> {
            AppData.User me = user(u);
            Garderex.SyncInfoResponse.Builder b = Garderex.SyncInfoResponse.newBuilder().setResult(ok());
            item(b, "my_public_info", me.publicVersion);
            item(b, "my_private_info", me.privateVersion);
            item(b, "friends", server.rosterVersion(u));
            item(b, "groups", me.groupListVersion);
            item(b, "blacklist", me.blockVersion);
            item(b, "roles", 1);
            item(b, "bots", me.followed.getOrDefault("bot", Set.of()).hashCode());
            item(b, "channels", me.followed.getOrDefault("channel", Set.of()).hashCode());
            item(b, "emoticons", me.emoticonVersion);
            return b.build().toByteArray();
        });
        registerUsers(server);
        registerSessions(server);
        registerGroups(server);
        registerTasks(server);
        registerOthers(server);
        registerAccount(server);
    }

    private static void item(Garderex.SyncInfoResponse.Builder b, String name, long version) {
        b.addItem(Garderex.SyncItem.newBuilder().setName(name).setVersionCode(version));
    }

    private Garderex.UserPublicInfo publicInfo(String name) {
        AppData.User x = user(name);
        Garderex.UserPublicInfo.Builder b = Garderex.UserPublicInfo.newBuilder().setUsername(x.name).setVersionCode(x.publicVersion);
        synchronized (x) {
            for (Map.Entry<Integer, String> e : x.publicFields.entrySet()) {
                b.addField(Garderex.PublicField.newBuilder().setType(e.getKey()).setValue(e.getValue()));
            }
        }
        return b.build();
    }

    private void registerUsers(ImServer server) {
        handle(server, "userinfo", (u, r) -> {
            Garderex.UserInfoQueryResponse.Builder b = Garderex.UserInfoQueryResponse.newBuilder().setResult(ok());
            for (String n : Garderex.UserInfoQueryRequest.parseFrom(r).getUsernameList()) {
                if (server.hasAccount(name(n))) b.addUser(publicInfo(n));
            }
            return b.build().toByteArray();
        });
        handle(server, "usersearch", (u, r) -> {
            Garderex.UserSearchRequest q = Garderex.UserSearchRequest.parseFrom(r);
            String key = q.getKeyword().toLowerCase(Locale.ROOT);
            List<String> found = new ArrayList<>();
            for (String n : server.accountNames()) {
                String nick = user(n).publicFields.getOrDefault(2, "").toLowerCase(Locale.ROOT);
                if (q.hasDepartment() && !String.valueOf(q.getDepartment()).equals(user(n).publicFields.get(20))) continue;
                if (key.isEmpty() || n.contains(key) || nick.contains(key)) found.add(n);
            }
            java.util.Collections.sort(found);
            Garderex.UserInfoQueryResponse.Builder b = Garderex.UserInfoQueryResponse.newBuilder().setResult(ok()).setTotalCount(found.size());
            int size = q.getPageSize() > 0 ? q.getPageSize() : 20;
            int from = Math.max(0, (Math.max(1, q.getPage()) - 1) * size);
            for (int i = from; i < found.size() && i < from + size; i++) b.addUser(publicInfo(found.get(i)));
            return b.build().toByteArray();
        });
        handle(server, "approvers", (u, r) -> {
            String level = Garderex.ApproverQueryRequest.parseFrom(r).getLevel();
            Garderex.UserInfoQueryResponse.Builder b = Garderex.UserInfoQueryResponse.newBuilder().setResult(ok());
            for (String n : server.accountNames()) {
                if (level.equals(user(n).privateSettings.get("level"))) b.addUser(publicInfo(n));
            }
            return b.build().toByteArray();
        });
        handle(server, "userpublicset", (u, r) -> {
            AppData.User me = user(u);
            Garderex.UserPublicSetRequest q = Garderex.UserPublicSetRequest.parseFrom(r);
            for (Garderex.PublicField f : q.getFieldList()) {
                // An account id (field 17) names one account only.
                if (f.getType() != 17 || f.getValue().isEmpty()) continue;
                for (AppData.User other : users.values()) {
                    if (other != me && f.getValue().equalsIgnoreCase(other.publicFields.get(17))) {
                        return Garderex.UserPublicSetResponse.newBuilder().setResult(fail(409, "this id is taken")).build().toByteArray();
                    }
                }
            }
            synchronized (me) {
                for (Garderex.PublicField f : q.getFieldList()) me.publicFields.put(f.getType(), f.getValue());
                me.publicVersion++;
                return Garderex.UserPublicSetResponse.newBuilder().setResult(ok()).setVersioncode(me.publicVersion).build().toByteArray();
            }
        });
        handle(server, "userprivate", (u, r) -> {
            AppData.User me = user(u);
            Garderex.UserPrivateQueryResponse.Builder b = Garderex.UserPrivateQueryResponse.newBuilder().setResult(ok()).setVersionCode(me.privateVersion);
            synchronized (me) {
                for (Map.Entry<String, String> e : me.privateSettings.entrySet()) {
                    b.addSetting(Garderex.PrivateSetting.newBuilder().setKey(e.getKey()).setValue(e.getValue()));
                }
                b.addSetting(Garderex.PrivateSetting.newBuilder().setKey("security_code").setValue(Boolean.toString(!me.passcode.isEmpty())));
                // the account's own phone number, which only the account itself reads
                if (phoneOf(name(u)) != null) b.addSetting(Garderex.PrivateSetting.newBuilder().setKey("phone").setValue(phoneOf(name(u))));
            }
            return b.build().toByteArray();
        });
        handle(server, "userprivateset", (u, r) -> {
            Garderex.UserPrivateSetRequest q = Garderex.UserPrivateSetRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                for (Garderex.PrivateSetting s : q.getSettingList()) {
                    boolean guarded = s.getKey().equals("night_lock") && !me.passcode.isEmpty();
                    if (guarded && !me.tokens.remove(q.getToken())) return op(fail(403, "a passcode check must come first"));
                }
                for (Garderex.PrivateSetting s : q.getSettingList()) me.privateSettings.put(s.getKey(), s.getValue());
                me.privateVersion++;
            }
            return op(ok());
        });
        handle(server, "securitycode", (u, r) -> {
            Garderex.SecurityCodeRequest q = Garderex.SecurityCodeRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                if (q.getVerifyOnly()) {
                    if (me.passcode.isEmpty() || !me.passcode.equals(q.getPasscode())) {
                        return Garderex.SecurityCodeResponse.newBuilder().setResult(fail(1, "wrong passcode")).build().toByteArray();
                    }
                    String t = token();
                    me.tokens.add(t);
                    return Garderex.SecurityCodeResponse.newBuilder().setResult(ok()).setToken(t).build().toByteArray();
                }
                if (!me.passcode.isEmpty() && !me.tokens.remove(q.getToken())) {
                    return Garderex.SecurityCodeResponse.newBuilder().setResult(fail(403, "a passcode check must come first")).build().toByteArray();
                }
                me.passcode = q.getPasscode();
                me.privateVersion++;
                String t = token();
                me.tokens.add(t);
                return Garderex.SecurityCodeResponse.newBuilder().setResult(ok()).setToken(t).build().toByteArray();
            }
        });
        handle(server, "blocklist", (u, r) -> {
            AppData.User me = user(u);
            synchronized (me) {
                return Garderex.BlockListQueryResponse.newBuilder().setResult(ok()).setVersioncode(me.blockVersion)
                        .addAllUsername(me.blocked).build().toByteArray();
            }
        });
        handle(server, "blockuser", (u, r) -> {
            Garderex.ChangeBlockUserRequest q = Garderex.ChangeBlockUserRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                for (String n : q.getUsernameList()) {
                    if (q.getBlock()) me.blocked.add(name(n));
                    else me.blocked.remove(name(n));
                }
                me.blockVersion++;
                return Garderex.ChangeBlockUserResponse.newBuilder().setResult(ok()).setVersioncode(me.blockVersion)
                        .setUserVersionCode(me.blockVersion).build().toByteArray();
            }
        });
        handle(server, "lastseen", (u, r) -> {
            Garderex.LastSeenQueryRequest q = Garderex.LastSeenQueryRequest.parseFrom(r);
            List<String> names = new ArrayList<>(q.getUsernameList());
            if (q.hasMucroom() && groups.containsKey(q.getMucroom())) names = new ArrayList<>(groups.get(q.getMucroom()).members);
            Garderex.FriendLastSeenQueryResponse.Builder b = Garderex.FriendLastSeenQueryResponse.newBuilder().setResult(ok());
            for (String n : names) {
                if (!server.hasAccount(name(n))) continue;
                b.addUserLastSeenInfo(Garderex.UserLastSeenInfo.newBuilder().setUsername(name(n))
                        .setOnline(server.isOnline(name(n))).setLastSeenTime(user(n).lastSeen));
            }
            return b.build().toByteArray();
        });
        handle(server, "userstatus", (u, r) -> {
            String n = Garderex.UserStatusQueryRequest.parseFrom(r).getUsername();
            return Garderex.UserStatusQueryResponse.newBuilder().setResult(ok()).setStatus(server.hasAccount(name(n))
                    ? Garderex.UserStatusType.NORMALUSER : Garderex.UserStatusType.DELETED_USER).build().toByteArray();
        });
    }

    // ------------------------------------------------------------ sessions and their messages

    private AppData.Session chatOf(String user, String sessionId) throws IqHandler.IqError {
        AppData.Session chat = chats.get(sessionId);
        boolean mine = sessionId.startsWith("single:") ? sessionId.contains(jid(name(user)))
                : groups.containsKey(name(sessionId.substring(6))) && groups.get(name(sessionId.substring(6))).members.contains(name(user));
        if (!mine) throw new IqHandler.IqError("forbidden", "not a session of " + user);
        return chat != null ? chat : chats.computeIfAbsent(sessionId, id -> new AppData.Session(id, id.startsWith("group:")));
    }

    private boolean visible(AppData.Session chat, AppData.Stored m, String user) {
        return m.seq > chat.clearedSeq.getOrDefault(user, 0L) && !m.deletedFor.contains(user);
    }

    private Garderex.StoredMessage stored(AppData.Session chat, AppData.Stored m, String user) {
        boolean read = false;
        if (!chat.group) {
            for (Map.Entry<String, Long> e : chat.readSeq.entrySet()) {
                if (!e.getKey().equals(m.from) && e.getValue() >= m.seq) read = true;
            }
        }
        return Garderex.StoredMessage.newBuilder().setSeq(m.seq).setXml(m.stanza.toXml()).setReadByPeer(read).setUniqueId(m.uniqueId).build();
    }

    private void registerSessions(ImServer server) {
        handle(server, "sessions", (u, r) -> {
            String me = name(u);
            String with = Garderex.SessionSyncRequest.parseFrom(r).getWith();
            Garderex.SessionSyncResponse.Builder b = Garderex.SessionSyncResponse.newBuilder().setResult(ok());
            synchronized (this) {
                for (AppData.Session chat : chats.values()) {
                    String peer;
                    if (chat.group) {
                        AppData.Group g = groups.get(name(chat.id.substring(6)));
                        if (g == null || !g.members.contains(me)) continue;
                        peer = chat.id.substring(6);
                    } else {
                        String[] pair = chat.id.substring(7).split("\\|");
                        if (!pair[0].equals(jid(me)) && !pair[1].equals(jid(me))) continue;
                        peer = pair[0].equals(jid(me)) ? pair[1] : pair[0];
                    }
                    if (!with.isEmpty() && !with.equals(peer)) continue;
                    long read = chat.readSeq.getOrDefault(me, 0L);
                    long cleared = chat.clearedSeq.getOrDefault(me, 0L);
                    int unread = 0;
                    long lastTime = 0;
                    for (AppData.Stored m : chat.messages) {
                        if (!visible(chat, m, me)) continue;
                        lastTime = Math.max(lastTime, m.time);
                        if (m.seq > read && !m.from.equals(me)) unread++;
                    }
                    if (chat.lastSeq() <= cleared) continue;
                    b.addSession(Garderex.SessionInfo.newBuilder().setSessionId(chat.id).setWith(peer)
                            .setChatType(chat.group ? "group" : name(peer).startsWith("operator") || me.startsWith("operator") ? "feedback" : "single")
                            .setLastSeq(chat.lastSeq()).setReadSeq(read)
                            .setUnread(unread).setFirstSeq(cleared + 1).setLastTime(lastTime));
                }
            }
            return b.build().toByteArray();
        });
        handle(server, "pullmessages", (u, r) -> {
            Garderex.PullMessagesRequest q = Garderex.PullMessagesRequest.parseFrom(r);
            String me = name(u);
            Garderex.PullMessagesResponse.Builder b = Garderex.PullMessagesResponse.newBuilder().setResult(ok());
            synchronized (this) {
                AppData.Session chat = chatOf(me, q.getSessionId());
                List<AppData.Stored> pick = new ArrayList<>();
                for (AppData.Stored m : chat.messages) {
                    if (!visible(chat, m, me) || (q.hasMsgType() && !q.getMsgType().equals(m.type))) continue;
                    if (q.getCount() >= 0 ? m.seq >= q.getStartSeq() : m.seq <= q.getStartSeq()) pick.add(m);
                }
                int n = Math.abs(q.getCount());
                List<AppData.Stored> page = q.getCount() >= 0 ? pick.subList(0, Math.min(n, pick.size()))
                        : pick.subList(Math.max(0, pick.size() - n), pick.size());
                for (AppData.Stored m : page) b.addMessage(stored(chat, m, me));
            }
            return b.build().toByteArray();
        });
        handle(server, "messagestatus", (u, r) -> {
            Garderex.MessageStatusRequest q = Garderex.MessageStatusRequest.parseFrom(r);
            Garderex.MessageStatusResponse.Builder b = Garderex.MessageStatusResponse.newBuilder().setResult(ok());
            synchronized (this) {
                AppData.Session chat = chatOf(name(u), q.getSessionId());
                for (AppData.Stored m : chat.messages) {
                    if (m.seq >= q.getStartSeq() && m.seq <= q.getEndSeq() && visible(chat, m, name(u))) {
                        b.addMessage(stored(chat, m, name(u)).toBuilder().clearXml());
                    }
                }
            }
            return b.build().toByteArray();
        });
        handle(server, "deletemessages", (u, r) -> {
            Garderex.DeleteMessagesRequest q = Garderex.DeleteMessagesRequest.parseFrom(r);
            synchronized (this) {
                AppData.Session chat = chatOf(name(u), q.getSessionId());
                for (AppData.Stored m : chat.messages) if (q.getSeqList().contains(m.seq)) m.deletedFor.add(name(u));
            }
            return op(ok());
        });
        handle(server, "sessionread", (u, r) -> {
            Garderex.SessionReadRequest q = Garderex.SessionReadRequest.parseFrom(r);
            synchronized (this) {
                chatOf(name(u), q.getSessionId()).readSeq.merge(name(u), q.getReadSeq(), Math::max);
            }
            return op(ok());
        });
        handle(server, "sessiondelete", (u, r) -> {
            Garderex.SessionDeleteRequest q = Garderex.SessionDeleteRequest.parseFrom(r);
            synchronized (this) {
                AppData.Session chat = chatOf(name(u), q.getSessionId());
                chat.clearedSeq.put(name(u), chat.lastSeq());
            }
            return op(ok());
        });
        handle(server, "topmessageconsume", (u, r) -> {
            Garderex.TopMessageConsumeRequest q = Garderex.TopMessageConsumeRequest.parseFrom(r);
            synchronized (this) {
                chatOf(name(u), q.getSessionId()).topConfirmed.merge(name(u), q.getSeq(), Math::max);
            }
            return op(ok());
        });
        handle(server, "miyundirs", (u, r) -> {
            AppData.User me = user(u);
            Garderex.MiyunDirectoryQueryResponse.Builder b = Garderex.MiyunDirectoryQueryResponse.newBuilder().setResult(ok());
            synchronized (me) {
                for (Garderex.MiyunDirectory.Builder d : me.directories.values()) {
                    long count = me.filed.values().stream().filter(id -> id == d.getDirectoryId()).count();
                    b.addDirectory(d.clone().setCount(count));
                }
            }
            return b.build().toByteArray();
        });
        handle(server, "miyundircreate", (u, r) -> {
            String dirName = Garderex.MiyunDirectoryCreateRequest.parseFrom(r).getName().trim();
            AppData.User me = user(u);
            synchronized (me) {
                if (dirName.isEmpty()) return Garderex.MiyunDirectoryCreateResponse.newBuilder().setResult(fail(400, "no name")).build().toByteArray();
                for (Garderex.MiyunDirectory.Builder d : me.directories.values()) {
                    if (d.getName().equals(dirName)) {
                        return Garderex.MiyunDirectoryCreateResponse.newBuilder().setResult(fail(409, "the name is taken")).build().toByteArray();
                    }
                }
                // ids below 100 are the fixed directories; the account's own start at 100
                long id = Math.max(99L, me.directories.keySet().stream().mapToLong(Long::longValue).max().orElse(99L)) + 1;
                Garderex.MiyunDirectory.Builder d = Garderex.MiyunDirectory.newBuilder().setDirectoryId(id).setParentDirectoryId(0).setName(dirName);
                me.directories.put(id, d);
                return Garderex.MiyunDirectoryCreateResponse.newBuilder().setResult(ok()).setDirectory(d.clone().setCount(0)).build().toByteArray();
            }
        });
        handle(server, "miyundirdelete", (u, r) -> {
            long id = Garderex.MiyunDirectoryDeleteRequest.parseFrom(r).getDirectoryId();
            AppData.User me = user(u);
            synchronized (me) {
                if (me.directories.remove(id) == null) return op(fail(404, "no such directory"));
                me.filed.values().removeIf(dir -> dir == id);
            }
            return op(ok());
        });
        handle(server, "miyundirrename", (u, r) -> {
            Garderex.MiyunDirectoryRenameRequest q = Garderex.MiyunDirectoryRenameRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                Garderex.MiyunDirectory.Builder d = me.directories.get(q.getDirectoryId());
                if (d == null) return op(fail(404, "no such directory"));
                String newName = q.getName().trim();
                if (newName.isEmpty()) return op(fail(400, "no name"));
                for (Garderex.MiyunDirectory.Builder other : me.directories.values()) {
                    if (other != d && other.getName().equals(newName)) return op(fail(409, "the name is taken"));
                }
                d.setName(newName);
            }
            return op(ok());
        });
        handle(server, "miyunmove", (u, r) -> {
            Garderex.MiyunMoveRequest q = Garderex.MiyunMoveRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                if (q.getDirectoryId() != 0 && !me.directories.containsKey(q.getDirectoryId())) {
                    return op(fail(404, "no such directory"));
                }
                for (long seq : q.getSeqList()) {
                    if (q.getDirectoryId() == 0) me.filed.remove(seq);
                    else me.filed.put(seq, q.getDirectoryId());
                }
            }
            return op(ok());
        });
        handle(server, "filemessages", (u, r) -> {
            Garderex.FileMessageQueryRequest q = Garderex.FileMessageQueryRequest.parseFrom(r);
            String me = name(u);
            String sessionId = q.hasDirectoryId() ? singleId(me, me) : q.getSessionId();
            List<AppData.Stored> files = new ArrayList<>();
            AppData.Session chat;
            synchronized (this) {
                chat = chatOf(me, sessionId);
                for (AppData.Stored m : chat.messages) {
                    if (!visible(chat, m, me) || !isFile(m.type)) continue;
                    if (q.hasDirectoryId() && q.getDirectoryId() != user(me).filed.getOrDefault(m.seq, 0L)) continue;
                    if (q.hasKeyword() && !fileName(m).toLowerCase(Locale.ROOT).contains(q.getKeyword().toLowerCase(Locale.ROOT))) continue;
                    files.add(m);
                }
            }
            if (q.getSortType() == Garderex.ResultSortType.SortBySizeDesc) {
                files.sort((a, b) -> Long.compare(fileSize(b), fileSize(a)));
            } else {
                files.sort((a, b) -> Long.compare(b.time, a.time));
            }
            Garderex.FileMessageQueryResponse.Builder b = Garderex.FileMessageQueryResponse.newBuilder().setResult(ok()).setTotalCount(files.size());
            int from = (int) Math.max(0, q.getStart() - 1);
            int count = q.getCount() > 0 ? q.getCount() : 20;
            for (int i = from; i < files.size() && i < from + count; i++) b.addMessage(stored(chat, files.get(i), me));
            return b.build().toByteArray();
        });
        handle(server, "cloudcapacity", (u, r) -> {
            long used = 0;
            synchronized (this) {
                AppData.Session self = chats.get(singleId(name(u), name(u)));
                if (self != null) for (AppData.Stored m : self.messages) if (isFile(m.type)) used += fileSize(m);
            }
            long total = Long.parseLong(settings.getOrDefault("cloud_capacity", Long.toString(1L << 30)));
            return Garderex.CloudCapacityResponse.newBuilder().setResult(ok()).setUsed(used).setTotal(total).build().toByteArray();
        });
        handle(server, "thirdapp", (u, r) -> {
            String app = Garderex.ThirdAppQueryRequest.parseFrom(r).getAppId();
            return Garderex.ThirdAppQueryResponse.newBuilder().setResult(fail(404, "no app " + app + " is registered")).build().toByteArray();
        });
    }

    private static boolean isFile(String type) {
        return "image".equals(type) || "file".equals(type) || "video".equals(type) || "audio".equals(type);
    }

    private static com.alibaba.fastjson.JSONObject attachment(AppData.Stored m) {
        Element body = AppData.body(m.stanza);
        try {
            return body == null ? null : com.alibaba.fastjson.JSON.parseObject(body.text());
        } catch (Exception e) {
            return null; // an encrypted attachment
        }
    }

    private static String fileName(AppData.Stored m) {
        com.alibaba.fastjson.JSONObject a = attachment(m);
        return a == null || a.getString("filename") == null ? "" : a.getString("filename");
    }

    private static long fileSize(AppData.Stored m) {
        com.alibaba.fastjson.JSONObject a = attachment(m);
        try {
            return a == null ? 0 : Long.parseLong(a.getString("size"));
        } catch (Exception e) {
            return 0;
        }
    }

    // ------------------------------------------------------------ groups

    private Garderex.GroupInfo groupInfo(AppData.Group g) {
        Garderex.GroupInfo.Builder b = Garderex.GroupInfo.newBuilder().setName(g.name).setSubject(g.subject).setOwner(g.owner)
                .setAvatarUrl(g.avatar).setVersionCode(g.version).addAllMember(g.members).addAllManager(g.managers)
                .setProperties(g.props.clone().setIsPublic(g.props.getIsPublic()));
        for (Map.Entry<String, String> e : g.nicknames.entrySet()) {
            b.addMemberAlias(Garderex.MemberAlias.newBuilder().setUsername(e.getKey()).setAlias(e.getValue()));
        }
        return b.build();
    }

    private void bumpLists(AppData.Group g) {
        for (String m : g.members) user(m).groupListVersion++;
    }

    private AppData.Group groupOf(String user, String name) throws IqHandler.IqError {
        AppData.Group g = groups.get(name);
        if (g == null) throw new IqHandler.IqError("item-not-found", "no group " + name);
        if (!g.members.contains(name(user))) throw new IqHandler.IqError("forbidden", "not a member of " + name);
        return g;
    }

    private boolean runs(AppData.Group g, String user) {
        return g.owner.equals(name(user)) || g.managers.contains(name(user));
    }

    private void registerGroups(ImServer server) {
        handle(server, "grouplist", (u, r) -> {
            Garderex.GroupListResponse.Builder b = Garderex.GroupListResponse.newBuilder().setResult(ok()).setListVersion(user(u).groupListVersion);
            synchronized (this) {
                for (AppData.Group g : groups.values()) if (g.members.contains(name(u))) b.addGroup(groupInfo(g));
            }
            return b.build().toByteArray();
        });
        handle(server, "groupcreate", (u, r) -> {
            Garderex.GroupCreateRequest q = Garderex.GroupCreateRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = new AppData.Group("g" + ids.incrementAndGet());
                g.owner = name(u);
                g.subject = q.getSubject();
                g.members.add(g.owner);
                for (String m : q.getMemberList()) {
                    if (server.hasAccount(name(m)) && !g.members.contains(name(m))) g.members.add(name(m));
                }
                groups.put(g.name, g);
                bumpLists(g);
                pushGroupUpdate(g, g.owner, null, null);
                return Garderex.GroupCreateResponse.newBuilder().setResult(ok()).setGroup(groupInfo(g)).build().toByteArray();
            }
        });
        handle(server, "groupinvite", (u, r) -> {
            Garderex.GroupMemberRequest q = Garderex.GroupMemberRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                for (String m : q.getMemberList()) {
                    if (server.hasAccount(name(m)) && !g.members.contains(name(m))) g.members.add(name(m));
                }
                g.version++;
                bumpLists(g);
                pushGroupUpdate(g, name(u), null, null);
            }
            return op(ok());
        });
        handle(server, "groupquit", (u, r) -> {
            Garderex.GroupMemberRequest q = Garderex.GroupMemberRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                g.members.remove(name(u));
                g.managers.remove(name(u));
                user(u).groupListVersion++;
                if (g.members.isEmpty()) {
                    groups.remove(g.name);
                    return op(ok());
                }
                String newOwner = null;
                if (g.owner.equals(name(u))) {
                    g.owner = g.members.get(0);
                    newOwner = g.owner;
                }
                g.version++;
                bumpLists(g);
                pushGroupUpdate(g, name(u), null, newOwner);
            }
            return op(ok());
        });
        handle(server, "groupjoin", (u, r) -> {
            Garderex.GroupMemberRequest q = Garderex.GroupMemberRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groups.get(q.getName());
                if (g == null) return op(fail(404, "no group " + q.getName()));
                if (!g.props.getIsPublic()) return op(fail(403, "the group is not public"));
                if (!g.props.getAutoRequestAgree()) { // the owner lets the account in (adds it), told by a notice that keeps the request
                    if (g.members.contains(name(u))) return op(ok());
                    com.alibaba.fastjson.JSONObject n = new com.alibaba.fastjson.JSONObject();
                    n.put("notificationType", "mucroom_join_request");
                    n.put("requester", jid(name(u)));
                    n.put("mucroom", roomJid(g.name));
                    n.put("subject", g.subject);
                    n.put("tips", q.getTips());
                    notice("notification_friendsandmucrooms", g.owner, n.toJSONString());
                    return op(ok());
                }
                if (!g.members.contains(name(u))) g.members.add(name(u));
                g.version++;
                bumpLists(g);
                pushGroupUpdate(g, name(u), null, null);
            }
            return op(ok());
        });
        handle(server, "groupset", (u, r) -> {
            Garderex.GroupSetRequest q = Garderex.GroupSetRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                if (q.hasOwner() && !g.owner.equals(name(u))) { // a hand-over: only the owner, to a member
                    return Garderex.GroupSetResponse.newBuilder().setResult(fail(403, "only the owner may hand the group over")).build().toByteArray();
                }
                if (q.hasOwner() && !g.members.contains(name(q.getOwner()))) {
                    return Garderex.GroupSetResponse.newBuilder().setResult(fail(404, name(q.getOwner()) + " is not a member of the group")).build().toByteArray();
                }
                Garderex.MucRoomSetPropertiesRequest p = q.getProperties();
                boolean membersMay = p.toBuilder().clearSubject().build().equals(Garderex.MucRoomSetPropertiesRequest.getDefaultInstance())
                        && !g.props.getGroupInfoProhibited();
                if (!runs(g, u) && !membersMay) {
                    return Garderex.GroupSetResponse.newBuilder().setResult(fail(403, "only the owner and managers may")).build().toByteArray();
                }
                g.props.mergeFrom(p);
                if (p.hasSubject()) g.subject = p.getSubject();
                if (p.hasAvatarUrl()) g.avatar = p.getAvatarUrl();
                if (p.getEmptyMucroomManagers()) g.managers.clear();
                if (p.getMucroomManagersCount() > 0) {
                    g.managers.clear();
                    for (String m : p.getMucroomManagersList()) if (g.members.contains(name(m))) g.managers.add(name(m));
                }
                g.props.clearMucroomManagers().clearEmptyMucroomManagers();
                if (p.getEmptyBanSpeakMembers() || p.getBanSpeakMembersCount() > 0) { // the list sent replaces the old one
                    g.props.clearBanSpeakMembers().addAllBanSpeakMembers(p.getBanSpeakMembersList()).clearEmptyBanSpeakMembers();
                }
                String newOwner = null;
                if (q.hasOwner() && g.owner.equals(name(u)) && g.members.contains(name(q.getOwner()))) {
                    g.owner = name(q.getOwner());
                    g.managers.remove(g.owner);
                    newOwner = g.owner;
                }
                g.version++;
                bumpLists(g);
                pushGroupUpdate(g, name(u), p, newOwner);
                return Garderex.GroupSetResponse.newBuilder().setResult(ok()).setVersionCode(g.version)
                        .setListVersion(user(u).groupListVersion).build().toByteArray();
            }
        });
        handle(server, "publicgroups", (u, r) -> {
            Garderex.PublicGroupQueryRequest q = Garderex.PublicGroupQueryRequest.parseFrom(r);
            String key = q.getKeyword().toLowerCase(Locale.ROOT);
            List<AppData.Group> found = new ArrayList<>();
            synchronized (this) {
                for (AppData.Group g : groups.values()) {
                    if (g.props.getIsPublic() && (key.isEmpty() || g.subject.toLowerCase(Locale.ROOT).contains(key) || g.name.contains(key))) found.add(g);
                }
            }
            Garderex.GroupListResponse.Builder b = Garderex.GroupListResponse.newBuilder().setResult(ok()).setTotalCount(found.size());
            int size = q.getPageSize() > 0 ? q.getPageSize() : 20;
            int from = Math.max(0, q.getPage() - 1);
            for (int i = from; i < found.size() && i < from + size; i++) b.addGroup(groupInfo(found.get(i)));
            return b.build().toByteArray();
        });
        handle(server, "groupinfo", (u, r) -> {
            Garderex.GroupMemberRequest q = Garderex.GroupMemberRequest.parseFrom(r);
            Garderex.GroupListResponse.Builder b = Garderex.GroupListResponse.newBuilder();
            synchronized (this) {
                AppData.Group g = groups.get(q.getName());
                if (g == null) return b.setResult(fail(404, "no group " + q.getName())).build().toByteArray();
                if (!g.members.contains(name(u)) && !g.props.getIsPublic()) {
                    return b.setResult(fail(403, "the group is not public")).build().toByteArray();
                }
                return b.setResult(ok()).setTotalCount(1).addGroup(groupInfo(g)).build().toByteArray();
            }
        });
        handle(server, "mucmessagestatus", (u, r) -> {
            Garderex.MucMessageStatusRequest q = Garderex.MucMessageStatusRequest.parseFrom(r);
            Garderex.MucMessageStatusResponse.Builder b = Garderex.MucMessageStatusResponse.newBuilder();
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getRoom());
                AppData.Session chat = chatOf(name(u), "group:" + roomJid(g.name));
                AppData.Stored m = chat.byId(q.getUniqueId());
                if (m == null) return b.setResult(fail(404, "no such message")).build().toByteArray();
                String done = q.getType().isEmpty() ? "read" : q.getType();
                String notDone = "read".equals(done) ? "unread" : "destroyed".equals(done) ? "undestroyed" : "unremotedestroyed";
                for (String member : g.members) {
                    if (member.equals(m.from)) continue;
                    boolean reached = chat.readSeq.getOrDefault(member, 0L) >= m.seq;
                    b.addStatus(Garderex.MucMemberMessageStatus.newBuilder().setUsername(member).setStatus(reached ? done : notDone));
                }
                return b.setResult(ok()).build().toByteArray();
            }
        });
        handle(server, "mucroomalias", (u, r) -> {
            Garderex.MucRoomAliasSetRequest q = Garderex.MucRoomAliasSetRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getRoom());
                if (q.getAlias().isEmpty()) g.nicknames.remove(name(u));
                else g.nicknames.put(name(u), q.getAlias());
                g.version++;
                bumpLists(g);
                return Garderex.MucRoomAliasSetResponse.newBuilder().setResult(ok()).setVersioncode(g.version)
                        .setListversioncode(user(u).groupListVersion).build().toByteArray();
            }
        });
        handle(server, "groupattention", (u, r) -> {
            Garderex.GroupAttentionRequest q = Garderex.GroupAttentionRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Set<String> set = g.attention.computeIfAbsent(name(u), k -> new LinkedHashSet<>());
                if (q.getAdd()) set.add(name(q.getMember()));
                else set.remove(name(q.getMember()));
            }
            return op(ok());
        });
        handle(server, "attentionmsg", (u, r) -> {
            Garderex.AttentionMessageRequest q = Garderex.AttentionMessageRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                if (g.props.getMemberSendTopMessage() == false && !runs(g, u) && g.props.hasMemberSendTopMessage()) {
                    return op(fail(403, "only the owner and managers may"));
                }
                AppData.Session chat = chatOf(u, "group:" + roomJid(g.name));
                if (q.getAttention()) chat.attentionIds.add(q.getUniqueId());
                else chat.attentionIds.remove(q.getUniqueId());
            }
            return op(ok());
        });
        handle(server, "voipinvite", (u, r) -> {
            Garderex.VoipInviteRequest q = Garderex.VoipInviteRequest.parseFrom(r);
            Garderex.VoipInviteResponse.Builder b = Garderex.VoipInviteResponse.newBuilder().setSupportDestkop(true);
            String callee = name(q.getCallee());
            if (!server.hasAccount(callee)) return b.setResult(fail(404, "no such user")).build().toByteArray();
            com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
            o.put("call_id", q.getCallId());
            o.put("caller", name(u));
            o.put("call_type", q.getType() == Garderex.VoIPType.VideoCall ? "video_p2p" : "audio_p2p");
            server.deliverTo(callee, callCtrl(name(u), callee, "voip_invite", o.toJSONString()));
            return b.setResult(ok()).build().toByteArray();
        });
        handle(server, "mcuinvite", (u, r) -> {
            Garderex.McuInviteRequest q = Garderex.McuInviteRequest.parseFrom(r);
            List<String> invitees = new ArrayList<>();
            synchronized (this) {
                Conference c = conferences.computeIfAbsent(q.getCallId(), id -> new Conference(name(u)));
                c.joined.add(name(u));
                for (String m : q.getMembersList()) c.members.add(name(m));
                for (String m : q.getInviteesList()) {
                    if (server.hasAccount(name(m))) {
                        c.members.add(name(m));
                        invitees.add(name(m));
                    }
                }
                com.alibaba.fastjson.JSONObject o = new com.alibaba.fastjson.JSONObject();
                o.put("id", q.getCallId());
                o.put("caller", c.owner);
                o.put("group", q.getGroup());
                o.put("call_type", q.getType() == Garderex.McuType.AudioMcu ? "audio_mcu" : "video_p2p");
                o.put("members", new ArrayList<>(c.members));
                for (String m : invitees) server.deliverTo(m, callCtrl(name(u), m, "mcu_invite", o.toJSONString()));
            }
            return Garderex.McuInviteResponse.newBuilder().build().toByteArray();
        });
        handle(server, "mcumembers", (u, r) -> {
            Garderex.McuMemberQueryRequest q = Garderex.McuMemberQueryRequest.parseFrom(r);
            Garderex.McuMemberQueryResponse.Builder b = Garderex.McuMemberQueryResponse.newBuilder().setResult(ok());
            synchronized (this) {
                Conference c = conferences.get(q.getCallId());
                if (c != null) b.addAllMembers(c.joined);
            }
            return b.build().toByteArray();
        });
        handle(server, "mcuupdate", (u, r) -> {
            Garderex.McuMemberUpdateRequest q = Garderex.McuMemberUpdateRequest.parseFrom(r);
            synchronized (this) {
                Conference c = conferences.get(q.getCallId());
                if (c == null) return fail(404, "no such conference").toByteArray();
                String who = name(q.getUsername());
                if (q.getAction() == Garderex.McuActionType.Join) {
                    if (c.members.contains(who)) c.joined.add(who);
                } else {
                    c.joined.remove(who);
                }
                if (c.joined.isEmpty()) conferences.remove(q.getCallId());
            }
            return ok().toByteArray();
        });
        handle(server, "mucsignin", (u, r) -> {
            Garderex.MucSignInRequest q = Garderex.MucSignInRequest.parseFrom(r);
            long day = System.currentTimeMillis() / 86_400_000L;
            Garderex.MucSignInResponse.Builder b = Garderex.MucSignInResponse.newBuilder().setResult(ok());
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                if (q.getSign()) {
                    if (!g.props.getSignInSwitch()) return Garderex.MucSignInResponse.newBuilder().setResult(fail(403, "signing in is off")).build().toByteArray();
                    List<Long> days = g.signIns.computeIfAbsent(name(u), k -> new ArrayList<>());
                    if (!days.contains(day)) days.add(day);
                    b.setSigninTime(System.currentTimeMillis());
                }
                if (q.hasUsername()) {
                    List<Long> userDays = new ArrayList<>(g.signIns.getOrDefault(name(q.getUsername()), List.of()));
                    for (long d : userDays) {
                        b.addRecord(Garderex.MucSignInUserRecord.newBuilder().setSigninTime(d * 86_400_000L));
                    }
                    java.util.Collections.sort(userDays);
                    int userRun = 0;
                    for (int i = userDays.size() - 1; i >= 0 && userDays.get(i) == day - (userDays.size() - 1 - i); i--) userRun++;
                    b.setAllSigninCount(userDays.size()).setContinuousSigninCount(userRun);
                }
                List<Garderex.MucSignInRank> ranks = new ArrayList<>();
                for (Map.Entry<String, List<Long>> e : g.signIns.entrySet()) {
                    List<Long> days = new ArrayList<>(e.getValue());
                    java.util.Collections.sort(days);
                    int run = 0;
                    for (int i = days.size() - 1; i >= 0 && days.get(i) == day - (days.size() - 1 - i); i--) run++;
                    int count = q.getRankingType() == Garderex.RankingType.AllSignInCountDescType ? days.size() : run;
                    ranks.add(Garderex.MucSignInRank.newBuilder().setUsername(e.getKey()).setDays(count)
                            .setLastTime(days.isEmpty() ? 0 : days.get(days.size() - 1) * 86_400_000L)
                            .setUserInfo(Garderex.UserMucSignInInfo.newBuilder().setUsername(e.getKey())
                                    .setAllSigninCount(days.size()).setContinuousSigninCount(run)).build());
                }
                ranks.sort((a, c) -> Integer.compare(c.getDays(), a.getDays()));
                b.addAllRank(ranks);
            }
            return b.build().toByteArray();
        });
    }

    /** A multi-party call: who started it, who was invited and who is in it now. */
    private static final class Conference {
        final String owner;
        final Set<String> members = new java.util.LinkedHashSet<>();
        final Set<String> joined = new java.util.LinkedHashSet<>();

        Conference(String owner) {
            this.owner = owner;
            members.add(owner);
        }
    }

    private final Map<String, Conference> conferences = new java.util.HashMap<>();

    /** A call control message from one account to another, as the app's clients send them. */
    private Element callCtrl(String from, String to, String ctrl, String body) {
        Element m = new Element("message").attr("type", "chat").attr("from", jid(from)).attr("to", jid(to))
                .attr("id", "vc" + ids.incrementAndGet())
                .add(new Element("body").text(body));
        m = AppData.withProperty(m, "message.prop.type", "message.prop.type.ctrl");
        return AppData.withProperty(m, "message.prop.ctrl.msgtype", ctrl);
    }

    // ------------------------------------------------------------ votes and reviews

    /** Whether the user may see everyone's results of a task with the visibility. */
    private boolean seesAll(AppData.Group g, String user, Garderex.VisiblePersonnel v, String originator) {
        if (v == Garderex.VisiblePersonnel.ALL) return true;
        if (v == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) return runs(g, user) || originator.equals(name(user));
        return originator.equals(name(user));
    }

    private Garderex.MucVoteInfo voteFor(AppData.Group g, Garderex.MucVoteInfo.Builder v, String user) {
        Garderex.MucVoteInfo.Builder out = v.clone();
        Garderex.MucVoteResult.Builder res = Garderex.MucVoteResult.newBuilder().setTotalCount(v.getResult().getUserVoteResultListCount());
        for (Garderex.UserMucVoteResult x : v.getResult().getUserVoteResultListList()) {
            if (x.getVoter().equals(name(user))) res.setMyVotedResult(x);
        }
        if (seesAll(g, user, v.getVisiblePersonnel(), v.getOriginator())) res.addAllUserVoteResultList(v.getResult().getUserVoteResultListList());
        return out.setResult(res).build();
    }

    private Garderex.MucReviewInfo reviewFor(AppData.Group g, Garderex.MucReviewInfo.Builder v, String user) {
        Garderex.MucReviewInfo.Builder out = v.clone();
        Garderex.MucReviewResult.Builder res = Garderex.MucReviewResult.newBuilder().setTotalCount(v.getResult().getUserReviewResultListCount());
        for (Garderex.UserMucReviewResult x : v.getResult().getUserReviewResultListList()) {
            if (x.getReviewer().equals(name(user))) res.setMyReviewResult(x);
        }
        if (seesAll(g, user, v.getVisiblePersonnel(), v.getOriginator())) res.addAllUserReviewResultList(v.getResult().getUserReviewResultListList());
        return out.setResult(res).build();
    }

    private void registerTasks(ImServer server) {
        handle(server, "mucvotecreate", (u, r) -> {
            Garderex.MucVoteCreateRequest q = Garderex.MucVoteCreateRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                if (!runs(g, u) && !g.props.getAllowMembersVote()) {
                    return Garderex.MucVoteCreateResponse.newBuilder().setResult(fail(403, "members may not start votes")).build().toByteArray();
                }
                long id = ids.incrementAndGet();
                g.votes.put(id, Garderex.MucVoteInfo.newBuilder().setMucVoteId(id).setOriginator(name(u)).setSubject(q.getSubject())
                        .setStatus(Garderex.TaskStatus.Running).addAllOptionList(q.getOptionList()).setMaxUserOptionCount(q.getMaxUserOptionCount())
                        .addAllAttachmentList(q.getAttachmentList()).setVisiblePersonnel(q.getVisiblePersonnel())
                        .setResult(Garderex.MucVoteResult.getDefaultInstance()));
                return Garderex.MucVoteCreateResponse.newBuilder().setResult(ok()).setMucVoteId(id).build().toByteArray();
            }
        });
        handle(server, "mucvote", (u, r) -> {
            Garderex.MucVoteRequest q = Garderex.MucVoteRequest.parseFrom(r);
            synchronized (this) {
                Garderex.MucVoteInfo.Builder v = groupOf(u, q.getName()).votes.get(q.getMucVoteId());
                if (v == null) return Garderex.MucVoteResponse.newBuilder().setResult(fail(404, "no such vote")).build().toByteArray();
                if (v.getStatus() == Garderex.TaskStatus.Closed) return Garderex.MucVoteResponse.newBuilder().setResult(fail(409, "the vote is closed")).build().toByteArray();
                if (q.getOptionIndexCount() > Math.max(1, v.getMaxUserOptionCount())) {
                    return Garderex.MucVoteResponse.newBuilder().setResult(fail(400, "too many options")).build().toByteArray();
                }
                Garderex.MucVoteResult.Builder res = v.getResult().toBuilder();
                Garderex.UserMucVoteResult.Builder mine = Garderex.UserMucVoteResult.newBuilder().setVoter(name(u));
                for (int i = 0; i < res.getUserVoteResultListCount(); i++) {
                    if (res.getUserVoteResultList(i).getVoter().equals(name(u))) {
                        mine = res.getUserVoteResultList(i).toBuilder();
                        res.removeUserVoteResultList(i);
                        break;
                    }
                }
                if (q.getOptionIndexCount() > 0) mine.clearOptionIndex().addAllOptionIndex(q.getOptionIndexList());
                if (q.hasFeedback()) mine.setFeedback(q.getFeedback());
                v.setResult(res.addUserVoteResultList(mine));
            }
            return Garderex.MucVoteResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "mucvoteclose", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Garderex.MucVoteInfo.Builder v = g.votes.get(q.getId());
                if (v == null || (!v.getOriginator().equals(name(u)) && !runs(g, u))) throw new IqHandler.IqError("forbidden", "not yours to close");
                v.setStatus(Garderex.TaskStatus.Closed);
            }
            return Garderex.MucVoteCloseResponse.getDefaultInstance().toByteArray();
        });
        handle(server, "mucvotedelete", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Garderex.MucVoteInfo.Builder v = g.votes.get(q.getId());
                if (v == null || (!v.getOriginator().equals(name(u)) && !runs(g, u))) throw new IqHandler.IqError("forbidden", "not yours to delete");
                g.votes.remove(q.getId());
            }
            return Garderex.MucVoteDeleteResponse.getDefaultInstance().toByteArray();
        });
        handle(server, "mucvoteinfo", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Garderex.MucVoteInfo.Builder v = g.votes.get(q.getId());
                if (v == null) throw new IqHandler.IqError("item-not-found", "no such vote");
                return Garderex.MucVoteInfoQueryResponse.newBuilder().setMucVoteInfo(voteFor(g, v, u)).build().toByteArray();
            }
        });
        handle(server, "mucvotelist", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            Garderex.MucVoteInfoListResponse.Builder b = Garderex.MucVoteInfoListResponse.newBuilder();
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                for (Garderex.MucVoteInfo.Builder v : g.votes.values()) b.addMucVoteList(voteFor(g, v, u));
            }
            return b.build().toByteArray();
        });
        handle(server, "mucreviewcreate", (u, r) -> {
            Garderex.MucReviewCreateRequest q = Garderex.MucReviewCreateRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                long id = ids.incrementAndGet();
                g.reviews.put(id, Garderex.MucReviewInfo.newBuilder().setMucReviewId(id).setOriginator(name(u)).setSubject(q.getSubject())
                        .setStatus(Garderex.TaskStatus.Running).addAllMucReviewItemList(q.getItemList()).addAllAttachmentList(q.getAttachmentList())
                        .setVisiblePersonnel(q.getVisiblePersonnel()).setResult(Garderex.MucReviewResult.getDefaultInstance()));
                return Garderex.MucReviewCreateResponse.newBuilder().setResult(ok()).setMucReviewId(id).build().toByteArray();
            }
        });
        handle(server, "mucreview", (u, r) -> {
            Garderex.MucReviewRequest q = Garderex.MucReviewRequest.parseFrom(r);
            synchronized (this) {
                Garderex.MucReviewInfo.Builder v = groupOf(u, q.getName()).reviews.get(q.getMucReviewId());
                if (v == null) return Garderex.MucReviewResponse.newBuilder().setResult(fail(404, "no such review")).build().toByteArray();
                if (v.getStatus() == Garderex.TaskStatus.Closed) return Garderex.MucReviewResponse.newBuilder().setResult(fail(409, "the review is closed")).build().toByteArray();
                Garderex.MucReviewResult.Builder res = v.getResult().toBuilder();
                Garderex.UserMucReviewResult.Builder mine = Garderex.UserMucReviewResult.newBuilder().setReviewer(name(u));
                for (int i = 0; i < res.getUserReviewResultListCount(); i++) {
                    if (res.getUserReviewResultList(i).getReviewer().equals(name(u))) {
                        mine = res.getUserReviewResultList(i).toBuilder();
                        res.removeUserReviewResultList(i);
                        break;
                    }
                }
                if (q.getItemCount() > 0) mine.clearMucReviewItemList().addAllMucReviewItemList(q.getItemList());
                if (q.hasFeedback()) mine.setFeedback(q.getFeedback());
                v.setResult(res.addUserReviewResultList(mine));
            }
            return Garderex.MucReviewResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "mucreviewclose", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Garderex.MucReviewInfo.Builder v = g.reviews.get(q.getId());
                if (v == null || (!v.getOriginator().equals(name(u)) && !runs(g, u))) throw new IqHandler.IqError("forbidden", "not yours to close");
                v.setStatus(Garderex.TaskStatus.Closed);
            }
            return Garderex.MucReviewCloseResponse.getDefaultInstance().toByteArray();
        });
        handle(server, "mucreviewdelete", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Garderex.MucReviewInfo.Builder v = g.reviews.get(q.getId());
                if (v == null || (!v.getOriginator().equals(name(u)) && !runs(g, u))) throw new IqHandler.IqError("forbidden", "not yours to delete");
                g.reviews.remove(q.getId());
            }
            return Garderex.MucReviewDeleteResponse.getDefaultInstance().toByteArray();
        });
        handle(server, "mucreviewinfo", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                Garderex.MucReviewInfo.Builder v = g.reviews.get(q.getId());
                if (v == null) throw new IqHandler.IqError("item-not-found", "no such review");
                return Garderex.MucReviewInfoQueryResponse.newBuilder().setMucReviewInfo(reviewFor(g, v, u)).build().toByteArray();
            }
        });
        handle(server, "mucreviewlist", (u, r) -> {
            Garderex.MucTaskRequest q = Garderex.MucTaskRequest.parseFrom(r);
            Garderex.MucReviewInfoListResponse.Builder b = Garderex.MucReviewInfoListResponse.newBuilder();
            synchronized (this) {
                AppData.Group g = groupOf(u, q.getName());
                for (Garderex.MucReviewInfo.Builder v : g.reviews.values()) b.addMucReviewList(reviewFor(g, v, u));
            }
            return b.build().toByteArray();
        });
    }

    // ------------------------------------------------------------ roles, channels and bots, stickers, organisation, devices

    private void registerOthers(ImServer server) {
        handle(server, "roles", (u, r) -> {
            String member = "{\"name\":\"member\",\"allow_create_group\":true,\"allow_group_send\":true,\"allow_delete_friend\":true,"
                    + "\"allow_remote_destroy\":true,\"allow_close_receipt\":true,\"share_invitation_code\":true,"
                    + "\"allow_send_voice_message\":true,\"allow_app_set_storage_day\":true,\"add_friend_mode\":0,"
                    + "\"role_send_message_limit\":\"" + settings.getOrDefault("role_send_message_limit", "0") + "\"}";
            return Garderex.RoleListResponse.newBuilder().setResult(ok()).setMyRoleId("member")
                    .addRole(Garderex.RoleInfo.newBuilder().setId("member").setContent(member)).build().toByteArray();
        });
        handle(server, "serviceaccounts", (u, r) -> {
            Garderex.ServiceAccountQueryRequest q = Garderex.ServiceAccountQueryRequest.parseFrom(r);
            Map<String, Garderex.ServiceAccountInfo> known = serviceAccounts.getOrDefault(q.getKind(), Map.of());
            Set<String> followed = user(u).followed.getOrDefault(q.getKind(), Set.of());
            Garderex.ServiceAccountListResponse.Builder b = Garderex.ServiceAccountListResponse.newBuilder().setResult(ok());
            for (Garderex.ServiceAccountInfo info : known.values()) {
                boolean match = q.hasName() ? info.getName().equals(q.getName()) || info.getId().equals(q.getName()) : followed.contains(info.getName());
                if (match) b.addAccount(info.toBuilder().setFollowed(followed.contains(info.getName())));
            }
            return b.build().toByteArray();
        });
        handle(server, "follow", (u, r) -> {
            Garderex.FollowRequest q = Garderex.FollowRequest.parseFrom(r);
            if (!serviceAccounts.getOrDefault(q.getKind(), Map.of()).containsKey(q.getName())) {
                return op(fail(404, "no " + q.getKind() + " " + q.getName()));
            }
            AppData.User me = user(u);
            synchronized (me) {
                Set<String> set = me.followed.computeIfAbsent(q.getKind(), k -> new LinkedHashSet<>());
                if (q.getFollow()) set.add(q.getName());
                else set.remove(q.getName());
            }
            return op(ok());
        });
        handle(server, "articles", (u, r) -> {
            Garderex.ArticleQueryRequest q = Garderex.ArticleQueryRequest.parseFrom(r);
            List<Garderex.ArticleInfo> all = new ArrayList<>();
            if (q.hasChannel()) {
                all.addAll(articles.getOrDefault(q.getChannel(), List.of()));
            } else {
                for (String c : user(u).followed.getOrDefault("channel", Set.of())) all.addAll(articles.getOrDefault(c, List.of()));
            }
            Garderex.ArticleListResponse.Builder b = Garderex.ArticleListResponse.newBuilder().setResult(ok()).setTotal(all.size());
            int from = (int) Math.max(0, q.getStart() - 1);
            for (int i = from; i < all.size() && i < from + Math.max(1, q.getCount()); i++) b.addArticle(all.get(i));
            return b.build().toByteArray();
        });
        handle(server, "emoticons", (u, r) -> {
            AppData.User me = user(u);
            synchronized (me) {
                return Garderex.EmoticonListResponse.newBuilder().setResult(ok()).addAllEmoticon(me.emoticons.values()).build().toByteArray();
            }
        });
        handle(server, "emoticonadd", (u, r) -> {
            Garderex.EmoticonAddRequest q = Garderex.EmoticonAddRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                Garderex.EmoticonInfo e = Garderex.EmoticonInfo.newBuilder().setId("e" + ids.incrementAndGet()).setUrl(q.getUrl())
                        .setName(q.getName()).setAddTime(System.currentTimeMillis()).build();
                me.emoticons.put(e.getId(), e);
                me.emoticonVersion++;
                return Garderex.EmoticonListResponse.newBuilder().setResult(ok()).addEmoticon(e).build().toByteArray();
            }
        });
        handle(server, "emoticondelete", (u, r) -> {
            AppData.User me = user(u);
            synchronized (me) {
                for (String id : Garderex.EmoticonDeleteRequest.parseFrom(r).getIdList()) me.emoticons.remove(id);
                me.emoticonVersion++;
            }
            return op(ok());
        });
        handle(server, "organizations", (u, r) -> {
            synchronized (this) {
                return Garderex.OrganizationListResponse.newBuilder().setResult(ok()).addAllOrganization(organisation).build().toByteArray();
            }
        });
        server.registerIqHandler(NAMESPACE_PREFIX + "onlinesessions", request -> {
            Garderex.OnlineSessionListResponse.Builder b = Garderex.OnlineSessionListResponse.newBuilder().setResult(ok());
            String me = name(request.fromBare);
            String mine = request.fromFull.substring(request.fromFull.indexOf('/') + 1);
            for (Session t : server.sessionsOf(me)) {
                String res = t.resource;
                if (res.equals(mine)) continue;
                AppData.User x = user(me);
                synchronized (x) {
                    b.addSession(Garderex.OnlineSessionItem.newBuilder().setSessionId(res).setResource(res)
                            .setLoginTime(x.logins.computeIfAbsent(res, k -> System.currentTimeMillis()))
                            .setIp(t.ip()).setAppVersion(t.version));
                }
            }
            return Base64.getEncoder().encodeToString(b.build().toByteArray());
        });
        handle(server, "onlinesessionkick", (u, r) -> {
            String res = Garderex.OnlineSessionKickRequest.parseFrom(r).getSessionId();
            return op(server.kick(name(u), res) ? ok() : fail(404, "no session " + res));
        });
        server.registerIqHandler(NAMESPACE_PREFIX + "devices", request -> {
            String me = name(request.fromBare);
            AppData.User x = user(me);
            Garderex.DeviceAuthListResponse.Builder b = Garderex.DeviceAuthListResponse.newBuilder().setResult(ok());
            synchronized (x) {
                List<Session> sessions = server.sessionsOf(me);
                if (x.masterResource == null && !sessions.isEmpty()) x.masterResource = sessions.get(0).resource;
                for (Session t : sessions) {
                    String res = t.resource;
                    x.logins.putIfAbsent(res, System.currentTimeMillis());
                    b.addAuthDeviceList(Garderex.AuthDeviceInfo.newBuilder().setDeviceid(res).setDevicename(res).setIsOnline(true)
                            .setIp(t.ip()).setAppversion(t.version)
                            .setCurrentlogintime(x.logins.get(res)).setAuthDeviceType(res.equals(x.masterResource)
                                    ? Garderex.AuthDeviceType.MainTrustDevice : Garderex.AuthDeviceType.TrustDevice));
                }
            }
            return Base64.getEncoder().encodeToString(b.build().toByteArray());
        });
        handle(server, "devicecancel", (u, r) -> {
            String res = Garderex.DeviceRequest.parseFrom(r).getDeviceId();
            AppData.User x = user(u);
            synchronized (x) {
                if (res.equals(x.masterResource)) x.masterResource = null;
            }
            server.kick(name(u), res);
            return Garderex.CancelAuthDeviceResponse.newBuilder().setResult(ok()).build().toByteArray();
        });
        handle(server, "deviceoffline", (u, r) -> {
            String res = Garderex.DeviceRequest.parseFrom(r).getDeviceId();
            return Garderex.OfflienTrustDeviceResponse.newBuilder().setResult(server.kick(name(u), res) ? ok() : fail(404, "no device " + res))
                    .build().toByteArray();
        });
    }

    /**
     * The answer to an update check (an AppUpdateRequest, which the app posts to /app/appupdate on
     * the HTTP port, before a login too): the app_version setting when the app's version differs,
     * to download from app_url, else from a package this server keeps on its HTTP port.
     */
    byte[] appUpdate(byte[] r) throws java.io.IOException {
        Garderex.AppUpdateRequest q = Garderex.AppUpdateRequest.parseFrom(r);
        String latest = settings.get("app_version");
        boolean newer = latest != null && !latest.equals(q.getVersion());
        Garderex.AppUpdateResponse.Builder b = Garderex.AppUpdateResponse.newBuilder().setResult(ok()).setUpgrade(newer ? 1 : 0);
        if (newer) b.setTargetVersion(latest).setUrl(settings.containsKey("app_url") ? settings.get("app_url")
                : server.files().store("app-" + latest + ".apk", ("app package " + latest).getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        return b.build().toByteArray();
    }

    // ------------------------------------------------------------ account requests

    private static byte[] account(Garderex.OpBaseResult result, String reqid, String token) {
        Garderex.AccountResponse.Builder b = Garderex.AccountResponse.newBuilder().setResult(result);
        if (reqid != null) b.setReqid(reqid);
        if (token != null) b.setOpToken(token);
        return b.build().toByteArray();
    }

    private void registerAccount(ImServer server) {
        handle(server, "passwordcheck", (u, r) -> {
            Garderex.AccountRequest q = Garderex.AccountRequest.parseFrom(r);
            if (!server.checkPassword(name(u), q.getPassword())) return account(fail(1, "wrong password"), null, null);
            String t = token();
            AppData.User me = user(u);
            synchronized (me) {
                me.tokens.add(t);
            }
            return account(ok(), null, t);
        });
        // The code to cancel the account goes to the account's phone by SMS.
        handle(server, "cancelcode", (u, r) -> {
            String phone = phones.get(name(u));
            if (phone == null) return account(fail(1, "The account has no phone number."), null, null);
            String reqid = token();
            cancelCodes.put(reqid, new String[]{name(u), sms.send(phone)});
            return account(ok(), reqid, null);
        });
        handle(server, "phonechangereq", (u, r) -> {
            Garderex.AccountRequest q = Garderex.AccountRequest.parseFrom(r);
            AppData.User me = user(u);
            synchronized (me) {
                if (!me.tokens.remove(q.getToken())) return account(fail(403, "a password check must come first"), null, null);
            }
            if (q.getPhone().isEmpty()) return account(fail(1, "a phone number is needed"), null, null);
            String reqid = token();
            phoneChanges.put(reqid, new String[]{name(u), q.getPhone(), sms.send(q.getPhone())});
            return account(ok(), reqid, null);
        });
        handle(server, "phonechange", (u, r) -> {
            Garderex.AccountRequest q = Garderex.AccountRequest.parseFrom(r);
            String[] change = phoneChanges.get(q.getReqid());
            if (change == null || !change[0].equals(name(u)) || !change[2].equals(q.getCode())) {
                return account(fail(1, "The code is wrong or has expired."), null, null);
            }
            phoneChanges.remove(q.getReqid());
            setPhone(change[0], change[1]);
            return account(ok(), null, null);
        });
        // With the code sent for it, the account is cancelled: its application is kept and new logins are refused.
        handle(server, "canceluser", (u, r) -> {
            Garderex.AccountRequest q = Garderex.AccountRequest.parseFrom(r);
            String[] code = cancelCodes.get(q.getReqid());
            if (code == null || !code[0].equals(name(u)) || !code[1].equals(q.getCode())) {
                return account(fail(1, "The code is wrong or has expired."), null, null);
            }
            cancelCodes.remove(q.getReqid());
            AppData.User me = user(u);
            synchronized (me) {
                me.privateSettings.put("cancelling", "true");
                me.privateVersion++;
            }
            server.appIq().applyForCancellation(name(u), q.getReason());
            server.setCancelled(name(u), true);
            return account(ok(), null, null);
        });
        handle(server, "cancelwithdraw", (u, r) -> {
            AppData.User me = user(u);
            synchronized (me) {
                if (!"true".equals(me.privateSettings.get("cancelling"))) return account(fail(404, "no cancellation to withdraw"), null, null);
                me.privateSettings.put("cancelling", "false");
                me.privateVersion++;
            }
            server.appIq().withdrawCancellation(name(u));
            server.setCancelled(name(u), false);
            return account(ok(), null, null);
        });
    }

    /** Answers a request of the given account (its bare JID). */
    private interface Handler {
        byte[] answer(String user, byte[] request) throws Exception;
    }

    private void handle(ImServer server, String name, Handler handler) {
        server.registerIqHandler(NAMESPACE_PREFIX + name, request -> {
            byte[] answer = handler.answer(request.fromBare, Base64.getMimeDecoder().decode(request.text.trim()));
            return Base64.getEncoder().encodeToString(answer);
        });
    }

    /** Whether the name is that of one of the server's bots or channels as a chat peer ("bot_x", "channel_x"). */
    boolean isServiceAccount(String name) {
        for (String kind : new String[]{"bot", "channel"}) {
            if (name.startsWith(kind + "_") && serviceAccounts.getOrDefault(kind, Map.of()).containsKey(name.substring(kind.length() + 1))) {
                return true;
            }
        }
        return false;
    }

    /** The texts kept in the session of the two, oldest first. */
    public synchronized List<String> textsBetween(String a, String b) {
        List<String> texts = new ArrayList<>();
        AppData.Session chat = chats.get(singleId(a, b));
        if (chat != null) {
            for (AppData.Stored m : chat.messages) texts.add(AppData.body(m.stanza).text());
        }
        return texts;
    }

    /** The public field of the type (such as 2, the nickname) that the account stored, or null. */
    public String publicField(String user, int type) {
        AppData.User x = user(user);
        synchronized (x) {
            return x.publicFields.get(type);
        }
    }

    /** The SMS gateway's stand-in. */
    final SmsGateway sms = new SmsGateway();
    /** Each account's phone number. */
    private final Map<String, String> phones = new ConcurrentHashMap<>();
    /** Pending phone changes by request id: the account, the new phone and the code sent to it. */
    private final Map<String, String[]> phoneChanges = new ConcurrentHashMap<>();
    /** Codes sent to cancel an account, by request id: the account and the code. */
    private final Map<String, String[]> cancelCodes = new ConcurrentHashMap<>();

    /** The account's phone number, or null. */
    public String phoneOf(String user) {
        return phones.get(user);
    }

    /** Gives the account a phone number, as its sign-up with the phone does. */
    public void setPhone(String user, String phone) {
        phones.put(user, phone);
    }

    boolean hasPhone(String phone) {
        return phones.containsValue(phone);
    }

    /** A notice from one of the server's notifier accounts: kept in its session with the account and delivered. */
    synchronized void notice(String notifier, String to, String body) {
        String id = "nt" + ids.incrementAndGet();
        Element m = new Element("message").attr("type", "chat").attr("from", jid(notifier)).attr("to", jid(to))
                .attr("id", id).add(new Element("body").text(body));
        m = AppData.withProperty(m, "message.prop.type", "message.prop.type.notification");
        m = AppData.withProperty(m, "message.prop.id", id);
        m = AppData.withProperty(m, "message.prop.timestamp", Long.toString(System.currentTimeMillis()));
        AppData.Session chat = chats.computeIfAbsent(singleId(notifier, to), x -> new AppData.Session(x, false));
        server.deliverTo(to, keep(chat, name(notifier), AppData.props(m), "notification", m));
    }
}
