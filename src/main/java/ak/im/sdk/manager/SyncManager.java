package ak.im.sdk.manager;

import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;

import com.asim.protobuf.Garderex;

import java.util.AbstractMap;
import java.util.Map;

/**
 * Keeps the account's data in step with the server: the server tells the version of each item
 * (public info, private info, contacts, groups, block list, roles, bots, channels, stickers),
 * and the items whose version moved are loaded again. The versions synced are kept per account.
 */
public class SyncManager {
    private static final String TAG = "SyncManager";
    private static final SyncManager INSTANCE = new SyncManager();

    public static SyncManager getSingleton() {
        return INSTANCE;
    }

    public long getSyncInfoVersionCode(String item) {
        return AppConfigManager.getInstance().getMMKV().getLong("sync_" + item, 0L);
    }

    public void updateSyncInfo(String item, long versionCode) {
        AppConfigManager.getInstance().getMMKV().putLong("sync_" + item, versionCode);
    }

    /**
     * Syncs every item whose server version differs from the one synced here (all of them on
     * the first login of the process). 0 when all synced.
     */
    public int syncAll(boolean isAppHadLogin) {
        Garderex.SyncInfoResponse r;
        try {
            r = GarderexCall.call("syncinfo", Garderex.SyncInfoRequest.getDefaultInstance(), Garderex.SyncInfoResponse::parseFrom);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
            return 1;
        }
        if (r.getResult().getReturnCode() != 0) return r.getResult().getReturnCode();
        int failed = 0;
        for (Garderex.SyncItem item : r.getItemList()) {
            long local = getSyncInfoVersionCode(item.getName());
            if (isAppHadLogin && local == item.getVersionCode()) continue;
            int rc = syncItem(item.getName(), item.getVersionCode());
            if (rc == 0) updateSyncInfo(item.getName(), item.getVersionCode());
            else {
                Log.w(TAG, "sync " + item.getName() + " failed:" + rc);
                failed++;
            }
        }
        return failed == 0 ? 0 : 1;
    }

    private int syncItem(String item, long version) {
        switch (item) {
            case "my_public_info":
                return UserManager.getInstance().refreshUserMeFromServer();
            case "my_private_info":
                return UserManager.getInstance().refreshPrivateSettings();
            case "friends":
                return UserManager.getInstance().syncContactsFromRoster();
            case "groups":
                return GroupManager.getInstance().syncGroupsListInfo(version);
            case "blacklist":
                return UserManager.getInstance().refreshBlockList();
            case "roles":
                return RoleManager.getInstance().syncRoles();
            case "bots":
                return BotManager.getSingleton().syncFollowed();
            case "channels":
                return ChannelManager.getSingleton().syncFollowed();
            case "emoticons":
                return EmoticonManager.Companion.getInstance().syncFromServer();
            default:
                Log.w(TAG, "unknown sync item " + item);
                return 0;
        }
    }

    /** The space used and the space there is in the key cloud of the session (by peer). */
    public Map.Entry<Long, Long> queryAkeyCloudCapacity(String name) {
        Garderex.CloudCapacityResponse r = GarderexCall.call("cloudcapacity",
                Garderex.CloudCapacityRequest.newBuilder().setName(name == null ? "" : name).build(), Garderex.CloudCapacityResponse::parseFrom);
        return new AbstractMap.SimpleEntry<>(r.getUsed(), r.getTotal());
    }
}
