package ak.im.sdk.manager;

import ak.im.module.AKBot;
import ak.im.utils.GardeRexUtils;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;

import io.reactivex.Observable;

/**
 * The bots the account follows, and bots seen in searches that it does not.
 */
public class BotManager extends ServiceAccountStore<AKBot> {
    private static final BotManager INSTANCE = new BotManager();

    private BotManager() {
        super("bot", "im_bot", AKBot.class);
    }

    public static BotManager getSingleton() {
        return INSTANCE;
    }

    @Override
    AKBot from(Garderex.ServiceAccountInfo info) {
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

    @Override
    String jidOf(String name) {
        return GardeRexUtils.getBotJid(name);
    }

    public AKBot getBotByName(String name) {
        return followedByName(name);
    }

    public AKBot getTempBotByName(String name) {
        return seenByName(name);
    }

    /** The bot, followed or seen in a search. */
    public AKBot getBotAnyway(String name) {
        return anyByName(name);
    }

    public boolean isFollowBot(String name) {
        return getBotByName(name) != null;
    }

    public void putBotIntoMap(AKBot b) {
        put(b);
    }

    public void removeBotFromMap(String name) {
        remove(name);
    }

    public void deleteABotFormDB(String name) {
        deleteFromDB(name);
    }

    /** The followed bots, pinned first (latest pinned first), then by nickname. */
    public Observable<ArrayList<AKBot>> getSortedBotListByNickname() {
        return sortedByNickname();
    }

    /** Pins the bot at the time (0 unpins); emits 0 once stored. */
    public Observable<Integer> stickBotWithRx(String name, long time) {
        return stick(name, time);
    }

    public Observable<Garderex.OpBaseResult> followBot(String name) {
        return follow(name, true);
    }

    public Observable<Garderex.OpBaseResult> unfollowBot(String name) {
        return follow(name, false);
    }

    /** Queries the named bot on the server; emits what the server found (kept as seen). */
    public Observable<ArrayList<AKBot>> queryBotFromServer(String name) {
        return Observable.fromCallable(() -> {
            ArrayList<AKBot> list = query(name, null);
            for (AKBot b : list) if (!followed.containsKey(b.name)) temp.put(b.name, b);
            return list;
        });
    }
}
