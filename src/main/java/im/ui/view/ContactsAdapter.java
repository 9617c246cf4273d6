/*
 * Binds a list of User and GroupUser entries to contact rows, in either a plain display layout or
 * a selectable layout chosen by the low two bits of a mode value. Higher bits of the same value
 * choose what the remark line shows: read time, burn time, or organisation name. getView fills a
 * reused row holder, then works out the alphabetic section header by comparing each row's position
 * with the first position of its sort letter, as found by getPositionForSection. Selection state
 * is not kept in the adapter; it is read from and written to UserManager, and each change calls
 * notifyDataSetChanged so rows redraw. Optional setters (force, split owner/manager, long-click
 * listener, only-read, broadcast) must be called before rows are drawn to take effect on them.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ReadOnlyInfo;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.TimeUtil;
import display.DisplayNameUtil;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import java.util.HashMap;
import java.util.List;

import kotlin.Pair;

public class ContactsAdapter extends BaseAdapter {

    /**
     * Log tag used by the debug and info messages in getView.
     */
    private static final String TAG = "ContactsAdapter";

    /**
     * Cached child views for a display-mode row, stored as the row view's tag so a recycled row
     * skips the findViewById lookups.
     */
    class ContactViewHolder {
        TextView alphabeticText;
        LinearLayout alphabeticLayout;
        TextView nameText;
        TextView remarkText;
        ImageView headImage;
        ImageView bannedImage;
        ImageView identificationIcon;
        TextView identificationText;
        // 在线情况
        TextView onlineStatusText;
    }

    /**
     * Cached child views for a select-mode row; it adds the selection icon, the only-read label
     * and the other-server hint to the display-mode fields.
     */
    class ContactSelectViewHolder {
        TextView alphabeticText;
        LinearLayout alphabeticLayout;
        TextView nameText;
        TextView remarkText;
        ImageView headImage;
        ImageView selectImage;
        TextView onlyReadText;

        TextView otherServerHintText;
        // 在线情况
        TextView onlineStatusText;
    }

    /**
     * Rows to show; each entry is expected to be a User or a GroupUser, and other types fall back
     * to the '#' or 27 section values.
     */
    private List dataList;
    private LayoutInflater inflater;
    private View.OnClickListener onClickListener=null;


    /**
     * Bit field: bits 0-1 pick the layout mode (1 display, 2 select), 0x100 read time, 0x200 burn
     * time, 0x400 simple group name.
     */
    private int displayMode;

    /**
     * User names whose rows get the banned or forbidden marker and are skipped by selectAll.
     */
    private List forbiddenNames;
    private final View.OnLongClickListener longClickListener;

    /**
     * When true, group owners and managers get their own headers at the top and are left out of
     * the letter sections.
     */
    private boolean splitGroupOwnerAndManager=false;
    private boolean needShowOnlyRead = false;
    /**
     * Null turns off the online-status line entirely; otherwise its value is passed on to
     * UserManager.getUserLastSeenStatus.
     */
    private Boolean force = null;

    private Group group;

    public ContactsAdapter(Context context, List<Object> dataList, int mode, View.OnLongClickListener longClickListener,
                           List<String> forbiddenNames, Group group) {

        this.dataList = dataList;
        this.longClickListener = longClickListener;
        inflater = LayoutInflater.from(context);
        this.displayMode = mode;
        this.forbiddenNames = forbiddenNames;
        this.group = group;
    }

    /**
     * Masks off everything but the two lowest bits; for example mode 0x102 yields 2, which picks
     * select mode with the read-time bit left for getView to test.
     */
    private int getMode() {
        return displayMode & 0b11;
    }

    @Override
    public int getCount() {
        return dataList.size();
    }

    @Override
    public Object getItem(int position) {
        return dataList.get(position);
    }

    /**
     * Linear scan for the first row whose uppercased first sort letter equals sectionIndex,
     * compared as a char code. A null sort letter counts as '#'. In split mode, owner and manager
     * rows are skipped so they can never start a letter section. Example: for rows with letters A,
     * A, B and sectionIndex 'B', the result is 2. The result is -1 when no row matches.
     */
    public int getPositionForSection(int sectionIndex) {
        for (int i = 0; i < getCount(); i++) {
            Object item = dataList.get(i);
            String sortLetters = null;
            if (item instanceof User) {
                sortLetters = ((User) item).getSortLetters();
            } else if (item instanceof GroupUser) {
                GroupUser groupUser = (GroupUser) item;
                if(splitGroupOwnerAndManager){
                    if("group_owner".equals(groupUser.getGroupRole()) ||
                            "group_manager".equals(groupUser.getGroupRole())){
                        continue;
                    }
                }
                sortLetters = groupUser.getSortLetters();
            }
            // Fallback section character for rows with no sort letters, and for items that are
            // neither User nor GroupUser.
            int sort_char = '#';
            if (sortLetters != null) {
                sort_char = sortLetters.toUpperCase().charAt(0);
            }
            if (sort_char == sectionIndex) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Scratch references overwritten on every getView call; they stay valid only while that call
     * binds its row.
     */
    private GroupUser mTempGroupUser;
    private User mTempUser;
    /**
     * Maps a user name to a timestamp in milliseconds; set through initTimeMap and read by
     * getReadTimeText.
     */
    private HashMap timeMap;
    /**
     * Returns null when no map is set or the user has no entry. Otherwise it formats both the
     * stored time and the current time with the day-comparison pattern. If the two strings match,
     * the time is from today and gets the short today format; if not, it gets the earlier-day
     * format.
     */
    private String getReadTimeText(Context context,String userID){
        if(timeMap == null){
            return null;
        }
        Long aLong = (Long) timeMap.get(userID);
        if(aLong==null){
            return null;
        }
        long curTime = TimeUtil.getRightTime();
        String simpleDateFormat = TimeUtil.getFormatedTime(aLong, ResourceUtils.getString(context, R.string.sesstion_date_format_for_calc));
        String simpleDateFormatOfTime = TimeUtil.getFormatedTime(curTime, ResourceUtils.getString(context, R.string.sesstion_date_format_for_calc));
        if(simpleDateFormat.equals(simpleDateFormatOfTime)){
            return TimeUtil.getFormatedTime(aLong, ResourceUtils.getString(context, R.string.read_burn_time_today_format));
        }else{
            return TimeUtil.getFormatedTime(aLong, ResourceUtils.getString(context, R.string.read_burn_time_last_day_format));
        }
    }
    public void initTimeMap(HashMap<String, Long> timeMap){
        this.timeMap = timeMap;
    }

    /**
     * Row view and holder for display mode are kept in fields, not locals, so they hold the last
     * row that was bound.
     */
    View currentView = null;
    ContactViewHolder holder = null;

    /**
     * Returns the raw first char of the sort letters, not uppercased, so it expects non-empty sort
     * letters. In split mode the owner returns -2 and managers return -1, which keeps them apart
     * from every letter code. Other item types return 27.
     */
    private int getSortSection(int position){
        Object item = dataList.get(position);
        if (item instanceof User) {
            return ((User) item).getSortLetters().charAt(0);
        }else if (item instanceof GroupUser) {
            if(splitGroupOwnerAndManager){
                GroupUser groupUser = (GroupUser) item;
                if("group_owner".equals(groupUser.getGroupRole())){
                    return -2;
                }else if("group_manager".equals(groupUser.getGroupRole())){
                    return  -1;
                }
            }
            return ((GroupUser) item).getSortLetters().charAt(0);
        }
        return 27;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Selection lives in UserManager, so the checked state stays the same for the same object
     * across adapters and list refreshes.
     */
    private boolean isSelected(Object user) {
        return UserManager.getInstance().isUserSelected(user);
    }

    private boolean broadCast = false;

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Object item = getItem(position);
        int mode = getMode();

        // Display mode: shows name, org or read/burn remark, identification badge, avatar, section
        // header and optional online status.
        if (mode == 1) {
            if (convertView == null) {
                currentView = inflater.inflate(R.layout.contact_item, null);
                holder = new ContactViewHolder();
                holder.bannedImage = (ImageView) currentView.findViewById(R.id.img_chat_banned);
                holder.nameText = currentView.findViewById(R.id.contact_name_txt);
                holder.alphabeticText = currentView.findViewById(R.id.alphabetic_txt);
                holder.alphabeticLayout = currentView.findViewById(R.id.ll_alphabetic);
                holder.remarkText = currentView.findViewById(R.id.contact_remark_txt);
                holder.headImage = currentView.findViewById(R.id.contact_head_img);
                holder.identificationText = currentView.findViewById(R.id.identification_txt);
                holder.identificationIcon = currentView.findViewById(R.id.identification_icon);
                holder.onlineStatusText = currentView.findViewById(R.id.txt_user_online_status);

                currentView.setTag(holder);

            } else {
                currentView = convertView;
                holder = (ContactViewHolder) convertView.getTag();
            }
            // groupMemberLongClickListener is applied after this one, so when both are set the
            // group-member listener replaces it.
            if (longClickListener != null) {
                currentView.setOnLongClickListener(longClickListener);
            }
            if (groupMemberLongClickListener != null) {
                currentView.setOnLongClickListener(groupMemberLongClickListener);
            }
            boolean isUser = item instanceof User;
            if (isUser) {
                mTempUser = (User) item;
                // Assistant accounts get only the nickname and no org remark; other users also get
                // the simple org name as the remark.
                if (GardeRexUtils.isAKeyAssistant(mTempUser.getJID())) {
                    holder.nameText.setText(mTempUser.getNickName());
                } else {
                    holder.nameText.setText(mTempUser.getNickName());
                    holder.remarkText.setText(OrgDepartmentManger.getUserSimpleOrgName(mTempUser));
                }
                holder.bannedImage.setVisibility(isForbidden(mTempUser) ? View.VISIBLE : View.GONE);
                holder.nameText.setTag(mTempUser);
            } else if (item instanceof GroupUser) {
                mTempGroupUser = (GroupUser) item;
                mTempUser = mTempGroupUser.getUser();
                holder.nameText.setText(DisplayNameUtil.getUserDisplayNameWithGroupProhibit(mTempGroupUser,group));
                holder.remarkText.setText(OrgDepartmentManger.getGroupUserSimpleOrgName(mTempGroupUser));
                // The GroupUser is stored under a key tag, leaving the plain tag free; in the User
                // branch the plain tag holds the User.
                holder.nameText.setTag(-835572091,mTempGroupUser);
                // Group members are checked against forbiddenNames by their own name directly, so
                // this list must be non-null whenever GroupUser rows appear.
                if (forbiddenNames.contains(mTempGroupUser.getName())) {
                    holder.bannedImage.setVisibility(View.VISIBLE);
                } else {
                    holder.bannedImage.setVisibility(View.GONE);
                }
            }

            // The identification badge appears only when the user has a role id, the role
            // resolves, and identification is turned on for that role; a missing head-shot name
            // shows as empty text.
            if (!TextUtils.isEmpty(mTempUser.getUser_role_id())) {
                Role role = RoleManager.getInstance().getRoleByIdFromDam(mTempUser.getUser_role_id());
                if (role != null) {
                    if (RoleManager.getInstance().isOpenIdentification(role)) {
                        GlideImageManager.getInstance().displayUserIdentification(role, holder.identificationIcon);
                        String name=TextUtils.isEmpty(role.getHead_shot_name()) ? "" : role.getHead_shot_name();
                        holder.identificationText.setText(name);
                        holder.identificationText.setVisibility(View.VISIBLE);
                        holder.identificationIcon.setVisibility(View.VISIBLE);
                    } else {
                        holder.identificationText.setVisibility(View.INVISIBLE);
                        holder.identificationIcon.setVisibility(View.INVISIBLE);
                    }
                }
            } else {
                holder.identificationText.setVisibility(View.INVISIBLE);
                holder.identificationIcon.setVisibility(View.INVISIBLE);
            }

            //头像加载
            GlideImageManager.getInstance().displayUserAvatar(mTempUser, holder.headImage);

            String remarkTxt = "";
            // Each flag is tested by masking one bit. 0x300 covers both the read and burn bits, so
            // isShowOrgGroupName is true only when both are set.
            int readTimeFlag  = displayMode & 0x100;
            boolean isShowReadTime  = (readTimeFlag == 0x100);
            int burnTimeFlag  = displayMode & 0x200;
            boolean isShowBurnTime  = (burnTimeFlag == 0x200);

            int orgGroupFlag  = displayMode & 0x300;
            boolean isShowOrgGroupName  = (orgGroupFlag == 0x300);


            int simpleGroupFlag  = displayMode & 0x400;
            boolean isShowSimpleGroup  = simpleGroupFlag == 0x400;

            // For read or burn time the name switches to the org-qualified display name and the
            // remark becomes a formatted label. The burn label wins when both bits are set. The
            // remark is hidden when there is no recorded time.
            if(isShowReadTime || isShowBurnTime){

                String readTimeText = getReadTimeText(holder.remarkText.getContext(), mTempUser.getName());
                int strResId = R.string.read_time_x;
                if(isShowBurnTime){
                    strResId = R.string.burn_time_x;
                }
                if(readTimeText != null){
                    holder.remarkText.setVisibility(View.VISIBLE);
                }else{
                    holder.remarkText.setVisibility(View.GONE);
                }
                holder.nameText.setText(DisplayNameUtil.getUserDisplayNameWithOrg(mTempUser));
                holder.remarkText.setText(ResourceUtils.getString(holder.remarkText.getContext(), strResId, readTimeText));
            }else {
                // With no time flag, the remark shows the simple org name unless a group-name flag
                // puts the org into the name line instead; an empty org name hides the remark.
                if (isShowSimpleGroup || isShowOrgGroupName) {
                    holder.nameText.setText(DisplayNameUtil.getUserDisplayNameWithOrg(mTempUser));
                    holder.remarkText.setVisibility(View.GONE);
                } else {
                    remarkTxt = OrgDepartmentManger.getUserSimpleOrgName(mTempUser);
                    if (TextUtils.isEmpty(remarkTxt)) {
                        holder.remarkText.setVisibility(View.GONE);
                    } else {
                        holder.remarkText.setVisibility(View.VISIBLE);
                        holder.remarkText.setText(remarkTxt);
                    }
                }
            }
            // A name with a '#' followed by more text, such as "alice#srv2", splits into two parts
            // and the remark is replaced by the server-qualified id. A trailing '#' splits into
            // one part, because Java drops trailing empty strings, so it is ignored.
            if(mTempUser != null && mTempUser.getName().contains("#")){
                String[] idString = mTempUser.getName().split("#");
                if(idString.length > 1) {
                    holder.remarkText.setVisibility(View.VISIBLE);
                    holder.remarkText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(mTempUser));
                }
            }

            // Normal case: a header shows only on the first row of its letter, found by comparing
            // this position with getPositionForSection. Example: letters A, A, B give headers on
            // rows 0 and 2.
            if(!splitGroupOwnerAndManager){
                if (position == getPositionForSection(getSortSection(position))) {
                    holder.alphabeticLayout.setVisibility(View.VISIBLE);
                    if (isUser) {
                        holder.alphabeticText.setText(mTempUser.getSortLetters());
                    } else if (item instanceof GroupUser) {
                        holder.alphabeticText.setText(mTempGroupUser.getSortLetters());
                    }
                } else {
                    holder.alphabeticLayout.setVisibility(View.GONE);
                }
            }else {
                // Split case: the owner header is shown only at position 0 and the manager header
                // only at position 1. The list is therefore expected to hold one owner first, then
                // the managers, then the letter-sorted members.
                int sortSection = getSortSection(position);
                if(sortSection == -1){
                    if(position == 1){
                        holder.alphabeticLayout.setVisibility(View.VISIBLE);
                        holder.alphabeticText.setText(ChatDataUtils.getStrByResId(R.string.group_manager));
                    }else{
                        holder.alphabeticLayout.setVisibility(View.GONE);
                    }
                }
                else if(sortSection == -2){
                    if(position == 0){
                        holder.alphabeticLayout.setVisibility(View.VISIBLE);
                        holder.alphabeticText.setText(ChatDataUtils.getStrByResId(R.string.group_owner));
                    }else{
                        holder.alphabeticLayout.setVisibility(View.GONE);
                    }
                }else {
                    if (position == getPositionForSection(sortSection)) {
                        holder.alphabeticLayout.setVisibility(View.VISIBLE);
                        if (isUser) {
                            holder.alphabeticText.setText(mTempUser.getSortLetters());
                        } else if (item instanceof GroupUser) {
                            holder.alphabeticText.setText(mTempGroupUser.getSortLetters());
                        }
                    } else {
                        holder.alphabeticLayout.setVisibility(View.GONE);
                    }
                }
            }

            Log.debug(TAG,"force "+force);
            // Status is shown only when force is true and the returned status is positive; 1 is
            // drawn green and any other positive value gray. A false force hides the line even
            // when a status exists.
            if(force != null){
                Pair<Integer,String> statusAndTime = UserManager.getInstance().getUserLastSeenStatus(mTempUser,force.booleanValue());
                if(statusAndTime.getFirst() != null && statusAndTime.getFirst().intValue()>0 && force){
                    holder.onlineStatusText.setVisibility(View.VISIBLE);
                    int isOnline = statusAndTime.getFirst().intValue();
                    holder.onlineStatusText.setTextColor(ContextCompat.getColor(currentView.getContext(),isOnline==1? R.color.main_green:R.color.bonchat_txt_gray));
                    holder.onlineStatusText.setText(statusAndTime.getSecond());
                }else {
                    holder.onlineStatusText.setVisibility(View.GONE);
                }
            }

            // The same listener object is attached to every row; the row is told apart through the
            // tags set on nameText.
            if (onClickListener != null) {
                currentView.setOnClickListener(onClickListener);
            }
            return currentView;
        }else if (mode == 2) {
            ContactSelectViewHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.contact_item, null);
                holder = new ContactSelectViewHolder();

                holder.nameText = convertView.findViewById(R.id.contact_name_txt);
                holder.alphabeticText = convertView.findViewById(R.id.alphabetic_txt);
                holder.alphabeticLayout = convertView.findViewById(R.id.ll_alphabetic);
                holder.remarkText = convertView.findViewById(R.id.contact_remark_txt);
                holder.headImage = convertView.findViewById(R.id.contact_head_img);
                holder.selectImage = convertView.findViewById(R.id.is_select_img);
                holder.onlyReadText = convertView.findViewById(R.id.only_read_status);
                holder.otherServerHintText = convertView.findViewById(R.id.other_server_hint);
                holder.onlineStatusText = convertView.findViewById(R.id.txt_user_online_status);

                convertView.setTag(holder);


            } else {
                holder = (ContactSelectViewHolder) convertView.getTag();
            }
            if (groupMemberLongClickListener != null) {
                convertView.setOnLongClickListener(groupMemberLongClickListener);
            }
            boolean isUser = item instanceof User;
            if (isUser) {
                mTempUser = (User) item;
                if (GardeRexUtils.isAKeyAssistant(mTempUser.getJID())) {
                    holder.nameText.setText(mTempUser.getNickName());
                } else {
                    // Select mode uses names without the org group, unlike display mode, which may
                    // append the org.
                    holder.nameText.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(mTempUser));
                }
            } else if (item instanceof GroupUser) {
                mTempGroupUser = (GroupUser) item;
                mTempUser = mTempGroupUser.getUser();
                holder.nameText.setText(DisplayNameUtil.getGroupUserDisplayNameWithoutOrgGroup(mTempGroupUser));
            }
            // The plain tag holds the underlying User even for GroupUser rows, so click handlers
            // in this mode always read a User here.
            holder.nameText.setTag(mTempUser);

            GlideImageManager.getInstance().displayUserAvatar(mTempUser, holder.headImage);

            String remarkTxt = OrgDepartmentManger.getUserSimpleOrgName(mTempUser);
            if (TextUtils.isEmpty(remarkTxt)) {
                holder.remarkText.setVisibility(View.GONE);
            } else {
                holder.remarkText.setVisibility(View.VISIBLE);
                holder.remarkText.setText(remarkTxt);
            }

            if(mTempUser != null && mTempUser.getName().contains("#")){
                String[] idString = mTempUser.getName().split("#");
                // Users from another server get the server-qualified remark and the other-server
                // hint instead of a selection icon, so they cannot be picked. In broadcast mode
                // this is skipped and they stay selectable.
                if(idString.length > 1 && !broadCast) {
                    holder.remarkText.setVisibility(View.VISIBLE);
                    holder.remarkText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(mTempUser));
                    holder.otherServerHintText.setVisibility(View.VISIBLE);
                    holder.selectImage.setVisibility(View.GONE);
                }else {
                    holder.selectImage.setVisibility(View.VISIBLE);
                    holder.otherServerHintText.setVisibility(View.GONE);
                }
            }else{
                holder.selectImage.setVisibility(View.VISIBLE);
                holder.otherServerHintText.setVisibility(View.GONE);
            }

            // The string tags mirror the drawn icon so click handling can read the row's current
            // state without checking UserManager.
            if (isForbidden(mTempUser)) {
                holder.selectImage.setImageResource(R.drawable.ic_user_forbidden);
                holder.selectImage.setTag("forbidden");
            } else {
                if (isSelected(item)) {
                    holder.selectImage.setTag("ic_user_selected");
                    holder.selectImage.setImageResource(R.drawable.ic_user_selected);
                } else {
                    holder.selectImage.setTag("ic_user_unselect");
                    holder.selectImage.setImageResource(R.drawable.ic_user_unselect);
                }
            }

            // Same first-row-of-letter header rule as display mode; owner and manager splitting is
            // not applied here.
            if (position == getPositionForSection(getSortSection(position))) {
                holder.alphabeticLayout.setVisibility(View.VISIBLE);
                if (isUser) {
                    holder.alphabeticText.setText(mTempUser.getSortLetters());
                } else if (item instanceof GroupUser) {
                    holder.alphabeticText.setText(mTempGroupUser.getSortLetters());
                }
            } else {
                holder.alphabeticLayout.setVisibility(View.GONE);
            }
            // A forced read-only setting in the app config marks every row; otherwise each user's
            // own session read status decides. A missing session or JID leaves the label hidden.
            boolean isShowOnlyRead = false;
            if (needShowOnlyRead){
                ReadOnlyInfo readOnlyInfo = AppConfigManager.getInstance().getReadOnlyInfo();
                if (readOnlyInfo != null && readOnlyInfo.isFunc_open() && readOnlyInfo.isForceUse()){
                    isShowOnlyRead = true;
                }else {
                    if (mTempUser != null && !TextUtils.isEmpty(mTempUser.getJID())){
                        AKSessionBean akSessionBean = SessionManager.getInstance().getAKSession(mTempUser.getJID());
                        if (akSessionBean != null){
                            isShowOnlyRead = akSessionBean.isReadStatus();
                        }else {
                            Log.i(TAG,"akSession is null and jid is "+mTempUser.getJID());
                        }
                    }else {
                        Log.i(TAG,"mTempUser is null or jid is empty");
                    }
                }
            }else {
                Log.i(TAG,"dont need to show onlyRead icon");
            }
            holder.onlyReadText.setVisibility(isShowOnlyRead?View.VISIBLE:View.GONE);

            Log.debug(TAG,"force "+force);
            if(force != null){
                Pair<Integer,String> statusAndTime = UserManager.getInstance().getUserLastSeenStatus(mTempUser,force.booleanValue());
                // Unlike display mode, a positive status is shown for either force value; 1 is
                // green, other values gray.
                if(statusAndTime.getFirst() != null && statusAndTime.getFirst().intValue()>0){
                    holder.onlineStatusText.setVisibility(View.VISIBLE);
                    int isOnline = statusAndTime.getFirst().intValue();
                    holder.onlineStatusText.setTextColor(ContextCompat.getColor(convertView.getContext(),isOnline==1? R.color.main_green:R.color.bonchat_txt_gray));
                    holder.onlineStatusText.setText(statusAndTime.getSecond());
                }else {
                    holder.onlineStatusText.setVisibility(View.GONE);
                }
            }
            return convertView;
        }
        // Any mode other than 1 or 2 returns null without building a row.
        return null;
    }

    private View.OnLongClickListener groupMemberLongClickListener;


    /**
     * Matches the user's full name exactly against each forbidden name; a null list or null user
     * counts as not forbidden.
     */
    private boolean isForbidden(User user) {
        if (forbiddenNames != null && user != null) {
            for (int i = 0; i < forbiddenNames.size(); i++) {
                String name = (String) forbiddenNames.get(i);
                if (user.getName().equals(name)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the list reference rather than copying it, so later changes made by the caller to
     * that list show on the next redraw.
     */
    public void refreshList(List<Object> dataList) {
        this.dataList = dataList;
        notifyDataSetChanged();
    }

    // 仅刷新选中状态
    public void updateSelection(int position, boolean isSelectedOrDeselected) {
        updateSelection(getItem(position), isSelectedOrDeselected);
    }

    /**
     * Adds or removes the item in UserManager's shared selection, then redraws every visible row
     * so the icon tags and images follow.
     */
    public void updateSelection(Object user, boolean isSelectedOrDeselected) {
        if(isSelectedOrDeselected) {
            UserManager.getInstance().addSelectedUserIntoList(user);
        }else {
            UserManager.getInstance().removeSelectedUser(user);
        }
        notifyDataSetChanged();
    }

    // 选中全部
    public void selectAll(boolean needRefreshList) {
         // Only User entries are checked against forbiddenNames; any other item type is added to
         // the selection whatever its name.
         for (Object user: dataList ) {
             if (forbiddenNames != null && !forbiddenNames.isEmpty()) {
                 if (user instanceof User) {
                     boolean contains = forbiddenNames.contains(((User) user).getName());
                     if (contains){
                         continue;
                     }
                 }
             }
             UserManager.getInstance().addSelectedUserIntoList(user);
         }
        // The redraw is optional so a caller can batch several changes and refresh once.
        if (needRefreshList) {
            notifyDataSetChanged();
        }
    }

    public void setOnClickListener(View.OnClickListener onClickListener) {
        this.onClickListener = onClickListener;
    }

    /**
     * Has to be set before rows are drawn; it lets users from other servers stay selectable in
     * select mode.
     */
    public void setBroadCast(boolean broadCast){
        this.broadCast = broadCast;
    }

    /**
     * Removes every row's item from UserManager's selection, including items that selectAll
     * skipped and so were never added.
     */
    public void deselectAll(boolean needRefreshList) {
        for (Object user: dataList ) {
            UserManager.getInstance().removeSelectedUser(user);
        }
        if (needRefreshList) {
            notifyDataSetChanged();
        }
    }

    /**
     * Pass null to hide online status, or true or false to choose how status is looked up and, in
     * display mode, whether it is shown.
     */
    public void setForce(Boolean force){
        this.force = force;
    }

    /**
     * Changes section numbering in getSortSection and getPositionForSection, and switches display
     * mode to owner and manager headers.
     */
    public void setSplitGroupOwnerAndManager(boolean splitGroupOwnerAndManager) {
        this.splitGroupOwnerAndManager = splitGroupOwnerAndManager;
    }

    /**
     * Attached in both modes after the constructor's long-click listener, so it takes precedence
     * when both are present.
     */
    public void setGroupMemberLongClickListener(View.OnLongClickListener groupMemberLongClickListener) {
        this.groupMemberLongClickListener = groupMemberLongClickListener;
    }

    /**
     * Enables the per-row only-read label check in select mode; when off, the label is always
     * hidden.
     */
    public void setNeedShowOnlyRead(boolean needShowOnlyRead) {
        this.needShowOnlyRead = needShowOnlyRead;
    }
}
