package ak.im.sdk.manager;

import ak.db.DataBaseHelper;
import ak.im.module.AKChannel;
import ak.im.module.IMMessage;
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
 * The channels the account follows (their articles come as messages), and channels seen in searches that it does not.
 */
public class ChannelManager {
    private static final String KIND = "channel";
    private static final String TABLE = "im_channel";
    private static final ChannelManager INSTANCE = new ChannelManager();
    private final Map<String, AKChannel> followed = new ConcurrentHashMap<>();
    private final Map<String, AKChannel> temp = new ConcurrentHashMap<>();

    public static ChannelManager getSingleton() {
        return INSTANCE;
    }

    private DataBaseHelper db() {
        return MessageManager.getInstance().db();
    }

    private static AKChannel mapRow(Cursor c, int i) {
        return JSON.parseObject(c.getString(c.getColumnIndexOrThrow("data")), AKChannel.class);
    }

    /** Loads the stored followed channels. */
    public void init() {
        followed.clear();
        DataBaseHelper db = db();
        if (db == null) return;
        for (AKChannel b : db.queryForList(ChannelManager::mapRow, "SELECT * FROM " + TABLE + " WHERE follow=1", null)) {
            if (b != null) followed.put(b.name, b);
        }
    }

    private void store(AKChannel b, boolean follow) {
        DataBaseHelper db = db();
        if (db == null || b == null) return;
        ContentValues v = new ContentValues();
        v.put("name", b.name);
        v.put("follow", follow ? 1 : 0);
        v.put("data", JSON.toJSONString(b));
        db.replace(TABLE, v);
    }

    static AKChannel from(Garderex.ServiceAccountInfo info) {
        AKChannel b = new AKChannel();
        b.name = info.getName();
        b.nick = info.getNick();
        b.channelID = info.getId();
        b.avatarKey = info.getAvatarKey();
        b.description = info.getDescription();
        b.isPublic = info.getIsPublic();
        b.isDefault = info.getIsDefault();
        b.org = info.getOrg();
        b.orgDes = info.getOrgDes();
        return b;
    }

    private ArrayList<AKChannel> query(String name, Garderex.ChannelQueryRequestType type) {
        Garderex.ServiceAccountQueryRequest.Builder q = Garderex.ServiceAccountQueryRequest.newBuilder().setKind(KIND);
        if (name != null) q.setName(name);
        if (type != null) q.setQueryType(type);
        Garderex.ServiceAccountListResponse r = GarderexCall.call("serviceaccounts", q.build(), Garderex.ServiceAccountListResponse::parseFrom);
        if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
        ArrayList<AKChannel> list = new ArrayList<>();
        for (Garderex.ServiceAccountInfo info : r.getAccountList()) list.add(from(info));
        return list;
    }

