package ak.im.sdk.manager;

import ak.im.module.UserSignInfo;

import com.asim.protobuf.Garderex;

import java.util.ArrayList;
import java.util.List;

/**
 * The sign-in ranking of a group's members.
 */
public class GroupSignInfoManager {
    private static final GroupSignInfoManager INSTANCE = new GroupSignInfoManager();

    public static GroupSignInfoManager getInstance() {
        return INSTANCE;
    }

    /** The ranking by consecutive or by total days; null when the server did not answer. */
    public List<UserSignInfo> getGroupSignInfoFromServer(String simpleName, Garderex.RankingType type) {
        Garderex.MucSignInResponse r = SignInManager.call(Garderex.MucSignInRequest.newBuilder().setName(simpleName)
                .setRankingType(type).build());
        if (r == null || r.getResult().getReturnCode() != 0) return null;
        List<UserSignInfo> list = new ArrayList<>();
        int position = 1;
        for (Garderex.MucSignInRank rank : r.getRankList()) {
            UserSignInfo info = new UserSignInfo();
            info.setPosition(position++);
            info.setUsername(rank.getUsername());
            info.setDays(rank.getDays());
            info.setLastTime(rank.getLastTime());
            list.add(info);
        }
        return list;
    }
}
