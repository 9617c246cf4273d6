/*
 * Keeps two in-memory maps of one kind of service account, keyed by name: followed ones, mirrored
 * as rows with follow=1 in the subclass's table, and ones only seen, held in memory. Subclasses
 * supply the kind sent to the server, the table, the class the stored JSON is parsed into, and how
 * a server record and a session JID are built. syncFollowed replaces the followed set with the
 * server's list. stick, follow and the sorted listing return Observables whose work runs when they
 * are subscribed.
 */
package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.ServiceAccount;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import android.content.ContentValues;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * The accounts of one kind (bots or channels) that the user follows, kept in the account's
 * database, and those seen in searches that it does not follow.
 */
abstract class ServiceAccountStore<T extends ServiceAccount> {
    private final String kind;
    private final String table;
    private final Class<T> type;
    /**
     * putOneIntoMap moves an account from temp into followed, and remove moves it back.
     */
    protected final Map<String, T> followed = new ConcurrentHashMap<>();
    protected final Map<String, T> temp = new ConcurrentHashMap<>();

    ServiceAccountStore(String kind, String table, Class<T> type) {
        this.kind = kind;
        this.table = table;
        this.type = type;
    }

    /** The account as the server describes it. */
    abstract T from(Garderex.ServiceAccountInfo info);

    /** The JID that the account's session is kept under. */
    abstract String jidOf(String name);

    private DataBaseHelper db() {
        return MessageManager.getInstance().db();
    }

    /** Loads the stored followed accounts. */
    public void init() {
        followed.clear();
        DataBaseHelper db = db();
        if (db == null) return;
        // Each row's data column holds the account as JSON. The query skips rows with follow=0,
        // and rows that parse to null are dropped.
        for (T a : db.queryForList((c, i) -> JSON.parseObject(c.getString(c.getColumnIndexOrThrow("data")), type),
                "SELECT * FROM " + table + " WHERE follow=1", null)) {
            if (a != null) followed.put(a.name, a);
        }
    }

    /**
     * Writes the whole account as JSON with its follow flag, so a pin's stickTime is kept in the
     * stored row as well.
     */
    private void store(T a, boolean follow) {
        DataBaseHelper db = db();
        if (db == null || a == null) return;
        ContentValues v = new ContentValues();
        v.put("name", a.name);
        v.put("follow", follow ? 1 : 0);
        v.put("data", JSON.toJSONString(a));
        db.replace(table, v);
    }

    /**
     * Name and query type are set only when given, so query(null, null) leaves both unset. A
     * nonzero return code becomes an IllegalStateException carrying the server's description.
     */
    protected ArrayList<T> query(String name, Garderex.ChannelQueryRequestType queryType) {
        Garderex.ServiceAccountQueryRequest.Builder q = Garderex.ServiceAccountQueryRequest.newBuilder().setKind(kind);
        if (name != null) q.setName(name);
        if (queryType != null) q.setQueryType(queryType);
        Garderex.ServiceAccountListResponse r = GarderexCall.call("serviceaccounts", q.build(), Garderex.ServiceAccountListResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
        ArrayList<T> list = new ArrayList<>();
        for (Garderex.ServiceAccountInfo info : r.getAccountList()) list.add(from(info));
        return list;
    }

    /** Reloads the followed accounts from the server, keeping their pins. 0 on success. */
    public int syncFollowed() {
        // Rows with follow=1 are deleted before the maps are rebuilt. The old map is copied first,
        // so an account still on the list keeps its stickTime: a bot pinned at 1700 still has 1700
        // after the refresh. Any exception, including a server error thrown by query, returns 1.
        try {
            ArrayList<T> list = query(null, null);
            DataBaseHelper db = db();
            if (db != null) db.deleteByCondition(table, "follow=?", new String[]{"1"});
            Map<String, T> old = new ConcurrentHashMap<>(followed);
            followed.clear();
            for (T a : list) {
                T was = old.get(a.name);
                if (was != null) a.stickTime = was.stickTime;
                putOneIntoMap(a);
            }
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    protected void putOneIntoMap(T a) {
        followed.put(a.name, a);
        temp.remove(a.name);
        store(a, true);
    }

    protected T followedByName(String name) {
        return name == null ? null : followed.get(name);
    }

    protected T seenByName(String name) {
        return name == null ? null : temp.get(name);
    }

    /** The account, followed or seen in a search. */
    protected T anyByName(String name) {
        T a = followedByName(name);
        return a != null ? a : seenByName(name);
    }

    protected void put(T a) {
        if (a != null) putOneIntoMap(a);
    }

    /** Unfollowed: the account stays known as seen. */
    protected void remove(String name) {
        // Only the maps change here; the stored row stays until deleteFromDB.
        T a = followed.remove(name);
        if (a != null) temp.put(name, a);
    }

    protected void deleteFromDB(String name) {
        DataBaseHelper db = db();
        if (db != null) db.deleteByField(table, "name", name);
    }

    /** The followed accounts, pinned first (latest pinned first), then by nickname. */
    protected Observable<ArrayList<T>> sortedByNickname() {
        return Observable.fromCallable(() -> {
            ArrayList<T> list = new ArrayList<>(followed.values());
            Collections.sort(list, (a, b) -> {
                // A larger stickTime sorts first, so unpinned accounts (0) come after pinned ones.
                // Ties compare nick, or name when nick is null, ignoring case.
                if (a.stickTime != b.stickTime) return Long.compare(b.stickTime, a.stickTime);
                String na = a.nick == null ? a.name : a.nick;
                String nb = b.nick == null ? b.name : b.nick;
                return na.compareToIgnoreCase(nb);
            });
            return list;
        });
    }

    /** Pins the account at the time (0 unpins); emits 0 once stored. */
    protected Observable<Integer> stick(String name, long time) {
        return Observable.fromCallable(() -> {
            T a = followedByName(name);
            // Only followed accounts can be pinned; an unknown name emits 1 and stores nothing.
            if (a == null) return 1;
            a.stickTime = time;
            store(a, true);
            // Tells listeners that the session under the subclass's JID for this name changed.
            EventBusUtils.sendEvent(new app.event.SessionChangedEvent(jidOf(name)));
            return 0;
        });
    }

    protected Observable<Garderex.OpBaseResult> follow(String name, boolean follow) {
        return Observable.fromCallable(() -> {
            // Only the server is asked here; the maps and the table change only through put and
            // remove.
            Garderex.SdkOpResponse r = GarderexCall.call("follow", Garderex.FollowRequest.newBuilder().setKind(kind)
                    .setName(name).setFollow(follow).build(), Garderex.SdkOpResponse::parseFrom);
            return r.getResult();
        });
    }
}
