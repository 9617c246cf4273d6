// Stand-in for the app's IM server: a small XMPP server (the RFC 6120/6121 subset that Smack
// needs) on 127.0.0.1. Accounts, rosters, presence, message routing with an offline store,
// ping, disco#info, and IQ handlers that the app's protocol registers per namespace.
package imserver;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public final class ImServer {
    static final String ROSTER_NS = "jabber:iq:roster";
    static final String PING_NS = "urn:xmpp:ping";
    static final String DISCO_INFO_NS = "http://jabber.org/protocol/disco#info";
    static final String STANZAS_NS = "urn:ietf:params:xml:ns:xmpp-stanzas";
    static final String REGISTER_NS = "jabber:iq:register";
    static final String VERSION_NS = "jabber:iq:version";

    private final String domain;
    private final Map<String, String> passwords = new HashMap<>();
    /** Accounts that their owners cancelled. */
    private final Set<String> cancelled = new HashSet<>();
    private final Map<String, Map<String, RosterItem>> rosters = new HashMap<>(); // by contact JID
    private final Map<String, List<Element>> offline = new HashMap<>();
    private final List<Session> sessions = new ArrayList<>(); // bound to a resource
    private final Set<Session> connections = ConcurrentHashMap.newKeySet();
    private final Map<String, IqHandler> iqHandlers = new ConcurrentHashMap<>();
    private final AtomicInteger ids = new AtomicInteger();
    /** The session whose request this thread answers, and the sessions to end once answered. */
    private final ThreadLocal<Session> answering = new ThreadLocal<>();
    private final Set<Session> endAfterAnswer = ConcurrentHashMap.newKeySet();
    private final GarderexService garderex = new GarderexService();
    private final AppIqService appIq = new AppIqService();
    private final MailGateway mail = new MailGateway();
    private final FileService files = new FileService(garderex, appIq);
    private final DiscoveryService discovery = new DiscoveryService(this);
    private volatile ServerSocket serverSocket;

    public ImServer() {
        this("im.local");
    }

    public ImServer(String domain) {
        this.domain = domain.toLowerCase(Locale.ROOT);
        garderex.registerOn(this);
        appIq.registerOn(this);
        registerIqHandler(REGISTER_NS, this::changePassword);
        files.signUp = new SignUpService(this);
        appIq.sms = garderex.sms;
        appIq.registeredPhones = garderex::phoneOf;
        files.resetPassword = new ResetPasswordService(this);
    }

    /** The app's own protocol, as this server answers it. */
    public GarderexService garderex() {
        return garderex;
    }

    /** The app's own IQs that only this part of the server keeps data for (complaints, ...). */
    public AppIqService appIq() {
        return appIq;
    }

    /** The file store (uploads with a granted token, downloads by key) over HTTP. */
    public FileService files() {
        return files;
    }

    /** The box this server stands for (BoxTalk). */
    public BoxService box() {
        return files.box;
    }

    /** The discovery service; it runs only once started (see DiscoveryService.start()). */
    public DiscoveryService discovery() {
        return discovery;
    }

    public String getDomain() {
        return domain;
    }

    /** Adds an account whose nickname is its name with a capital letter ("Alice" for alice). */
    public void addAccount(String user, String password) {
        addAccount(user, password, user.substring(0, 1).toUpperCase(Locale.ROOT) + user.substring(1));
    }

    /** Adds an account with its nickname, as its sign-up gives it one. */
    public void addAccount(String user, String password, String nickname) {
        String name = user.toLowerCase(Locale.ROOT);
        synchronized (this) {
            passwords.put(name, password);
            rosters.putIfAbsent(name, new LinkedHashMap<>());
            offline.putIfAbsent(name, new ArrayList<>());
        }
        garderex.setPublicField(name, 2, nickname);
    }

    /**
     * Binds 127.0.0.1 on the port (0: any free one) and accepts clients on a daemon thread; the
     * file store listens on a free port of its own (see files().getPort()).
     */
    public void start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        serverSocket = ss;
        Thread acceptor = new Thread(() -> accept(ss), "imserver-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        files.start(0);
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    public void stop() {
        if (serverSocket == null) {
            return;
        }
        try {
            serverSocket.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        for (Session s : connections) {
            s.close();
        }
        files.stop();
        discovery.stop();
    }

    /** Answers IQ get/set requests to the server whose child element is in this namespace. */
    public void registerIqHandler(String namespace, IqHandler handler) {
        iqHandlers.put(namespace, handler);
    }

    /** The stanzas stored for an offline account (messages and subscription requests), as XML. */
    public synchronized List<String> getOfflineStanzas(String user) {
        List<String> list = new ArrayList<>();
        for (Element e : offline.getOrDefault(localPart(user), List.of())) {
            list.add(e.toXml());
        }
        return list;
    }

    /** A copy of the account's roster. */
    public synchronized List<RosterItem> getRoster(String user) {
        List<RosterItem> list = new ArrayList<>();
        for (RosterItem item : roster(localPart(user)).values()) {
            list.add(item.copy());
        }
        return list;
    }

    /** Full JIDs of the bound sessions, with " available" after those that sent presence. */
    public synchronized List<String> getSessions() {
        List<String> list = new ArrayList<>();
        for (Session s : sessions) {
            list.add(s.fullJid() + (s.presence != null ? " available" : ""));
        }
        return list;
    }

    public static void main(String[] args) throws Exception {
        ImServer server = new ImServer();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            server.addAccount(account[0], account[1]);
        }
        server.start(args.length > 0 ? Integer.parseInt(args[0]) : 5222);
        Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
        System.out.println(server.getPort());
        System.out.println(server.files().getPort());
        Thread.currentThread().join();
    }

    private void accept(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                Socket socket = ss.accept();
                Session s = new Session(this, socket);
                connections.add(s);
                Thread t = new Thread(s, "imserver-" + socket.getPort());
                t.setDaemon(true);
                t.start();
            } catch (IOException ex) {
                // closed by stop(), or one failed connection
            }
        }
    }

    synchronized boolean checkPassword(String user, String password) {
        String stored = passwords.get(user);
        return stored != null && stored.equals(password);
    }

    synchronized void sessionEnded(Session s) {
        connections.remove(s);
        if (s.user != null) {
            garderex.lastSeen(s.user);
        }
        if (sessions.remove(s) && s.presence != null) {
            s.presence = null;
            broadcast(s, new Element("presence").attr("type", "unavailable").attr("from", s.fullJid()));
        }
    }

    // stanzas

    void stanza(Session s, Element e) {
        if (s.resource == null && !e.localName().equals("iq")) {
            s.streamError("not-authorized"); // nothing but binding before a resource is bound
            return;
        }
        switch (e.localName()) {
            case "iq":
                iq(s, e);
                break;
            case "message":
                synchronized (this) {
                    message(s, e);
                }
                break;
            default:
                synchronized (this) {
                    presence(s, e);
                }
        }
    }

    private void iq(Session s, Element e) {
        String type = e.attr("type");
        String to = e.attr("to");
        Element child = e.firstChild();
        boolean request = "get".equals(type) || "set".equals(type);
        if (!request && !"result".equals(type) && !"error".equals(type)) {
            s.send(error(s, e, "bad-request", null));
            return;
        }
        if (s.resource == null) {
            if (child != null && child.ns.equals(Session.BIND_NS) && "set".equals(type)) {
                bind(s, e, child);
            } else if (request) {
                s.send(error(s, e, "not-authorized", null));
            }
            return;
        }
        // An IQ to another account's bare JID reaches no session here, because no resource matches
        // a null one, so a request gets service-unavailable; under RFC 6120 the server itself
        // answers such an IQ on the account's behalf.
        if (to != null && !to.equalsIgnoreCase(domain) && !bareJid(to).equals(s.bareJid())) {
            synchronized (this) {
                routeIq(s, e, to, request);
            }
            return;
        }
        if ("result".equals(type) && child != null && child.ns.equals(VERSION_NS) && child.child("version") != null) {
            s.version = child.child("version").text(); // the client's version, which the server asked at its login
        }
        if (!request) {
            return; // answers to the server, such as to roster pushes
        }
        String ns = child == null ? "" : child.ns;
        IqHandler handler = iqHandlers.get(ns);
        if (ns.equals(Session.SESSION_NS) || ns.equals(PING_NS) && "get".equals(type)) {
            s.send(result(s, e));
        } else if (ns.equals(ROSTER_NS)) {
            synchronized (this) {
                roster(s, e, child);
            }
        } else if (ns.equals(DISCO_INFO_NS) && "get".equals(type) && child.attr("node") == null) {
            s.send(result(s, e).add(discoInfo()));
        } else if (handler != null) {
            callHandler(s, e, child, handler);
        } else {
            s.send(error(s, e, "service-unavailable", null));
        }
    }

    private void bind(Session s, Element iq, Element bind) {
        Element res = bind.child("resource");
        String resource = res == null ? "" : res.text().trim();
        if (resource.isEmpty()) {
            resource = UUID.randomUUID().toString().substring(0, 8);
        }
        synchronized (this) {
            Session old = session(s.user, resource);
            if (old != null) { // the new session takes over the resource
                old.streamError("conflict");
                sessionEnded(old);
            }
            s.resource = resource;
            sessions.add(s);
        }
        s.send(result(s, iq).add(new Element("bind", Session.BIND_NS)
                .add(new Element("jid").text(s.fullJid()))));
    }

    private void routeIq(Session s, Element e, String to, boolean request) {
        Session target = isAccount(to) ? session(localPart(to), resourcePart(to)) : null;
        if (target != null) {
            target.send(e.copy().attr("from", s.fullJid()));
        } else if (request) {
            s.send(error(s, e, "service-unavailable", null));
        }
    }

    private void callHandler(Session s, Element e, Element child, IqHandler handler) {
        IqHandler.Request request = new IqHandler.Request(s.bareJid(), s.fullJid(), e.attr("type"),
                e.attr("id"), child.localName(), child.ns, child.text(), child.innerXml());
        Element answer;
        answering.set(s);
        try {
            String text = handler.handle(request);
            answer = result(s, e);
            if (text != null) {
                answer.add(new Element(child.localName(), child.ns).text(text));
            }
        } catch (IqHandler.IqError ex) {
            answer = error(s, e, ex.condition, ex.getMessage());
        } catch (Exception ex) {
            answer = error(s, e, "internal-server-error", String.valueOf(ex.getMessage()));
        } finally {
            answering.remove();
        }
        s.send(answer);
        if (endAfterAnswer.remove(s)) {
            synchronized (this) {
                s.streamError("policy-violation");
                sessionEnded(s);
            }
        }
    }

    private Element discoInfo() {
        Element query = new Element("query", DISCO_INFO_NS).add(new Element("identity")
                .attr("category", "server").attr("type", "im").attr("name", domain));
        Set<String> features = new TreeSet<>(iqHandlers.keySet());
        features.addAll(List.of(DISCO_INFO_NS, PING_NS, ROSTER_NS, Session.SESSION_NS));
        for (String f : features) {
            query.add(new Element("feature").attr("var", f));
        }
        return query;
    }

    // roster

    private void roster(Session s, Element iq, Element query) {
        Map<String, RosterItem> roster = roster(s.user);
        if ("get".equals(iq.attr("type"))) {
            // Roster versioning is not handled in this stub: a get always returns the whole
            // roster, and the result carries no ver attribute, whatever the request holds.
            Element answer = new Element("query", ROSTER_NS);
            for (RosterItem item : roster.values()) {
                answer.add(item.toElement());
            }
            s.send(result(s, iq).add(answer));
            return;
        }
        List<Element> items = query.elements();
        String jid = items.size() == 1 ? items.get(0).attr("jid") : null;
        if (jid == null || bareJid(jid).equals(s.bareJid())) {
            s.send(error(s, iq, "bad-request", null));
            return;
        }
        Element in = items.get(0);
        jid = bareJid(jid);
        if ("remove".equals(in.attr("subscription"))) {
            RosterItem item = roster.get(jid);
            if (item != null) {
                if ((item.to() || item.ask) && isAccount(jid)) {
                    unsubscribe(s.user, localPart(jid));
                }
                if (item.from() && isAccount(jid)) {
                    unsubscribed(s.user, localPart(jid));
                }
                roster.remove(jid);
                push(s.user, new Element("item").attr("jid", jid).attr("subscription", "remove"));
            }
        } else {
            RosterItem item = roster.computeIfAbsent(jid, RosterItem::new);
            item.name = in.attr("name");
            item.groups.clear();
            for (Element g : in.elements()) {
                if (g.localName().equals("group")) {
                    item.groups.add(g.text());
                }
            }
            push(s.user, item.toElement());
        }
        s.send(result(s, iq));
    }

    private Map<String, RosterItem> roster(String user) {
        return rosters.getOrDefault(user, new LinkedHashMap<>());
    }

    private void push(String user, Element item) {
        // Roster pushes go to every bound session of the account, whether or not it ever asked for
        // the roster; RFC 6121 pushes only to interested resources, those that have requested the
        // roster.
        for (Session s : sessions) {
            if (s.user.equals(user)) {
                s.send(new Element("iq").attr("type", "set").attr("id", "push" + ids.incrementAndGet())
                        .attr("to", s.fullJid()).add(new Element("query", ROSTER_NS).add(item)));
            }
        }
    }

    // presence

    private void presence(Session s, Element e) {
        String type = e.attr("type");
        String to = e.attr("to");
        if (type != null && type.matches("subscribe|subscribed|unsubscribe|unsubscribed")) {
            if (to == null || !isAccount(to)) {
                s.send(error(s, e, "service-unavailable", null));
                return;
            }
            String contact = localPart(to);
            switch (type) {
                case "subscribe": subscribe(s.user, contact, e.child("status")); break;
                case "subscribed": subscribed(s.user, contact); break;
                case "unsubscribe": unsubscribe(s.user, contact); break;
                default: unsubscribed(s.user, contact);
            }
            return;
        }
        if (to != null && !to.equalsIgnoreCase(domain)) { // directed presence
            if (isAccount(to)) {
                Element p = e.copy().attr("from", s.fullJid());
                String resource = resourcePart(to);
                for (Session t : resource == null ? available(localPart(to)) : sessionList(localPart(to), resource)) {
                    t.send(p);
                }
            }
            return;
        }
        if (type == null) {
            boolean initial = s.presence == null;
            s.presence = e.copy().attr("from", s.fullJid());
            broadcast(s, s.presence);
            if (initial) {
                s.send(new Element("iq").attr("type", "get").attr("id", "version" + ids.incrementAndGet())
                        .attr("to", s.fullJid()).add(new Element("query", VERSION_NS))); // its software version (XEP-0092)
                sendPresencesTo(s);
                for (Element stored : offline.get(s.user)) {
                    s.send(stored);
                }
                offline.get(s.user).clear();
            }
        } else if (type.equals("unavailable") && s.presence != null) {
            s.presence = null;
            broadcast(s, e.copy().attr("from", s.fullJid()));
        }
    }

    /** To the contacts that have a subscription to the session's account, and its other resources. */
    private void broadcast(Session s, Element presence) {
        for (RosterItem item : roster(s.user).values()) {
            if (item.from() && isAccount(item.jid)) {
                for (Session t : available(localPart(item.jid))) {
                    t.send(presence.copy().attr("to", t.fullJid()));
                }
            }
        }
        for (Session t : available(s.user)) {
            if (t != s) {
                t.send(presence.copy().attr("to", t.fullJid()));
            }
        }
    }

    /** A newly available session gets the presences of its contacts and other resources. */
    private void sendPresencesTo(Session s) {
        for (RosterItem item : roster(s.user).values()) {
            if (item.to() && isAccount(item.jid)) {
                for (Session c : available(localPart(item.jid))) {
                    s.send(c.presence.copy().attr("to", s.fullJid()));
                }
            }
        }
        for (Session c : available(s.user)) {
            if (c != s) {
                s.send(c.presence.copy().attr("to", s.fullJid()));
            }
        }
    }

    /** The user asks for the contact's presence; the request carries the user's note (status), if any. */
    private void subscribe(String user, String contact, Element status) {
        RosterItem item = roster(user).computeIfAbsent(jidOf(contact), RosterItem::new);
        if (item.to()) { // already subscribed: the contact's approval stands
            deliver(user, subscription("subscribed", contact, user));
            return;
        }
        item.ask = true;
        push(user, item.toElement());
        Element request = subscription("subscribe", user, contact);
        if (status != null) {
            request.add(status.copy());
        }
        deliver(contact, request);
    }

    /** The contact approves the user's request. */
    private void subscribed(String contact, String user) {
        RosterItem item = roster(user).get(jidOf(contact));
        if (item == null || !item.ask) {
            return; // nothing pending
        }
        item.ask = false;
        item.set(true, item.from());
        push(user, item.toElement());
        RosterItem back = roster(contact).computeIfAbsent(jidOf(user), RosterItem::new);
        back.set(back.to(), true);
        push(contact, back.toElement());
        deliver(user, subscription("subscribed", contact, user));
        for (Session c : available(contact)) {
            for (Session u : available(user)) {
                u.send(c.presence.copy().attr("to", u.fullJid()));
            }
        }
    }

    /** The user cancels its subscription to the contact. */
    private void unsubscribe(String user, String contact) {
        boolean had = cancelTo(user, contact);
        cancelFrom(contact, user);
        deliver(contact, subscription("unsubscribe", user, contact));
        if (had) {
            sendUnavailable(contact, user);
        }
    }

    /** The contact cancels (or refuses) the user's subscription to it. */
    private void unsubscribed(String contact, String user) {
        cancelFrom(contact, user);
        if (cancelTo(user, contact)) {
            deliver(user, subscription("unsubscribed", contact, user));
            sendUnavailable(contact, user);
        }
    }

    private boolean cancelTo(String user, String contact) {
        RosterItem item = roster(user).get(jidOf(contact));
        if (item == null || !item.to() && !item.ask) {
            return false;
        }
        item.ask = false;
        item.set(false, item.from());
        push(user, item.toElement());
        return true;
    }

    private void cancelFrom(String user, String contact) {
        RosterItem item = roster(user).get(jidOf(contact));
        if (item != null && item.from()) {
            item.set(item.to(), false);
            push(user, item.toElement());
        }
    }

    private void sendUnavailable(String from, String to) {
        for (Session c : available(from)) {
            for (Session u : available(to)) {
                u.send(new Element("presence").attr("type", "unavailable")
                        .attr("from", c.fullJid()).attr("to", u.fullJid()));
            }
        }
    }

    private Element subscription(String type, String from, String to) {
        return new Element("presence").attr("type", type).attr("from", jidOf(from)).attr("to", jidOf(to));
    }

    // messages

    private void message(Session s, Element e) {
        String to = e.attr("to") == null ? s.bareJid() : e.attr("to");
        boolean isError = "error".equals(e.attr("type"));
        if (!isError && domainPart(to).equalsIgnoreCase("conference." + domain)) {
            garderex.groupMessage(s.user, s.fullJid(), localPart(to), e);
            return;
        }
        if (!isError && isAccount(to)) {
            e = garderex.chatMessage(s.user, localPart(to), e.copy().attr("from", s.fullJid()));
        }
        if (!isError && garderex.isServiceAccount(localPart(to))) {
            garderex.chatMessage(s.user, localPart(to), e); // kept in the session with the bot or channel
            return;
        }
        if (!isAccount(to)) {
            if (!isError) {
                s.send(error(s, e, "service-unavailable", null));
            }
            return;
        }
        Element m = e.copy().attr("from", s.fullJid());
        String user = localPart(to);
        String resource = resourcePart(to);
        Session target = resource == null ? null : session(user, resource);
        if (target != null) {
            target.send(m);
        } else if (!isError) {
            deliver(user, m);
        }
    }

    /** To the account's available resources, or into its offline store. */
    private void deliver(String user, Element stanza) {
        List<Session> targets = available(user);
        if (targets.isEmpty()) {
            offline.get(user).add(stanza);
        }
        for (Session t : targets) {
            t.send(stanza);
        }
    }

    // for the app's protocol (GarderexService)

    synchronized boolean hasAccount(String user) {
        return passwords.containsKey(localPart(user));
    }

    synchronized List<String> accountNames() {
        return new ArrayList<>(passwords.keySet());
    }

    /** Marks the account cancelled (its logins are refused) or restores it. */
    synchronized void setCancelled(String user, boolean on) {
        if (on) cancelled.add(localPart(user));
        else cancelled.remove(localPart(user));
    }

    synchronized boolean isCancelled(String user) {
        return cancelled.contains(localPart(user));
    }

    synchronized void setPassword(String user, String password) {
        passwords.put(localPart(user), password);
    }

    synchronized boolean isOnline(String user) {
        return !available(localPart(user)).isEmpty();
    }

    /** The account's bound sessions. */
    synchronized List<Session> sessionsOf(String user) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.user.equals(localPart(user))) {
                list.add(s);
            }
        }
        return list;
    }

    /**
     * Ends the account's session on the resource; false when there is none. A session that asks
     * for its own end gets the answer first.
     */
    synchronized boolean kick(String user, String resource) {
        Session s = session(localPart(user), resource);
        if (s == null) {
            return false;
        }
        if (s == answering.get()) {
            endAfterAnswer.add(s);
            return true;
        }
        s.streamError("policy-violation");
        sessionEnded(s);
        return true;
    }

    /** To the account's available resources, or into its offline store. */
    synchronized void deliverTo(String user, Element stanza) {
        deliver(localPart(user), stanza);
    }

    /** To the account's available resources but the one sending. */
    synchronized void deliverToOthers(String user, String exceptFullJid, Element stanza) {
        List<Session> targets = available(localPart(user));
        targets.removeIf(t -> t.fullJid().equals(exceptFullJid));
        if (targets.isEmpty() && available(localPart(user)).isEmpty()) {
            offline.get(localPart(user)).add(stanza);
        }
        for (Session t : targets) {
            t.send(stanza);
        }
    }

    /** A version of the account's roster: it changes whenever an item or subscription does. */
    synchronized long rosterVersion(String user) {
        long v = 17;
        for (RosterItem item : roster(localPart(user)).values()) {
            v = v * 31 + item.toElement().toXml().hashCode();
        }
        return v & Long.MAX_VALUE;
    }

    // helpers

    private Session session(String user, String resource) {
        List<Session> list = sessionList(user, resource);
        return list.isEmpty() ? null : list.get(0);
    }

    private List<Session> sessionList(String user, String resource) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.user.equals(user) && s.resource.equals(resource)) {
                list.add(s);
            }
        }
        return list;
    }

    private List<Session> available(String user) {
        List<Session> list = new ArrayList<>();
        for (Session s : sessions) {
            if (s.user.equals(user) && s.presence != null) {
                list.add(s);
            }
        }
        return list;
    }

    private Element result(Session s, Element request) {
        return new Element("iq").attr("type", "result").attr("id", request.attr("id"))
                .attr("from", request.attr("to")).attr("to", s.resource == null ? null : s.fullJid());
    }

    private Element error(Session s, Element request, String condition, String text) {
        String type = condition.equals("bad-request") ? "modify"
                : condition.equals("not-authorized") ? "auth" : "cancel";
        Element error = new Element("error").attr("type", type).add(new Element(condition, STANZAS_NS));
        if (text != null) {
            error.add(new Element("text", STANZAS_NS).attr("xml:lang", "en").text(text));
        }
        return new Element(request.name).attr("type", "error").attr("id", request.attr("id"))
                .attr("from", request.attr("to")).attr("to", s.resource == null ? null : s.fullJid())
                .add(error);
    }

    private boolean isAccount(String jid) {
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/');
        return at > 0 && (slash < 0 || at < slash)
                && domainPart(jid).equalsIgnoreCase(domain) && passwords.containsKey(localPart(jid));
    }

    private String jidOf(String user) {
        return user + "@" + domain;
    }

    String bareJid(String jid) {
        int slash = jid.indexOf('/');
        return (slash < 0 ? jid : jid.substring(0, slash)).toLowerCase(Locale.ROOT);
    }

    /** The account name in a JID or user name: "bob" for bob, bob@im.local or bob@im.local/x. */
    String localPart(String jid) {
        String bare = bareJid(jid);
        int at = bare.indexOf('@');
        return at < 0 ? bare : bare.substring(0, at);
    }

    private static String domainPart(String jid) {
        int at = jid.indexOf('@');
        int slash = jid.indexOf('/');
        return jid.substring(at + 1, slash < 0 ? jid.length() : slash);
    }

    private static String resourcePart(String jid) {
        int slash = jid.indexOf('/');
        return slash < 0 ? null : jid.substring(slash + 1);
    }

    /** In-band registration as far as a logged-in account sets its own new password. */
    private String changePassword(IqHandler.Request r) throws IqHandler.IqError {
        if (!"set".equals(r.type)) throw new IqHandler.IqError("feature-not-implemented", "only a password change");
        String user = AppIqService.xmlField(r.innerXml, "username");
        String password = AppIqService.xmlField(r.innerXml, "password");
        if (r.fromBare == null || (user != null && !user.equalsIgnoreCase(localPart(r.fromBare)))) {
            throw new IqHandler.IqError("not-authorized", "an account changes only its own password");
        }
        if (password == null || password.isEmpty()) throw new IqHandler.IqError("bad-request", "no password");
        setPassword(r.fromBare, password);
        return null;
    }

    /** The mail service's stand-in: the codes mailed to each address. */
    public MailGateway mail() {
        return mail;
    }

    /** The SMS gateway's stand-in: the codes sent to each phone. */
    public SmsGateway sms() {
        return garderex.sms;
    }

    /** The account applications kept (see SignUpService), each as its fields. */
    public List<Map<String, String>> applications() {
        return files.signUp.applications();
    }

    /** Whether an account has the phone number. */
    boolean hasPhone(String phone) {
        return garderex.hasPhone(phone);
    }

    /** Adds an account that does not exist yet; false when the name is taken. */
    synchronized boolean addNewAccount(String user, String password) {
        if (passwords.containsKey(user.toLowerCase(Locale.ROOT))) return false;
        addAccount(user, password);
        return true;
    }

    /** The account with the phone number, or null. */
    synchronized String accountWithPhone(String phone) {
        for (String user : passwords.keySet()) {
            if (phone.equals(garderex.phoneOf(user))) return user;
        }
        return null;
    }
}
