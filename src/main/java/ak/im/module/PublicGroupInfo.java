package ak.im.module;

import java.util.List;

/**
 * One page of public groups and the total count.
 */
public class PublicGroupInfo {
    public List<Group> mGroups;
    public long mTotalCount;
}
