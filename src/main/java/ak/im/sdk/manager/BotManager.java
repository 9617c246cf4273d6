package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.AKBot;
import ak.im.utils.EventBusUtils;
import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import android.content.ContentValues;
import android.database.Cursor;

import com.alibaba.fastjson.JSON;
import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import io.reactivex.Observable;

/**
 * The bots the account follows, and bots seen in searches that it does not.
 */
public class BotManager {
    private static final String KIND = "bot";
    private static final String TABLE = "im_bot";
    private static final BotManager INSTANCE = new BotManager();
    private final Map<String, AKBot> followed = new ConcurrentHashMap<>();
    private final Map<String, AKBot> temp = new ConcurrentHashMap<>();

    public static BotManager getSingleton() {
        return INSTANCE;
    }

    private DataBaseHelper db() {
        return MessageManager.getInstance().db();
    }

    private static AKBot mapRow(Cursor c, int i) {
        return JSON.parseObject(c.getString(c.getColumnIndexOrThrow("data")), AKBot.class);
    }

    /** Loads the stored followed bots. */
    public void init() {
        followed.clear();
        DataBaseHelper db = db();
        if (db == null) return;
        for (AKBot b : db.queryForList(BotManager::mapRow, "SELECT * FROM " + TABLE + " WHERE follow=1", null)) {
            if (b != null) followed.put(b.name, b);
        }
    }

    private void store(AKBot b, boolean follow) {
        DataBaseHelper db = db();
        if (db == null || b == null) return;
        ContentValues v = new ContentValues();
        v.put("name", b.name);
        v.put("follow", follow ? 1 : 0);
        v.put("data", JSON.toJSONString(b));
        db.replace(TABLE, v);
    }

    static AKBot from(Garderex.ServiceAccountInfo info) {
        AKBot b = new AKBot();
        b.name = info.getName();
        b.nick = info.getNick();
        b.botID = info.getId();
        b.avatarKey = info.getAvatarKey();
        b.description = info.getDescription();
        b.isPublic = info.getIsPublic();
        b.isDefault = info.getIsDefault();
        b.menu = info.getMenu().isEmpty() ? null : com.alibaba.fastjson.JSON.parseArray(info.getMenu());
        b.isCustom = false;
        return b;
    }

    private ArrayList<AKBot> query(String name, Garderex.ChannelQueryRequestType type) {
        Garderex.ServiceAccountQueryRequest.Builder q = Garderex.ServiceAccountQueryRequest.newBuilder().setKind(KIND);
        if (name != null) q.setName(name);
        if (type != null) q.setQueryType(type);
        Garderex.ServiceAccountListResponse r = GarderexCall.call("serviceaccounts", q.build(), Garderex.ServiceAccountListResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
        ArrayList<AKBot> list = new ArrayList<>();
        for (Garderex.ServiceAccountInfo info : r.getAccountList()) list.add(from(info));
        return list;
    }

    /** Reloads the followed bots from the server. 0 on success. */
    public int syncFollowed() {
        try {
            ArrayList<AKBot> list = query(null, null);
            DataBaseHelper db = db();
            if (db != null) db.deleteByCondition(TABLE, "follow=?", new String[]{"1"});
            Map<String, AKBot> old = new ConcurrentHashMap<>(followed);
            followed.clear();
            for (AKBot b : list) {
                AKBot was = old.get(b.name);
                if (was != null) b.stickTime = was.stickTime;
                putOneIntoMap(b);
            }
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    private void putOneIntoMap(AKBot b) {
        followed.put(b.name, b);
        temp.remove(b.name);
        store(b, true);
    }

    public AKBot getBotByName(String name) {
        return name == null ? null : followed.get(name);
    }

    public AKBot getTempBotByName(String name) {
        return name == null ? null : temp.get(name);
    }

    /** The bot, followed or seen in a search. */
    public AKBot getBotAnyway(String name) {
        AKBot b = getBotByName(name);
        return b != null ? b : getTempBotByName(name);
    }

    public boolean isFollowBot(String name) {
        return getBotByName(name) != null;
    }

    public void putBotIntoMap(AKBot b) {
        if (b != null) putOneIntoMap(b);
    }

    public void removeBotFromMap(String name) {
        AKBot b = followed.remove(name);
        if (b != null) temp.put(name, b);
    }

    public void deleteABotFormDB(String name) {
        DataBaseHelper db = db();
        if (db != null) db.deleteByField(TABLE, "name", name);
    }

    /** The followed bots, pinned first (latest pinned first), then by nickname. */
    public Observable<ArrayList<AKBot>> getSortedBotListByNickname() {
        return Observable.fromCallable(() -> {
            ArrayList<AKBot> list = new ArrayList<>(followed.values());
            Collections.sort(list, (a, b) -> {
                if (a.stickTime != b.stickTime) return Long.compare(b.stickTime, a.stickTime);
                String na = a.nick == null ? a.name : a.nick;
                String nb = b.nick == null ? b.name : b.nick;
                return na.compareToIgnoreCase(nb);
            });
            return list;
        });
    }

    /** Pins the bot at the time (0 unpins); emits 0 once stored. */
    public Observable<Integer> stickBotWithRx(String name, long time) {
        return Observable.fromCallable(() -> {
            AKBot b = getBotByName(name);
            if (b == null) return 1;
            b.stickTime = time;
            store(b, true);
            EventBusUtils.sendEvent(new app.event.SessionChangedEvent(GardeRexUtils.getBotJid(name)));
            return 0;
        });
    }

    private Observable<Garderex.OpBaseResult> follow(String name, boolean follow) {
        return Observable.fromCallable(() -> {
            Garderex.SdkOpResponse r = GarderexCall.call("follow", Garderex.FollowRequest.newBuilder().setKind(KIND)
                    .setName(name).setFollow(follow).build(), Garderex.SdkOpResponse::parseFrom);
            return r.getResult();
        });
    }

    public Observable<Garderex.OpBaseResult> followBot(String name) {
        return follow(name, true);
    }

    public Observable<Garderex.OpBaseResult> unfollowBot(String name) {
        return follow(name, false);
    }
}
