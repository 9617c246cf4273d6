/*
 * Wraps a User as a member of a group, adding a group nickname, a role, membership and sign-out
 * flags, and cached pinyin with an A to Z index letter for list sorting. The User is either given
 * directly or looked up by name through UserManager on the first getUser call, and most getters go
 * through getUser, so they can trigger that lookup. Display names prefer the user's remark, then
 * the group nickname, then the user's own name. setmNickname recomputes pinyin and index letter;
 * parcelling carries only user, nickname and role.
 */
package ak.im.module;

import ak.im.sdk.manager.UserManager;
import ak.im.utils.PinyinUtil;
import ak.im.utils.StringUtils;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupUser implements Parcelable{
    public static final String NICKNAME = "nickname";
    public static final String USER_NAME = "username";
    protected User user;
    /**
     * Group-specific nickname; empty means none, and display names then fall back to the User.
     */
    private String mNickname = "";
    private String mSortLetter;
    /**
     * Cached pinyin of the display name, set by refreshPY or updatePinYin; getNamepy reports "#"
     * while it is empty.
     */
    private String mPinYin = null;
    private String groupRole = "";
    private String uName;

    private boolean isInGroup = true;//群成员是否在群中
    private boolean isSignOut = false;

    public GroupUser(User user) {
        this.user = user;
    }

    /**
     * The user argument is not stored: user stays null so getUser looks it up from uName later.
     */
    public GroupUser(User user,String uName) {
        this.user = null;
        this.uName = uName;
    }

    @Override
    public boolean equals(Object obj) {
        // Equality is by JID only, so members with the same user but different nicknames or roles
        // are equal; getUser must give a non-null user on both sides.
        if(obj==null) return false;
        if(getClass()!=obj.getClass()) return false;
        GroupUser groupUser = (GroupUser)obj;
        return this.getUser().getJID().equals(groupUser.getUser().getJID());
    }

    public String getAvatarUrl() {
        if (this.getUser() != null) {
            return this.getUser().getHeadImgThumb();
        }
        return null;
    }

    /**
     * 返回要显示的名称：有备注时用备注，否则按忽略备注的方式获取
     *
     * @return
     */
    @Deprecated
    public String getDisplayName() {
        if (getUser() != null) {
            String remark = this.getUser().getRemarkNickName();
            if(!StringUtils.isEmptyString(remark)){
                // untruncated returns its input unchanged, so the remark comes back in full.
                return untruncated(remark);
            }
        }
        return getDisplayNameIgnorRemark();
    }

    /**
     * 获取显示名，忽略掉管理员备注
     * @return
     */
    @Deprecated
    public String getDisplayNameIgnorRemark(){
        User user = getUser();
        if(StringUtils.isEmptyString(mNickname)){
            if (user != null) {
                return untruncated(getUser().getNickName());
            }
            return untruncated("");
        }else{
            return untruncated(mNickname);
        }
    }

    private String untruncated(String dn){
        // 不截断，原样返回
        return dn;
    }

    public String getGender() {
        if (this.getUser() != null) {
            return this.getUser().getGender();
        }
        // Without a resolvable user the gender defaults to "Male".
        return "Male";
    }

    public String getGroupRole() {
        return groupRole;
    }

    public String getJID() {
        if (getUser() == null) {
            // Prints a stack trace for diagnosis rather than throwing, then returns null.
            new Exception("user is null ,pls check it").printStackTrace();
            return null;
        }
        return getUser().getJID();
    }

    /**
     * 获取主显示名：优先备注，其次群内昵称，最后用户的显示名
     */
    @Deprecated
    public String getMainName() {
        User user = getUser();
        if(user != null){
            String remarkNickName = getUser().getRemarkNickName();
            if(!StringUtils.isEmptyString(remarkNickName)){
                return remarkNickName;
            }
        }
        if(StringUtils.isEmptyString(mNickname)){
            if (user != null) {
                // Unlike getDisplayName, the last fallback is the user's display name without
                // remark, not the raw nickname.
                return getUser().getDisplayNameWithoutRemark();
            }
            return "";
        }else{
            return mNickname;
        }
    }

    public String getName() {
        if (this.getUser() != null) {
            return this.getUser().getName();
        }
        return "";
    }

    /**
     * 获取拼音字符串
     *
     * @return 拼音字符串
     */
    public String getNamepy() {
        if(StringUtils.isEmptyString(mPinYin)){
            return "#";
        }
        return mPinYin;
    }

    /**
     * 获取首字母
     *
     * @return
     */
    public String getSortLetters() {
        if(StringUtils.isEmptyString(mSortLetter)){
            return "#";
        }
        return mSortLetter;
    }


    public User getUser() {
        if (this.user != null) {
            return this.user;
        }
        // Looks the user up by uName; a non-null result is cached, while a null result means the
        // lookup runs again on the next call.
        this.user = UserManager.getInstance().getUserInfoByNameForGroup(uName);
        return this.user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getUserNickname() {
        if (getUser() == null) {
            return "";
        }
        return getUser().getNickName();
    }

    public boolean isInGroup() {
        return isInGroup;
    }

    public boolean isSignOut() {
        return isSignOut;
    }

    public void loadNickname(String nickname){
        mNickname = nickname;
    }

    public String getmNickname() {
        return mNickname;
    }

    /**
     * 刷新首拼
     */
    public void refreshPY(){
        // Builds pinyin from the display name; when that is empty it takes the user's stored
        // pinyin, which may also be null.
        if(StringUtils.isEmptyString(getDisplayName())){
            User user = getUser();
            mPinYin = user != null ? user.getNamepy() : null;
        }else{
            mPinYin = PinyinUtil.getPingYin(getDisplayName());
        }
        if(StringUtils.isEmptyString(mPinYin)){
            mSortLetter = "#";
        }else{
            // Display name pinyin "zhangsan" gives "Z"; refreshPYOptimized then turns anything
            // outside A to Z, such as a digit, into "#".
            mSortLetter = mPinYin.substring(0,1).toUpperCase();
            refreshPYOptimized();
        }
    }

    /**
     * 优化首拼的显示，不是A~Z都显示#
     */
    public void refreshPYOptimized(){
        if(mSortLetter==null || mSortLetter.isEmpty()){
            mSortLetter = "#";
        }else{
            int sl = mSortLetter.charAt(0);
            // 65 and 90 are the char codes of 'A' and 'Z'.
            if(sl<65||sl>90){
                mSortLetter = "#";
            }
        }
    }

    public void setGroupRole(String groupRole) {
        this.groupRole = groupRole;
    }
    //群成员是否在群中
    public void setInGroup(boolean isInGroup) {
        this.isInGroup = isInGroup;
    }
    //是否已注销
    public void setSignOut(boolean isSignOut) {
        this.isSignOut = isSignOut;
    }

    public void setmNickname(String nickname) {
        // A null nickname keeps the previous one, but pinyin and letter are still recomputed.
        if(nickname!=null){
            this.mNickname = nickname.trim();
        }

        refreshPY();
    }

    @Override
    public String toString() {
        return "GroupUser: " + this.user + ",nickname:" + mNickname + ",role:" + groupRole;
    }

    /**
     * 根据给定名称更新拼音和首字母
     * @param remark
     */
    public void updatePinYin(String remark){
        // An empty remark changes nothing; a remark whose pinyin comes out empty clears the pinyin
        // but leaves the old index letter.
        if(!StringUtils.isEmptyString(remark)){
            mPinYin = PinyinUtil.getPingYin(remark);
            if(!StringUtils.isEmptyString(mPinYin)){
                mSortLetter = mPinYin.substring(0,1).toUpperCase();
                if(!mSortLetter.matches("[A-Z]")){
                    mSortLetter = "#";
                }
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<GroupUser> CREATOR = new Parcelable.Creator<GroupUser>() {
        @Override
        public GroupUser createFromParcel(Parcel source) {
            // Reads user, nickname and role in the order writeToParcel writes them; flags and
            // pinyin are not carried, so they take defaults and the index letter reads as "#"
            // until refreshed.
            User user = source.readParcelable(User.class.getClassLoader());
            GroupUser groupUser = new GroupUser(user);
            groupUser.mNickname = source.readString();
            groupUser.groupRole = source.readString();
            return groupUser;
        }

        @Override
        public GroupUser[] newArray(int size) {
            return new GroupUser[size];
        }

    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // getUser may run the UserManager lookup, so a member known only by name is written with
        // its resolved user.
        dest.writeParcelable(this.getUser(),flags);
        dest.writeString(this.mNickname);
        dest.writeString(this.groupRole);
    }

    @Override
    public GroupUser clone() {
        // Copies only user and nickname; setmNickname recomputes the pinyin, while role and flags
        // go back to defaults.
        GroupUser mem = new GroupUser(this.getUser());
        mem.setmNickname(mNickname);
        return mem;
    }

}
