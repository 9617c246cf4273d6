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

    /**
     * The ranking by consecutive or by total days; null when the server did not answer. Each
     * entry carries both counts, the other one from the ranking of the other kind.
     */
    public List<UserSignInfo> getGroupSignInfoFromServer(String simpleName, Garderex.RankingType type) {
        Garderex.MucSignInResponse r = SignInManager.call(Garderex.MucSignInRequest.newBuilder().setName(simpleName)
                .setRankingType(type).build());
        if (r == null || r.getResult().getReturnCode() != 0) return null;
        Garderex.RankingType otherType = type == Garderex.RankingType.AllSignInCountDescType
                ? Garderex.RankingType.ContinuousSignInCountDescType : Garderex.RankingType.AllSignInCountDescType;
        Garderex.MucSignInResponse other = SignInManager.call(Garderex.MucSignInRequest.newBuilder().setName(simpleName)
                .setRankingType(otherType).build());
        java.util.Map<String, Integer> otherDays = new java.util.HashMap<>();
        if (other != null && other.getResult().getReturnCode() == 0) {
            for (Garderex.MucSignInRank rank : other.getRankList()) {
                otherDays.put(rank.getUsername(), rank.getDays());
            }
        }
        List<UserSignInfo> list = new ArrayList<>();
        int position = 1;
        for (Garderex.MucSignInRank rank : r.getRankList()) {
            UserSignInfo info = new UserSignInfo();
            info.setPosition(position++);
            info.setUsername(rank.getUsername());
            info.setDays(rank.getDays());
            info.setLastTime(rank.getLastTime());
            int others = otherDays.containsKey(rank.getUsername()) ? otherDays.get(rank.getUsername()) : 0;
            boolean byAll = type == Garderex.RankingType.AllSignInCountDescType;
            info.setUserMucSignInInfo(new UserSignInfo.UserMucSignInInfo(rank.getUsername(),
                    byAll ? rank.getDays() : others, byAll ? others : rank.getDays()));
            list.add(info);
        }
        return list;
    }
}
