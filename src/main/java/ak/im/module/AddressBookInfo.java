package ak.im.module;

import java.util.List;

/**
 * One page of the address book: the users and the total count.
 */
public class AddressBookInfo {
    public List<User> mUsers;
    public List<User> data;
    public long mTotalCount;

    public long getTotalCount() {
        return mTotalCount;
    }
}