    /** Reloads the followed channels from the server. 0 on success. */
    public int syncFollowed() {
        try {
            ArrayList<AKChannel> list = query(null, null);
            DataBaseHelper db = db();
            if (db != null) db.deleteByCondition(TABLE, "follow=?", new String[]{"1"});
            Map<String, AKChannel> old = new ConcurrentHashMap<>(followed);
            followed.clear();
            for (AKChannel b : list) {
                AKChannel was = old.get(b.name);
                if (was != null) b.stickTime = was.stickTime;
                putOneIntoMap(b);
            }
            return 0;
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
    }

    private void putOneIntoMap(AKChannel b) {
        followed.put(b.name, b);
        temp.remove(b.name);
        store(b, true);
    }

    public AKChannel getChannelByName(String name) {
        return name == null ? null : followed.get(name);
    }

    public AKChannel getTempChannelByName(String name) {
        return name == null ? null : temp.get(name);
    }

    /** The channel, followed or seen in a search. */
    public AKChannel getChannelAnyway(String name) {
        AKChannel b = getChannelByName(name);
        return b != null ? b : getTempChannelByName(name);
    }

    public boolean isFollowChannel(String name) {
        return getChannelByName(name) != null;
    }

    public void putChannelIntoMap(AKChannel b) {
        if (b != null) putOneIntoMap(b);
    }

    public void removeChannelFromMap(String name) {
        AKChannel b = followed.remove(name);
        if (b != null) temp.put(name, b);
    }

    public void deleteAChannelFormDB(String name) {
        DataBaseHelper db = db();
        if (db != null) db.deleteByField(TABLE, "name", name);
    }

    /** The followed channels, pinned first (latest pinned first), then by nickname. */
    public Observable<ArrayList<AKChannel>> getSortedChannelListByNickname() {
        return Observable.fromCallable(() -> {
            ArrayList<AKChannel> list = new ArrayList<>(followed.values());
            Collections.sort(list, (a, b) -> {
                if (a.stickTime != b.stickTime) return Long.compare(b.stickTime, a.stickTime);
                String na = a.nick == null ? a.name : a.nick;
                String nb = b.nick == null ? b.name : b.nick;
                return na.compareToIgnoreCase(nb);
            });
            return list;
        });
    }

    /** Pins the channel at the time (0 unpins); emits 0 once stored. */
    public Observable<Integer> stickChannelWithRx(String name, long time) {
        return Observable.fromCallable(() -> {
            AKChannel b = getChannelByName(name);
            if (b == null) return 1;
            b.stickTime = time;
            store(b, true);
            EventBusUtils.sendEvent(new app.event.SessionChangedEvent(GardeRexUtils.getChannelJid(name)));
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

    public Observable<Garderex.OpBaseResult> followChannel(String name) {
        return follow(name, true);
    }

    public Observable<Garderex.OpBaseResult> unfollowChannel(String name) {
        return follow(name, false);
    }

    /** Queries the named channel on the server; emits what the server found (kept as seen). */
    public Observable<ArrayList<AKChannel>> queryChannelFromServer(String name, Garderex.ChannelQueryRequestType type) {
        return Observable.fromCallable(() -> {
            ArrayList<AKChannel> list = query(name, type);
            for (AKChannel c : list) if (!followed.containsKey(c.name)) temp.put(c.name, c);
            return list;
        });
    }

    /** Stores the channel's new details (in the followed list when it is followed). */
    public void update(AKChannel c) {
        if (c == null) return;
        if (followed.containsKey(c.name)) {
            c.stickTime = followed.get(c.name).stickTime;
            putOneIntoMap(c);
        } else {
            temp.put(c.name, c);
        }
    }

    /** A page of articles: the total there is, and those of the page. */
    public static class CacheData {
        public long total;
        public ArrayList<IMMessage.ArticleMsgInfo> articles = new ArrayList<>();
    }

    private volatile CacheData cacheData;

    /** The first page of the followed channels' articles, as last loaded. */
    public CacheData getCacheData() {
        return cacheData;
    }

    /** A page of the channel's articles (all followed channels' when the name is empty), from 1. */
    public Observable<CacheData> queryArticleList(String channel, long start, int count) {
        return Observable.fromCallable(() -> {
            Garderex.ArticleQueryRequest.Builder q = Garderex.ArticleQueryRequest.newBuilder().setStart(start).setCount(count);
            if (channel != null && !channel.isEmpty()) q.setChannel(channel);
            Garderex.ArticleListResponse r = GarderexCall.call("articles", q.build(), Garderex.ArticleListResponse::parseFrom);
            if (r.getResult().getReturnCode() != 0) throw new IllegalStateException(r.getResult().getDescription());
            CacheData d = new CacheData();
            d.total = r.getTotal();
            for (Garderex.ArticleInfo a : r.getArticleList()) {
                IMMessage.ArticleMsgInfo info = new IMMessage.ArticleMsgInfo();
                info.articleTitle = a.getTitle();
                info.articleImgKey = a.getImgKey();
                d.articles.add(info);
            }
            if ((channel == null || channel.isEmpty()) && start <= 1) cacheData = d;
            return d;
        });
    }

    /** Loads the first page of the followed channels' articles into the cache, in the background. */
    public void loadArticlesFromServer() {
        queryArticleList(null, 1, 20).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(d -> { }, GardeRexUtils::logException);
    }
}
