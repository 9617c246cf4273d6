package ak.im.sdk.manager;

import ak.im.module.AKChannel;
import ak.im.module.IMMessage;
import ak.im.utils.GardeRexUtils;
import ak.smack.GarderexCall;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;

import io.reactivex.Observable;

/**
 * The channels the account follows (their articles come as messages), and channels seen in searches that it does not.
 */
public class ChannelManager extends ServiceAccountStore<AKChannel> {
    private static final ChannelManager INSTANCE = new ChannelManager();

    private ChannelManager() {
        super("channel", "im_channel", AKChannel.class);
    }

    public static ChannelManager getSingleton() {
        return INSTANCE;
    }

    @Override
    AKChannel from(Garderex.ServiceAccountInfo info) {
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

    @Override
    String jidOf(String name) {
        return GardeRexUtils.getChannelJid(name);
    }

    public AKChannel getChannelByName(String name) {
        return followedByName(name);
    }

    public AKChannel getTempChannelByName(String name) {
        return seenByName(name);
    }

    /** The channel, followed or seen in a search. */
    public AKChannel getChannelAnyway(String name) {
        return anyByName(name);
    }

    public boolean isFollowChannel(String name) {
        return getChannelByName(name) != null;
    }

    public void putChannelIntoMap(AKChannel c) {
        put(c);
    }

    public void removeChannelFromMap(String name) {
        remove(name);
    }

    public void deleteAChannelFormDB(String name) {
        deleteFromDB(name);
    }

    /** The followed channels, pinned first (latest pinned first), then by nickname. */
    public Observable<ArrayList<AKChannel>> getSortedChannelListByNickname() {
        return sortedByNickname();
    }

    /** Pins the channel at the time (0 unpins); emits 0 once stored. */
    public Observable<Integer> stickChannelWithRx(String name, long time) {
        return stick(name, time);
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
