/*
 * Shows and edits the settings of one group chat. init() looks up the group named by the
 * "aim_group" extra, binds the views, and registers the activity with EventBus. refreshGroupView()
 * then copies the group's flags into the switches without firing their listeners; it runs from
 * onResume, from refreshReceiver and from several event handlers. Each switch listener checks
 * ignoreSwitchEvent and the cached role flags, then sends one property through
 * updateGroupSetting(), which puts the switch back if the server call fails. Avatar changes go
 * through request codes 3 and 4 (pick), then 5 (crop), then saveAvatar() and uploadAvatar(); the
 * push switch uses PushStatusTask, which sends its own XMPP stanza.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AKeyMenuOperation;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.ImageTokenResult;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GlobalValueProvider;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.ui.view.CapacityFormatUtils;
import im.ui.view.CircleImageView;
import im.ui.view.GroupMemberGridAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.GroupUserComparator;
import ak.im.utils.ImageUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import ak.smack.GroupAliasIq;
import ak.smack.PushStatusStanza;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import app.event.AvatarRefreshEvent;
import app.event.BurnChangedEvent;
import app.event.BurnSupportEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.CopyGroupEvent;
import app.event.CopyVisibilityEvent;
import app.event.GroupAkeyIdEvent;
import app.event.GroupAliasEvent;
import app.event.GroupInfoChangedEvent;
import app.event.GroupCountChangeEvent;
import app.event.GroupDismissEvent;
import app.event.GroupHolder;
import app.event.GroupInfoEvent;
import app.event.GroupOpResultEvent;
import app.event.GroupRefreshEvent;
import app.event.GroupStateEvent;
import app.event.GroupStatusEvent;
import app.event.LevelGroupRemindInfoEvent;
import app.event.MemberAddEvent;
import app.event.MemberChangeEvent;
import app.event.MemberCountEvent;
import app.event.MemberNicknameEvent;
import app.event.MembersVoteEvent;
import app.event.MucAudioEvent;
import app.event.NicknameProhibitEvent;
import app.event.ProgressDoneEvent;
import app.event.ProhibitInfoEvent;
import app.event.PublicGroupEvent;
import app.event.SignStatusEvent;
import app.event.StorageDayEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import listener.GroupMemberClickHandler;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.StanzaCollector;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.StanzaIdFilter;
import org.jivesoftware.smack.packet.Stanza;

import kotlin.jvm.functions.Function1;

import rx.RxObserver;

import app.task.GroupDescTask;

import flavor.BuildFlavor;

import display.DisplayNameUtil;

/**
 * Screen state lives in the fields below. mGroup is the group being shown. isOwner and
 * isOwnerOrManager are cached role flags that gate every edit handler. ignoreSwitchEvent tells the
 * switch listeners to ignore changes the code makes itself.
 */
public class GroupInfoActivity extends SwipeBackActivity {
    private TextView backTxt;
    private CircleImageView avatarImg;
    private TextView groupNickTxt;
    private TextView ownerTxt;
    private TextView descriptionTxt;
    private TextView memberCountTxt;
    private View memberDivider;
    /**
     * Each of these switches maps to one property string in updateGroupSetting, except pushBtn,
     * which goes through PushStatusTask.
     */
    private AKSwitchBtn pushBtn, screenshotPunishBtn, onlyOwnerVoiceBtn;
    private AKSwitchBtn readScreenshotPunishBtn, searchByAkeyIdBtn;
    private AKSwitchBtn publicGroupBtn, joinDirectBtn, forbiddenCheckInfoBtn, forbiddenBurnBtn, infoProhibitedBtn,
            nicknameProhibitedBtn, allowMembersVoteBtn, memberHideBtn, leaveRemindBtn, remoteDestroyBtn, blackBoardBtn,
            sendCardBtn, mucMemberBtn;
    private View setNicknameLayout, mucMemberLayout;
    /**
     * Typed as Object because buildMemberList can append the String "invite_member" after the
     * GroupUser entries. The member click listener set in init branches on whether the tapped
     * tile's tag is a GroupUser or a String.
     */
    private ArrayList<Object> memberList = new ArrayList<>();
    /**
     * Rebuilt by refreshAttentionList from the group's attention list; it backs attentionAdapter,
     * so it must be changed in place and never replaced.
     */
    private ArrayList<GroupUser> attentionMembers = new ArrayList<>();
    private GroupMemberGridAdapter memberAdapter, attentionAdapter;
    /**
     * Set in init and replaced by refreshReceiver when ACTION_GROUP_INFO_CHANGED arrives. Most
     * methods dereference it without a null check, relying on init and onResume to finish the
     * activity when it is missing.
     */
    private Group mGroup;
    /**
     * Camera output file for request code 4; its path comes from AppConfigManager.getTempPic()
     * when the result arrives.
     */
    private File tempPicFile;
    private TextView signStatusTxt;
    private TextView storageDayTxt;
    private TextView visibleDayTxt;
    private TextView akeyIdTxt;
    private TextView groupChatTxt;
    private TextView exitGroupTxt;
    private GridView memberGrid;
    private GridView attentionGrid;
    private TextView capacityTxt;
    private RxObserver<Map.Entry<Long, Long>> capacityObserver;
    /**
     * Recomputed in init, in refreshGroupView and in refreshReceiver. The switch listeners read it
     * before sending any change, so a stale value would let a member edit or block a manager.
     */
    private boolean isOwnerOrManager;
    /**
     * Recomputed in init and refreshGroupView. Only the screenshot-punish listeners, the
     * owner-transfer row and the dissolve-versus-exit choice depend on it.
     */
    private boolean isOwner;
    /**
     * Taken from the existing session for the group, or derived from the group's simple name and
     * the current user. loadCloudCapacity uses it to query cloud capacity.
     */
    private String sessionId;
    private View transferOwnerLayout, forbiddenBurnLayout;
    /**
     * While true, most switch listeners return without contacting the server. refreshReceiver and
     * the NicknameProhibitEvent and MembersVoteEvent handlers set it around their own switch
     * updates. The nickname and vote listeners also clear it themselves when they skip an event.
     */
    boolean ignoreSwitchEvent = false;
    private View signLayout;
    private View speakLayout, speakSizeLayout, speakLinesLayout, storageDayLayout, memberStatusLayout, chatVisibleLayout;
    private View forbiddenCheckInfoLayout, publicGroupLayout;
    private TextView speakTxt;
    private TextView myGroupNickTxt;
    private TextView copyGroupTxt, destroyAllMessagesTxt;
    /**
     * Stays null until the end of init; refreshReceiptStatus checks for null before using it.
     */
    private TextView receiptWarningTxt = null;
    private TextView receiptStatusTxt;

    /**
     * Positive action of the dissolve dialog. The dialog's check state, which starts unchecked in
     * showDissolveDialog, is read after dismissing it. That flag goes to destroyGroup inside a
     * GroupDescTask run with the "desgroup" argument.
     */
    private void confirmDesignGroup(AKeyDialog d, View v) {
        d.dismiss();
        final Boolean isDestroy = d.getChecked();
        new GroupDescTask(() -> GroupInfoActivity.this.destroyGroup(isDestroy), R.string.desing_group, true, getIBaseActivity()
        ).execute("desgroup");
    }

    /**
     * Negative action of the dissolve dialog; it only closes the dialog.
     */
    private static void dismissDesignDialog(AKeyDialog d, View v) {
        d.dismiss();
    }

    /**
     * Builds the short member preview shown in the grid. Order is the owner, then the sorted
     * managers (owner excluded), then the current user if they are not a manager, then attention
     * members, then other members. The count stops at max: 7 for owners and managers, whose grid
     * also gets the invite tile, and 8 for others. Example: an owner with 2 other managers, no
     * attention list and 20 members gets owner (1), managers (3), then 4 more members (7), then
     * "invite_member".
     */
    private void buildMemberList(ConcurrentMap<String, GroupUser> memberMap) {
        String mName = AppConfigManager.getInstance().getUsername();
        boolean allowManager = mGroup.isOwnerOrManager(mName);
        int listSize = 0;
        memberList.clear();
        GroupUser owner = mGroup.getMemberByName(mGroup.getOwner());
        if (owner != null) {
            memberList.add(owner);
            listSize = 1;
        }
        // The manager limit is one smaller so that the trailing invite tile still fits in 8 cells.
        int max = allowManager ? 7 : 8;
        Map<String, GroupUser> managerMap = mGroup.getmGroupManagerMap();
        if (managerMap != null && managerMap.size() > 0) {
            // 排序后的管理员
            ArrayList<GroupUser> tmp = new ArrayList<>();
            // The max check comes before adding, so managers beyond the limit are dropped before
            // the list is sorted.
            for (String name : managerMap.keySet()) {
                if (listSize >= max) {
                    break;
                }
                if (mGroup.isOwner(name)) {
                    continue;
                }
                // listSize counts only the managers kept here; the owner was counted once above.
                tmp.add(managerMap.get(name));
                listSize++;
            }
            // Sorting happens after selection, so it orders only the managers that made the cut,
            // not the full manager map.
            Collections.sort(tmp, new GroupUserComparator());
            memberList.addAll(tmp);
        }
        // 加上自己
        if (!allowManager) {
            GroupUser me = mGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
            if (me != null) {
                memberList.add(me);
                listSize++;
            }
        }
        // 特别关注的人
        JSONArray attentionList = mGroup.getmAttentionList();
        if (attentionList != null && attentionList.size() > 0) {
            for (int i = 0; i < attentionList.size() && listSize < max; i++) {
                // An attention name with no matching member gives null and is skipped, so a
                // missing member takes no slot.
                GroupUser gu = mGroup.getMemberByName(attentionList.getString(i));
                if (!memberList.contains(gu) && gu != null) {
                    memberList.add(gu);
                    listSize++;
                }
            }
        }
        // Fills the remaining slots from the member map in its iteration order, skipping anyone
        // already added.
        for (String key : memberMap.keySet()) {
            GroupUser gu = memberMap.get(key);
            // 已在列表中的不再重复添加
            if (memberList.contains(gu)) {
                continue;
            }
            if (listSize >= max) {
                break;
            }
            // Members on the attention list are added only by the attention loop above. Any it
            // could not fit because of max are left out here as well.
            if (!mGroup.isMemberInAttentionList(gu.getUser().getName())) {
                memberList.add(gu);
                listSize++;
            }
        }
        // The invite tile is a plain String so the click listener can tell it apart from member
        // tiles.
        if (allowManager) {
            //群主或项目管理可以添加人
            memberList.add("invite_member");
        }
    }

    /**
     * Copying the group is offered only to the owner. A null group returns false. A known role
     * decides through isAllow_create_group(). A missing role is logged and treated as allowed.
     */
    private boolean canCreateGroup() {
        if (mGroup == null) {
            Log.i("GroupInfoActivity","allowCreateGroup group is null");
            return false;
        }
        if (!mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
            return false;
        }
        Role goalRole = RoleManager.getInstance().getUserMeRole();
        if (goalRole != null) {
            boolean result = goalRole.isAllow_create_group();
            if (!result) {
                Log.i("GroupInfoActivity","my role is forbidden create group,"+goalRole.getId());
            }

            return result;
        } else {
            Log.e("GroupInfoActivity","my role is null");
            return true;
        }
    }

    /**
     * The entry's key and value are both passed through CapacityFormatUtils. The value is shown as
     * the total, and the key fills the second slot of total_capacity_x_used_x. Only when both are
     * negative is the "no limit" label used; if just one is negative, it is formatted like any
     * other number.
     */
    private void showCapacity(Map.Entry<Long, Long> entry) {
        Log.i("GroupInfoActivity","curr capacity:" + entry + " max cap:" + entry.getValue());
        if (entry.getKey() < 0L && entry.getValue() < 0L) {
            capacityTxt.setText(ResourceUtils.getString(context,R.string.no_limit));
            return;
        }
        String left = CapacityFormatUtils.getShowCapacity(entry.getKey());
        String total = CapacityFormatUtils.getShowCapacity(entry.getValue());
        capacityTxt.setText(ResourceUtils.getString(context,R.string.total_capacity_x_used_x, total, left));
    }

    /**
     * Maps the sign-in flag to the open or closed label; it is called from init and from the
     * SignStatusEvent handler.
     */
    private void setSignStatus(boolean on) {
        if (!on) {
            signStatusTxt.setText(ResourceUtils.getString(context, R.string.group_sign_close));
        } else {
            signStatusTxt.setText(ResourceUtils.getString(context, R.string.group_sign_open));
        }
    }

    /**
     * Hides the member count from non-managers when config turns off public counts. Note that this
     * role check passes the user's JID while other checks pass the username. Otherwise it formats
     * the member map size against the configured maximum, for example 37 and 500 into
     * all_group_member.
     */
    private void refreshMemberCount() {
        String memberCount;
        if (!AppConfigManager.getInstance().isPublicDisplayMucroomCount() &&
                !mGroup.isOwnerOrManager(UserManager.getInstance().getUserMe().getJID())) {
            memberCount = ResourceUtils.getString(context,R.string.all_group_member_no);
        } else {
            memberCount = String.format(ResourceUtils.getString(context,R.string.all_group_member), mGroup.getMemberMap().size(),
                    AppConfigManager.getInstance().getmMaxMemberCount());
        }
        memberCountTxt.setText(memberCount);
        //刷新 回执是否开启
        refreshReceiptStatus();
    }

    /**
     * Chooses where the cropped image is written. Above API 28 it is the shared path from
     * FileUtil.getImagePickCropAndroidR(); otherwise it is the per-group avatar path.
     * onActivityResult rebuilds the same path for request code 5 when the crop result does not
     * carry a "data" path.
     */
    private void cropAvatar(Uri uri) {
        File my_avatar_img_file;
        String path;
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.P){
            path = FileUtil.getImagePickCropAndroidR();
            my_avatar_img_file = new File(path);
        }
        else {
            path = ImageUtil.generateGroupAvatarAbsolutePath(mGroup.getSimpleName());
            my_avatar_img_file = new File(path);
        }
        GardeRexUtils.crop(uri, Uri.fromFile(my_avatar_img_file), getIBaseActivity());
    }

    private void refreshReceiptStatus() {
        if (receiptWarningTxt != null && receiptStatusTxt != null) {
            judgeReceiptStatus(receiptWarningTxt, receiptStatusTxt, mGroup, this);
        }
    }

    /**
     * Copies the cropped image to the group avatar path with DateUtils.getRightTime() appended, so
     * each upload gets a new file name. It deletes the source and continues with the copy. If the
     * copy throws, the original path is kept. If the decoded bitmap is null, nothing is uploaded.
     * Otherwise it fetches an "image" API token on the io scheduler and hands the file and a
     * callback to AvatarTokenObserver on the main thread.
     */
    private void saveAvatar(String avatar_absolute_path,Uri uri,boolean isFromCrop) {
        String gAvatarPath = ImageUtil.generateGroupAvatarAbsolutePath(mGroup.getSimpleName()) + DateUtils.getRightTime();
        boolean isExists = FileUtil.isFileExist(avatar_absolute_path);
        // copy file
        if (isExists || Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            try {
                if(uri != null){
                    // A non-null Uri is read through the ContentResolver; otherwise the file at
                    // avatar_absolute_path is copied directly.
                    FileUtil.copyFile(this.getContentResolver().openInputStream(uri), gAvatarPath);
                }
                else{
                    FileUtil.copyFile(new File(avatar_absolute_path), gAvatarPath);
                }
                FileUtil.deleteFile(avatar_absolute_path);
                avatar_absolute_path = gAvatarPath;
            } catch (IOException e) {
                Log.e("GroupInfoActivity","copy avatarPath failed , reason is " + e.getMessage());
                e.printStackTrace();
            }
        }
        final Bitmap head_icon = FileUtil.readBitmapFromLocalFile(avatar_absolute_path);
        Log.w("GroupInfoActivity","group avatarUrl path is :" + avatar_absolute_path+",flag:"+isFromCrop);

        if (null == head_icon) {
            Log.w("GroupInfoActivity","set group avatarUrl get null bitmap so return:" + avatar_absolute_path);
            return;
        }
        // The callback receives the path as an Object and casts it to String before calling
        // uploadAvatar with the bitmap decoded above.
        Function1 callback = path -> uploadAvatar(head_icon, (String) path);

        File outImageFle = new File(avatar_absolute_path);
        Observable<ImageTokenResult> observable = GardeRexUtils.getCheckApiToken("image");
        if(Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId()){
            observable = observable.subscribeOn(Schedulers.io());
        }
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new AvatarTokenObserver(this, outImageFle, callback, avatar_absolute_path));
    }

    /**
     * Maps the stored frequency code to a label: 0 → group_speak_no, 1 → group_speak_ten, 2 →
     * group_speak_five, 3 → no_limit. Any other code leaves the label as an empty string.
     */
    private void refreshSpeakFrequency() {
        int group_speak_frequency = mGroup.getSpeakFrenquency();
        String value = "";
        switch (group_speak_frequency) {
            case 0:
                value = ResourceUtils.getString(context,R.string.group_speak_no);
                break;
            case 2:
                value = ResourceUtils.getString(context,R.string.group_speak_five);
                break;
            case 1:
                value = ResourceUtils.getString(context,R.string.group_speak_ten);
                break;
            case 3:
                value = ResourceUtils.getString(context,R.string.no_limit);
                break;
            default:
        }

        speakTxt.setText(value);
    }

    /**
     * Refreshes the parts that depend on membership: the role flag, the preview grid, the
     * attention grid, the avatar and the member count. It is called by refreshGroupView and by
     * member or group events that do not need the switches reset.
     */
    private void refreshGroupInfo() {
        isOwnerOrManager = mGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
        //设置群成员列表
        buildMemberList(mGroup.getMemberMap());
        // buildMemberList mutates the same list the adapter holds, and refreshList hands that list
        // back to the adapter.
        memberAdapter.refreshList(memberList);
        refreshAttentionList();
        GlideImageManager.getInstance().displayGroupAvatar(mGroup, avatarImg);
        refreshMemberCount();
    }

    /**
     * If the group has no attention list (null), the previous attention members and grid are left
     * as they are; an empty list clears them.
     */
    private void refreshAttentionList() {
        JSONArray atL = mGroup.getmAttentionList();
        if (atL != null) {
            attentionMembers.clear();
            for (int i = 0; i < atL.size(); i++) {
                String str = atL.getString(i);
                GroupUser groupUser = mGroup.getMemberByName(str);
                if (groupUser != null) {
                    attentionMembers.add(groupUser);
                }
            }
            attentionAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Runs as the token callback from saveAvatar. It stores the bitmap on the group, saves the
     * group to memory and database, and redraws the screen. It then shows a progress dialog and
     * broadcasts ACTION_UPDATE_GROUP_AVATAR with the group name and file path. The path is
     * returned to satisfy the Function1 signature. The AvatarRefreshEvent handler is one place
     * that dismisses the dialog.
     */
    private String uploadAvatar(Bitmap head_icon, String avatar_absolute_path) {
        mGroup.setHeadImg(head_icon);
        GroupManager.getInstance().addGroupIntoRamAndDB(mGroup);
        refreshGroupView();
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context,R.string.uploading_avatar_pls_wait));
        Log.i("GroupInfoActivity","crop new group avatarUrl for " + mGroup.getName() + " , save on " + avatar_absolute_path);
        Intent intent = new Intent();
        intent.setAction(BroadcastActions.ACTION_UPDATE_GROUP_AVATAR);
        intent.putExtra("immessage.group.key.group.name", mGroup.getName());
        intent.putExtra("immessage.group.key.group.info", avatar_absolute_path);
        sendBroadcast(intent);
        return avatar_absolute_path;
    }

    /**
     * When GroupManager reports the member-hide property in effect for this group, the count,
     * divider and both member grids are hidden together, and shown together otherwise.
     */
    private void updateMemberVisibility() {
        if (GroupManager.getInstance().isLimitedByMemberHideProperty(mGroup.getSimpleName())) {
            memberCountTxt.setVisibility(View.GONE);
            memberDivider.setVisibility(View.GONE);
            memberGrid.setVisibility(View.GONE);
            attentionGrid.setVisibility(View.GONE);
        } else {
            memberCountTxt.setVisibility(View.VISIBLE);
            memberDivider.setVisibility(View.VISIBLE);
            memberGrid.setVisibility(View.VISIBLE);
            attentionGrid.setVisibility(View.VISIBLE);
        }
    }
    private void onBackClicked(View v) {
        finish();
    }
    /**
     * Keeps only the right-hand compound drawable of the group name view, clearing the left, top
     * and bottom ones. The retrieved drawable keeps its bounds, which setCompoundDrawables needs
     * in order to draw it.
     */
    private void updateNameDrawables() {
        Drawable[] ds;
        Drawable d1;
        ds = groupNickTxt.getCompoundDrawables();
        d1 = ds[2];
        groupNickTxt.setCompoundDrawables(null, null, d1, null);
    }
    /**
     * Queries last-seen data for the group on the io scheduler, bound to the activity's lifecycle
     * through autoDispose. LastSeenQueryObserver receives the result on the main thread.
     */
    private void onMemberCountClicked(View v) {
        if (mGroup == null) {
            return;
        }
        // 只有使用大群时才有以下提示
        if (mGroup.getMemberMap() != null && mGroup.getMemberMap().keySet().size() > 200) {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context,R.string.waiting));
        }
        GroupManager.getInstance().queryGroupLastSeen(mGroup.getSimpleName()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new LastSeenQueryObserver(this));
    }
    /**
     * Picks the secure or non-secure title colours by comparing AKeyManager's mode string with
     * "running_switch_on". It runs on resume and after each refresh broadcast.
     */
    private void updateTitleBar() {
        View title_bar = findViewById(R.id.main_head);
        if ("running_switch_on".equals(AKeyManager.getInstance().getSecMode())) {
            title_bar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backTxt.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            title_bar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backTxt.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Owner-only. The value sent is read from the switch, not the callback argument. The change is
     * also logged as APP_ACTION_9 with the new value as text.
     */
    private void onScreenshotPunishChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwner) {
            return;
        }
        boolean is_on = screenshotPunishBtn.isChecked();
        updateGroupSetting("screenshot_punish", is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_9, is_on + "", 0L);
    }

    /**
     * Opens the alias editor with mod_type 25 and request code 25, pre-filled with the user's
     * current group nickname. That lookup assumes the current user is a member. In offline-server
     * mode it shows the server-off dialog instead.
     */
    private void openGroupAliasEditor() {
        if (mGroup != null) {
            if (AppConfigManager.getInstance().isOffServerModel()) {
                GardeRexUtils.showServerOffDialog(this);
                return;
            }
            Intent intent = new Intent();
            intent.setClass(context, UserInfoModActivity.class);
            if (mGroup != null) {
                intent.putExtra("from_name", mGroup.getSimpleName());
            }
            intent.putExtra("mod_type", 25);
            intent.putExtra("group_alias",
                    mGroup.getMemberByName(AppConfigManager.getInstance().getUsername()).getmNickname());
            startActivityForResult(intent, 25);
        }
    }

    /**
     * 刷新我的群组昵称
     */
    private void refreshMyNickname() {
        // A missing GroupUser means the group data is not loaded yet, so it logs and returns. A
        // null nickname leaves the previous text in place.
        if (mGroup != null) {
            GroupUser g = mGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
            if (g == null) {
                Log.w("GroupInfoActivity","g is null ,may be group is not init finish,ignore");
                return;
            }
            String nicknameInGroup = g.getmNickname();
            if(nicknameInGroup != null){
                myGroupNickTxt.setText(nicknameInGroup);
            }
        }
    }

    /**
     * Owner-only. While the general screenshot punishment is on, the read variant is disabled and
     * no change is sent, because that mode already covers it.
     */
    private void onReadScreenshotPunishChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwner) {
            return;
        }
        if (screenshotPunishBtn.isChecked()) {
            readScreenshotPunishBtn.setEnabled(false);
            return;
        }
        boolean is_on = readScreenshotPunishBtn.isChecked();
        updateGroupSetting("read_screenshot_punish", is_on + "");
    }

    /**
     * Owner or manager only. It sends "only_owner_voice" with the switch's current state and logs
     * APP_ACTION_11.
     */
    private void onOnlyOwnerVoiceChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "only_owner_voice";
        boolean is_on = onlyOwnerVoiceBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_11, isChecked + "", 0L);
    }

    /**
     * Sends "black_board". Note that the switch is shown checked when the group is not forbidden a
     * black board, so checked means allowed.
     */
    private void onBlackBoardChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "black_board";
        boolean is_on = blackBoardBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_18, isChecked + "", 0L);
    }

    /**
     * Fills two labels. The visible-duration text comes from AppConfigManager. If it is empty or
     * contains the group_speak_no text, the row is hidden; nothing here shows it again. The
     * storage label uses the server-default text for negative day counts and the formatted count
     * otherwise, for example 7 → lng_group_message_storage_days_format with 7.
     */
    private void refreshStorageDays() {
        String speakValue = AppConfigManager.getInstance().getChatLongTime(false, true, mGroup);
        if (TextUtils.isEmpty(speakValue) || speakValue.contains(ResourceUtils.getString(context,R.string.group_speak_no))) {
            chatVisibleLayout.setVisibility(View.GONE);
        }
        visibleDayTxt.setText(speakValue);
        // also refresh group message storage day.
        int storeDay = mGroup.getGroupMessageStoreDay();
        String gMessageStoreDayString = ResourceUtils.getString(this,R.string.lng_group_message_storage_days_serverset);
        if (storeDay >= 0) {
            gMessageStoreDayString = ResourceUtils.getString(this,R.string.lng_group_message_storage_days_format, storeDay);
        }
        storageDayTxt.setText(gMessageStoreDayString);
    }

    /**
     * Sends "group_allow_send_card". Unlike its siblings, it uses the callback's isChecked instead
     * of reading the switch.
     */
    private void onSendCardChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "group_allow_send_card";
        boolean is_on = isChecked;
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_16, isChecked + "", 0L);
    }

    /**
     * Recomputes each member's pinyin on the io scheduler, then opens UserListActivity for the
     * whole member list. It opens the list whether or not that step fails.
     */
    final void openWholeMemberList() {
        Observable.just("").map(this::refreshMemberPinyin).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers
                .mainThread()).subscribe(new RxObserver<Object>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                Intent intent = new Intent();
                intent.setClass(context, UserListActivity.class);
                intent.putExtra("purpose", "display_whole_group_member");
                intent.putExtra("purpose", "display_whole_group_member");
                intent.putExtra("aim_group", mGroup.getSimpleName());
                startActivity(intent);
            }

            @Override
            public void onNext(Object s) {
                getIBaseActivity().dismissPGDialog();
                Intent intent = new Intent();
                intent.setClass(context, UserListActivity.class);
                intent.putExtra("purpose", "display_whole_group_member");
                intent.putExtra("aim_group", mGroup.getSimpleName());
                startActivity(intent);
            }
        });
    }

    /**
     * Sends "akeyidsearchswitch" for owners and managers and logs APP_ACTION_20.
     */
    private void onSearchByAkeyIdChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "akeyidsearchswitch";
        boolean is_on = searchByAkeyIdBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_20, isChecked + "", 0L);
    }

    /**
     * Sends "public_group"; this is one of the toggles that does not log an app action.
     */
    private void onPublicGroupChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "public_group";
        boolean is_on = publicGroupBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
    }

    /**
     * The MUC row is shown only when global VoIP support is on and the caller's flag is true.
     */
    private void setMucVisibility(boolean flag) {
        mucMemberLayout.setVisibility(AppConfigManager.getInstance().isGlobalSupportVoip() && flag?View.VISIBLE:View.GONE);
    }

    /**
     * Sends "join_direct" and logs APP_ACTION_13.
     */
    private void onJoinDirectChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "join_direct";
        boolean is_on = joinDirectBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_13, isChecked + "", 0L);
    }

    /**
     * The public address row is hidden when config turns addresses off, or when the group has
     * group info prohibited. The null check lets this run early in init.
     */
    private void updatePublicGroupLayout() {
        //如果全局控制不显示群地址，就不显示了
        boolean gone = !AppConfigManager.getInstance().isShowAddress() || (mGroup != null && mGroup.isProhibitedGroupInfo());

        if (publicGroupLayout != null) {
            publicGroupLayout.setVisibility(gone ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * Sends "forbidden_check_mem_info". The member click listener in init reads the same group
     * flag to block non-managers from opening profiles.
     */
    private void onForbiddenCheckInfoChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "forbidden_check_mem_info";
        boolean is_on = forbiddenCheckInfoBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_14, isChecked + "", 0L);
    }

    /**
     * Sends "group_info_prohibited". The ProhibitInfoEvent handler uses this flag to hide the info
     * rows from non-managers.
     */
    private void onGroupInfoProhibitedChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "group_info_prohibited";
        boolean is_on = infoProhibitedBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_21, isChecked + "", 0L);
    }

    @SuppressWarnings("unchecked")
    private void updateGroupSetting(final String prop, final String value) {
        if(AppConfigManager.getInstance().isOffServerModel()) {
            // Subject and description edits have no switch to restore, so they go straight to the
            // dialog.
            if (!"subject".equals(prop) && !"news".equals(prop)) {
                if ("only_owner_voice".equals(prop)) {
                    // value holds the new state the user chose, so parsing it and negating it
                    // gives back the state before the tap.
                    onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("akeyidsearchswitch".equals(prop)) {
                    searchByAkeyIdBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("screenshot_punish".equals(prop)) {
                    screenshotPunishBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("read_screenshot_punish".equals(prop)) {
                    readScreenshotPunishBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("public_group".equals(prop)) {
                    publicGroupBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("black_board".equals(prop)) {
                    blackBoardBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("join_direct".equals(prop)) {
                    joinDirectBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("remoteDestroyAllowed".equals(prop)) {
                    remoteDestroyBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("memberHide".equals(prop)) {
                    memberHideBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("forbidden_check_mem_info".equals(prop)) {
                    forbiddenCheckInfoBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("forbidden_burn".equals(prop)) {
                    forbiddenBurnBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("group_info_prohibited".equals(prop)) {
                    infoProhibitedBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("group_info_allow_members_vote".equals(prop)) {
                    allowMembersVoteBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("group_nickname_prohibited".equals(prop)) {
                    nicknameProhibitedBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("leave_group_remind".equals(prop)) {
                    leaveRemindBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("group_allow_send_card".equals(prop)) {
                    sendCardBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                } else if ("allow_group_muc".equals(prop)) {
                    mucMemberBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                }
            }
            GardeRexUtils.showServerOffDialog(this);
            return;
        }

        String hint;
        if ("subject".equals(prop)) {
            hint = ResourceUtils.getString(context,R.string.updateing_group);
        } else if ("news".equals(prop)) {
            hint = ResourceUtils.getString(context,R.string.updateing_group_description);
        } else if ("akeyid".equals(prop)) {
            hint = ResourceUtils.getString(context,R.string.setting_akey_id);
        } else if ("screenshot_punish".equals(prop)) {
            hint = ResourceUtils.getString(context,R.string.setting_screenshot_punish);
        } else if ("black_board".equals(prop)) {
            hint = ResourceUtils.getString(context,R.string.setting_group_black_board);
        } else {
            hint = ResourceUtils.getString(context,R.string.changeing_group);
        }
        getIBaseActivity().showPGDialog(null, hint, true);
        // The server API takes parallel property and value arrays; here each holds a single entry.
        String[] pro = new String[1];
        String[] val = new String[1];
        pro[0] = prop;
        val[0] = value;
        GroupManager.getInstance().updateGroupInfoToServerWithRx(mGroup, pro, val).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<String>() {

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                Log.w("GroupInfoActivity","update group info error");
                getIBaseActivity().dismissPGDialog();
                // Errors are routed into onNext("failed") so that failures share the toast and
                // switch-restore path below.
                onNext("failed");
            }

            @Override
            public void onComplete() {
                getIBaseActivity().dismissPGDialog();
                Log.i("GroupInfoActivity","update group info finish");
            }

            @Override
            public void onNext(String result) {
                if (!"success".equals(result)) {
                    // A null result or "failed" shows the generic modify_failed text; any other
                    // non-success string is treated as a server message and shown as is.
                    getIBaseActivity().showToast((result == null || "failed".equals(result)) ? ResourceUtils.getString(context,R.string.modify_failed) : result);
                    // For "subject" and "news" only the toast is shown; the edited text was never
                    // applied locally, so nothing needs restoring. Properties without a branch
                    // below, such as "akeyid", are not restored either.
                    if ("subject".equals(prop) || "news".equals(prop)) {
                        return;
                    } else if ("only_owner_voice".equals(prop)) {
                        onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("akeyidsearchswitch".equals(prop)) {
                        searchByAkeyIdBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("screenshot_punish".equals(prop)) {
                        screenshotPunishBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("read_screenshot_punish".equals(prop)) {
                        readScreenshotPunishBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("public_group".equals(prop)) {
                        publicGroupBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("black_board".equals(prop)) {
                        blackBoardBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("join_direct".equals(prop)) {
                        joinDirectBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("remoteDestroyAllowed".equals(prop)) {
                        remoteDestroyBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("memberHide".equals(prop)) {
                        memberHideBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("forbidden_check_mem_info".equals(prop)) {
                        forbiddenCheckInfoBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("forbidden_burn".equals(prop)) {
                        forbiddenBurnBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("group_info_prohibited".equals(prop)) {
                        infoProhibitedBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("group_info_allow_members_vote".equals(prop)) {
                        allowMembersVoteBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("group_nickname_prohibited".equals(prop)) {
                        nicknameProhibitedBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("leave_group_remind".equals(prop)) {
                        leaveRemindBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("group_allow_send_card".equals(prop)) {
                        sendCardBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    } else if ("allow_group_muc".equals(prop)) {
                        mucMemberBtn.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
                    }
                } else {
                    //设置成功
                    if ("subject".equals(prop)) {
                        groupNickTxt.setText(value);
                    } else if ("news".equals(prop)) {
                        descriptionTxt.setText(value);
                    } else if ("screenshot_punish".equals(prop)) {
                        // Turning the general screenshot punishment on also forces the read
                        // variant on and locks it; turning it off unlocks it but leaves its state.
                        if (screenshotPunishBtn.isChecked()) {
                            readScreenshotPunishBtn.setEnabled(false);
                            readScreenshotPunishBtn.setCheckedImmediatelyNoEvent(true);
                        } else {
                            readScreenshotPunishBtn.setEnabled(true);
                        }
                    }
                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.modify_success));
                }
            }
        });
    }

    /**
     * Shows a toast when the attention list is null or empty. Otherwise it opens
     * NewGroupMemberListActivity, passing the full group name rather than the simple name that
     * other screens receive.
     */
    private void onSpecialAttentionClicked(View v) {
        JSONArray special = mGroup.getmAttentionList();
        if (special == null || special.size() == 0) {
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.no_special_atten_mem));
            return;
        }
        // the special-attention list: the members watched, and from there their messages
        startActivity(new Intent(context, NewGroupMemberListActivity.class).putExtra("aim_group", mGroup.getName())
                .putExtra("display_whole_group_member", false));
    }

    /**
     * When ignoreSwitchEvent is set, this listener clears it while skipping the event. The
     * NicknameProhibitEvent handler relies on the flag being set before its setChecked call.
     */
    private void onNicknameProhibitedChecked(CompoundButton v, boolean b) {
        if (ignoreSwitchEvent) {
            ignoreSwitchEvent = false;
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "group_nickname_prohibited";
        boolean is_on = nicknameProhibitedBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_22, b + "", 0L);
    }

    /**
     * Same skip-and-clear handling as the nickname switch; the MembersVoteEvent handler uses it
     * the same way.
     */
    private void onAllowMembersVoteChecked(CompoundButton v, boolean b) {
        if (ignoreSwitchEvent) {
            ignoreSwitchEvent = false;
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "group_info_allow_members_vote";
        boolean is_on = allowMembersVoteBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_17, b + "", 0L);
    }

    /**
     * Sends "memberHide". updateMemberVisibility later hides the member grids according to
     * GroupManager's check of this property.
     */
    private void onMemberHideChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "memberHide";
        boolean is_on = memberHideBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_23, isChecked + "", 0L);
    }

    /**
     * Sends "leave_group_remind"; the LevelGroupRemindInfoEvent handler updates this switch from
     * the group.
     */
    private void onLeaveRemindChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "leave_group_remind";
        boolean is_on = leaveRemindBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_24, isChecked + "", 0L);
    }

    /**
     * Sends "remoteDestroyAllowed" and logs APP_ACTION_19.
     */
    private void onRemoteDestroyChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "remoteDestroyAllowed";
        boolean is_on = remoteDestroyBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_19, isChecked + "", 0L);
    }

    /**
     * Sends "forbidden_burn". Its row is hidden when burn is not supported, at init and through
     * BurnSupportEvent.
     */
    private void onForbiddenBurnChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "forbidden_burn";
        boolean is_on = forbiddenBurnBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_15, isChecked + "", 0L);
    }

    /**
     * Owners and managers only. Opens the editor with request code 6; onActivityResult sends
     * "subject" only if the returned name differs from the current nickname.
     */
    private void onEditGroupNameClicked(View v) {
        if (!isOwnerOrManager) {
            return;
        }
        Intent i = new Intent();
        i.setClass(context, UserInfoModActivity.class);
        if (mGroup != null) {
            i.putExtra("from_name", mGroup.getSimpleName());
        }
        i.putExtra("mod_type", 6);
        i.putExtra("group_name", mGroup.getNickName());
        startActivityForResult(i, 6);
    }

    /**
     * Request code 7. onActivityResult sends "news" when the current description is null or
     * differs from the returned one.
     */
    private void onEditDescriptionClicked(View v) {
        if (!isOwnerOrManager) {
            return;
        }
        Intent i = new Intent();
        i.setClass(context, UserInfoModActivity.class);
        if (mGroup != null) {
            i.putExtra("from_name", mGroup.getSimpleName());
        }
        i.putExtra("mod_type", 7);
        i.putExtra("group_description", mGroup.getNews());
        startActivityForResult(i, 7);
    }

    /**
     * Only owners and managers reach ModifyAsimIdActivity, opened with type 1 and the group's
     * simple name. The result comes back as a GroupAkeyIdEvent.
     */
    private void onAkeyIdClicked(View v) {
        if (mGroup != null) {
            mGroup.getAkeyId();
            if (!isOwnerOrManager) {
                return;
            }
            if(AppConfigManager.getInstance().isOffServerModel()){
                GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
                return;
            }
            Intent i = new Intent();
            i.setClass(context, ModifyAsimIdActivity.class);
            i.putExtra("set_akey_id_type_key", 1);
            i.putExtra("set_akey_id_group_key", mGroup.getSimpleName());
            startActivity(i);
        }
    }

    /**
     * Opens the cloud drive in "group_ak_cloud_manage" mode; the read-only "group_ak_cloud_check"
     * mode is opened from the group_file row in init.
     */
    private void onCloudDriveClicked(View v) {
        if (!isOwnerOrManager) {
            Log.w("GroupInfoActivity","you are not mgr");
            return;
        }
        GardeRexUtils.startCloudDriverActivity(getIBaseActivity(), "group_ak_cloud_manage", mGroup.getName(), 0L, false);
    }
    private void onNicknameClicked(View view) {
        openGroupAliasEditor();
    }

    /**
     * 签到点击事件
     */
    private void onSignClicked(View view) {
        // When sign-in is already open this shows the rank list; otherwise it opens the sign-in
        // settings, pre-filled with the group's password, switch, public and auto flags.
        Intent intent;
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        if (mGroup.isOpenOfSign()) {
            intent = new Intent(GroupInfoActivity.this, SignRankListActivity.class);
            // The rank list gets the raw "aim_group" extra this activity was started with, while
            // the settings screen gets the simple name.
            intent.putExtra("aim_group", getIntent().getStringExtra("aim_group"));
        } else {
            intent = new Intent(GroupInfoActivity.this, SignSettingActivity.class);
            intent.putExtra("sign_in_message", mGroup.getPasswordOfSign());
            intent.putExtra("sign_in_switch", mGroup.isOpenOfSign());
            intent.putExtra("sign_in_public", mGroup.isPublicOfSign());
            intent.putExtra("sign_in_auto", mGroup.isAutoOfSign());
            intent.putExtra("aim_group", mGroup.getSimpleName());
        }
        startActivity(intent);
    }

    /**
     * 群组发言频率点击事件
     */
    private void onSpeakClicked(View v){
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        // The extra key says frequency, but its value is the group's simple name; the chosen
        // frequency is shown again by refreshSpeakFrequency on resume.
        Intent intent = new Intent(GroupInfoActivity.this, SetSpeakFrequencyActivity.class);
        intent.putExtra("group_speak_frequency", mGroup.getSimpleName());
        startActivity(intent);
    }
    /**
     * 初始化
     */
    private void init() {
        // Registration comes first, so the early finish() below still leaves a subscription that
        // onDestroy removes.
        EventBus.getDefault().register(this);
        // The extra may be a full group name; it is converted to a simple name before the lookup.
        // The same conversion is repeated in refreshReceiver.
        String groupname = getIntent().getStringExtra("aim_group");
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(groupname);
        mGroup = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        if (mGroup == null) {
            Log.w("GroupInfoActivity","group is null");
            finish();
            return ;
        } else {
            isOwnerOrManager = mGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
            isOwner = mGroup.isOwner(AppConfigManager.getInstance().getUsername());
            AKSessionBean session = SessionManager.getInstance().getAKSession(groupname);
            // Reuses the existing session's id when there is one; otherwise it derives the id from
            // the group's simple name and the current user.
            if (session != null) {
                sessionId = session.getSessionId();
            } else {
                final  String mName = AppConfigManager.getInstance().getUsername();
                sessionId = StringUtils.getSessionIdByName(mGroup.getSimpleName(), mName);
            }
        }

        backTxt = (TextView) findViewById(R.id.tv_title_back);
        backTxt.setOnClickListener(this::onBackClicked);
        avatarImg = (CircleImageView) findViewById(R.id.group_avatar_img);
        groupNickTxt = (TextView) findViewById(R.id.group_nick_text);
        groupNickTxt.setSelected(true);
        memberCountTxt = (TextView) findViewById(R.id.group_member_count);
        memberDivider =  findViewById(R.id.v_member_divider);
        memberCountTxt.setOnClickListener(this::onMemberCountClicked);

        ownerTxt = (TextView) findViewById(R.id.group_owner_text);
        ownerTxt.setSelected(true);
        descriptionTxt = (TextView) findViewById(R.id.group_description_text);
        akeyIdTxt = (TextView) findViewById(R.id.group_akey_id);

        attentionGrid = (GridView) findViewById(R.id.special_attn_list_g_view);
        pushBtn = (AKSwitchBtn) findViewById(R.id.groupchat_msg_push_toggle_btn);
        screenshotPunishBtn = (AKSwitchBtn) findViewById(R.id.groupchat_screenshotpunish_toggle_btn);
        readScreenshotPunishBtn = (AKSwitchBtn) findViewById(R.id.groupchat_screenshotpunish_read_toggle_btn);
        onlyOwnerVoiceBtn = (AKSwitchBtn) findViewById(R.id.groupchat_msg_banned_toggle_btn);
        blackBoardBtn = (AKSwitchBtn) findViewById(R.id.groupchat_msg_black_board_toggle_btn);
        searchByAkeyIdBtn = (AKSwitchBtn) findViewById(R.id.allow_search_by_akey_id);
        publicGroupBtn = (AKSwitchBtn) findViewById(R.id.groupchat_public_group_toggle_btn);
        joinDirectBtn = (AKSwitchBtn) findViewById(R.id.tb_join_direct);
        infoProhibitedBtn = (AKSwitchBtn) findViewById(R.id.groupchat_info_prohibited);
        nicknameProhibitedBtn = (AKSwitchBtn) findViewById(R.id.groupchat_nickname_prohibited);
        allowMembersVoteBtn = (AKSwitchBtn) findViewById(R.id.tb_allow_members_vote);
        forbiddenCheckInfoBtn = (AKSwitchBtn) findViewById(R.id.tbForbiddenCheckMemInfo);
        forbiddenCheckInfoLayout = findViewById(R.id.llForbiddenCheckGroupMemInfo);
        // The forbid-check-member-info row starts visible; the ProhibitInfoEvent handler may hide
        // it later for non-managers.
        forbiddenCheckInfoLayout.setVisibility(View.VISIBLE);
        memberHideBtn = (AKSwitchBtn) findViewById(R.id.switch_btn_mem_hide);
        leaveRemindBtn = (AKSwitchBtn) findViewById(R.id.switch_btn_leave_group_remind);
        remoteDestroyBtn = (AKSwitchBtn) findViewById(R.id.tb_allow_remote_destroy);
        forbiddenBurnBtn = (AKSwitchBtn) findViewById(R.id.tbBurn);
        forbiddenBurnLayout = (LinearLayout) findViewById(R.id.llForbiddenBurn);
        TextView specialAttentionTextView = (TextView) findViewById(R.id.tv_special_att);
        specialAttentionTextView.setOnClickListener(this::onSpecialAttentionClicked);

        publicGroupLayout = findViewById(R.id.public_group_layout);
        updatePublicGroupLayout();

        //设置二维码点击事件
        findViewById(R.id.qr_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGroup != null) {
                    GardeRexUtils.startQRCodeActivity(GroupInfoActivity.this, "groupinfo", mGroup.getSimpleName(), null);
                }
            }
        });

        //设置点击分享群名片
        findViewById(R.id.share_group_card).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (mGroup != null) {
                    if(AppConfigManager.getInstance().isOffServerModel()){
                        GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
                        return;
                    }
                    // Builds an outgoing group card message: marked read and sent, "card" type,
                    // never burned, timestamped with the corrected time, and set to encrypted. Its
                    // content is a JSON object with the group's name, nickname, akeyid, avatar URL
                    // and card_type "group". A forward tip is registered under the message's
                    // unique id before prepareTransmitMsg starts forwarding.
                    ChatMessage message = new ChatMessage();
                    JSONObject request = new JSONObject();
                    message.setReadStatus("read");
                    message.setDir("send_message");
                    User user = UserManager.getInstance().getUserMe();
                    message.setFrom(user.getJID());
                    message.setType("card");
                    message.setDestroy("never_burn");//永不阅后即焚
                    message.setmAttention(null);
                    message.setTime(DateUtils.getDate(DateUtils.getRightTime()));
                    message.setTimestamp(DateUtils.getRightTime() + "");
                    message.setSecurity("encryption");
                    MessageManager.setSecurity(message, true);
                    message.setUniqueId(StringUtils.genMessageUniqueId());
                    request.put("name", mGroup.getSimpleName());
                    request.put("nickname", mGroup.getNickName());
                    request.put("akeyid", mGroup.getAkeyId());
                    request.put("photo_thumb_url", mGroup.getAvatarUrl());
                    request.put("card_type", "group");
                    message.setContent(request.toString());
                    message.loadsCardInfo(request.toString());
                    GlobalValueProvider.setForwardTip(message.getUniqueId(), R.string.dialog_share_card);
                    GardeRexUtils.prepareTransmitMsg(message, GroupInfoActivity.this);
                }
            }
        });


        //设置群主转让
        transferOwnerLayout = findViewById(R.id.transfer_group_owner_layout);
        transferOwnerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Transfer is offered only to the owner; UserListActivity is opened in
                // "select_a_user_transfer" mode for this group.
                if (mGroup != null && isOwner) {
                    if(AppConfigManager.getInstance().isOffServerModel()){
                        GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
                        return;
                    }
                    Intent intent = new Intent();
                    intent.setClass(context, UserListActivity.class);
                    intent.putExtra("purpose", "select_a_user_transfer");
                    intent.putExtra("aim_group", mGroup.getSimpleName());
                    startActivity(intent);
                }
            }
        });

        setNicknameLayout = findViewById(R.id.set_group_nickname_layout);
        myGroupNickTxt = (TextView) findViewById(R.id.my_group_nick_txt);
        // When group nicknames are prohibited, members other than the owner or managers lose the
        // row for setting their own nickname.
        if(mGroup != null && mGroup.isProhibitedNickname()
                && !mGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername())){
            //如果群昵称设置关闭了，非管理员不显示
            setNicknameLayout.setVisibility(View.GONE);
        }
        refreshMyNickname();
        setNicknameLayout.setOnClickListener(this::onNicknameClicked);
        exitGroupTxt = (TextView) findViewById(R.id.exit_group_btn);
        //如果是群主   显示解散群   不是显示退出群聊
        if (isOwner) {
            exitGroupTxt.setText(ResourceUtils.getString(context,R.string.dissolution_group_btn));
        } else {
            exitGroupTxt.setText(ResourceUtils.getString(context,R.string.exit_group_btn));
        }
        exitGroupTxt.setOnClickListener(this::onExitClicked);
        // copy 群
        copyGroupTxt = (TextView) findViewById(R.id.copy_group);
        if (isOwner) {
            // Copy is shown to the owner only, and then only when canCreateGroup allows it. The
            // CopyVisibilityEvent handler re-evaluates it later.
            copyGroupTxt.setVisibility(canCreateGroup() ? View.VISIBLE : View.GONE);
            copyGroupTxt.setOnClickListener(this::onCopyGroupClicked);
        } else {
            copyGroupTxt.setVisibility(View.GONE);
        }


        destroyAllMessagesTxt = (TextView) findViewById(R.id.destroy_group_all_messages);
        // Destroying all messages is offered to the owner only, and not when the build flavor
        // hides remote features.
        if (isOwner && !BuildFlavor.needHideRemote()) {
            destroyAllMessagesTxt.setVisibility(View.VISIBLE);
            destroyAllMessagesTxt.setOnClickListener(this::onDestroyAllClicked);
        } else {
            destroyAllMessagesTxt.setVisibility(View.GONE);
        }
        groupChatTxt = (TextView) findViewById(R.id.group_chat_btn);
        groupChatTxt.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                Intent i = new Intent();
                i.setClass(context, GroupChatActivity.class);
                // CLEAR_TOP brings back an existing chat screen for the group instead of stacking
                // another.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                i.putExtra("message.prop.chattype", "group");
                i.putExtra("aim_group", mGroup.getName());
                i.putExtra("start_mode_key", AKeyManager.isSecurity());
                startActivity(i);
            }
        });


        if (mGroup != null) {
            pushBtn.setOnCheckedChangeListener(this::onPushChecked);
            // Initial states are set with the no-event setter before each listener is attached, so
            // loading the screen does not send any setting to the server.
            screenshotPunishBtn.setCheckedImmediatelyNoEvent(mGroup.isScreenShotPunish());
            screenshotPunishBtn.setOnCheckedChangeListener(this::onScreenshotPunishChecked);
            // Matches the rule in onReadScreenshotPunishChecked: the read variant is locked while
            // the general punishment is on.
            if (screenshotPunishBtn.isChecked()) {
                readScreenshotPunishBtn.setEnabled(false);
            }
            readScreenshotPunishBtn.setCheckedImmediatelyNoEvent(mGroup.isReadScreenShotPunish());
            readScreenshotPunishBtn.setOnCheckedChangeListener(this::onReadScreenshotPunishChecked);

            //按服务器版本和配置决定是否显示点对点已读
            if((AppConfigManager.getInstance().isOldServer(BroadcastActions.READ_RECEIPT_SERVER_VERSION) ||
                    (!AppConfigManager.getInstance().isShowOnlyReadIcon())) ||
                    AppConfigManager.getInstance().supportScreenshot()){
                findViewById(R.id.ll_group_info_publish_read).setVisibility(View.GONE);
            }
            if(AppConfigManager.getInstance().supportScreenshot()){
                findViewById(R.id.ll_group_info_publish).setVisibility(View.GONE);
            }

            onlyOwnerVoiceBtn.setOnCheckedChangeListener(this::onOnlyOwnerVoiceChecked);
            blackBoardBtn.setCheckedImmediatelyNoEvent(!mGroup.isForbiddenBlackBoard());
            blackBoardBtn.setOnCheckedChangeListener(this::onBlackBoardChecked);
            sendCardBtn = (AKSwitchBtn) findViewById(R.id.tbCard);
            Log.d("GroupInfoActivity","value is " + mGroup.isAllowSendCard());
            sendCardBtn.setCheckedImmediatelyNoEvent(mGroup.isAllowSendCard());
            sendCardBtn.setOnCheckedChangeListener(this::onSendCardChecked);
            searchByAkeyIdBtn.setOnCheckedChangeListener(this::onSearchByAkeyIdChecked);
            publicGroupBtn.setOnCheckedChangeListener(this::onPublicGroupChecked);

            joinDirectBtn.setOnCheckedChangeListener(this::onJoinDirectChecked);
            forbiddenCheckInfoBtn.setOnCheckedChangeListener(this::onForbiddenCheckInfoChecked);
            infoProhibitedBtn.setOnCheckedChangeListener(this::onGroupInfoProhibitedChecked);
            nicknameProhibitedBtn.setOnCheckedChangeListener(this::onNicknameProhibitedChecked);
            allowMembersVoteBtn.setOnCheckedChangeListener(this::onAllowMembersVoteChecked);
            memberHideBtn.setOnCheckedChangeListener(this::onMemberHideChecked);

            leaveRemindBtn.setOnCheckedChangeListener(this::onLeaveRemindChecked);

            remoteDestroyBtn.setOnCheckedChangeListener(this::onRemoteDestroyChecked);
            forbiddenBurnBtn.setOnCheckedChangeListener(this::onForbiddenBurnChecked);
            if (mGroup.hadSetAkeyId()) {
                akeyIdTxt.setText(mGroup.getAkeyId());
            }
        }

        memberGrid = (GridView) findViewById(R.id.group_element_grid);
        // Both grids share the adapter type; the preview grid gets member and invite tiles from
        // memberList, the attention grid only GroupUser entries.
        memberAdapter = new GroupMemberGridAdapter(memberList, mGroup);
        memberGrid.setAdapter(memberAdapter);
        memberGrid.setSelector(new ColorDrawable(0));

        attentionAdapter = new GroupMemberGridAdapter(attentionMembers, mGroup);
        attentionGrid.setAdapter(attentionAdapter);
        attentionGrid.setSelector(new ColorDrawable(0));
        attentionGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long l) {
                // The adapter stores the GroupUser on the avatar view under a fixed tag key. A
                // long press adds or removes that user from the special-attention list.
                Object tag = view.findViewById(R.id.group_element_avatar_img).getTag(-835572091);
                GroupUser gu = (GroupUser) tag;
                if (gu == null) {
                    Log.w("GroupInfoActivity","group user is null");
                    return true;
                }
                User user = gu.getUser();
                if (user == null) {
                    Log.w("GroupInfoActivity","group user is null");
                    return true;
                }
                ArrayList<AKeyMenuOperation> list = new ArrayList<>();
                GardeRexUtils.doAddOrCancelSpecialAttentionOperation(list, user, GroupInfoActivity.this, mGroup);
                return true;
            }
        });
        // 设置点击/长按事件
        memberAdapter.memberClickHandler = new GroupMemberClickHandler(getIBaseActivity(), mGroup);
        memberAdapter.onMemberClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                Object tag = view.findViewById(R.id.group_element_avatar_img).getTag(-835572091);
                // Member tiles open the user's own profile or UserInfoActivity in group mode. When
                // member info is forbidden and the viewer is not owner or manager, the tap is
                // ignored.
                if (tag instanceof GroupUser) {
                    User user = ((GroupUser) tag).getUser();
                    if (user == null) {
                        Log.w("GroupInfoActivity","null user");
                        return;
                    }
                    if (mGroup.isForbiddenCheckMemInfo() && !mGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
                        Log.w("GroupInfoActivity","is not owner or manager and forbidden check member info");
                        return;
                    }
                    User my = UserManager.getInstance().getUserMe();
                    if (my != null && my.getJID().equals(user.getJID())) {
                        startActivity(new Intent(context, ProfileActivity.class));
                    } else {
                        intent.putExtra("aim_user", user.getJID());
                        intent.putExtra("group_mode", 1);
                        intent.putExtra("group_name_key", mGroup.getSimpleName());
                        intent.setClass(GroupInfoActivity.this, UserInfoActivity.class);
                        startActivity(intent);
                    }

                } else if (tag instanceof String) {
                    if(AppConfigManager.getInstance().isOffServerModel()){
                        GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
                        return;
                    }
                    intent.setClass(context, UserListActivity.class);
                    intent.putExtra("purpose", "add_group_member");
                    intent.putExtra("aim_group", mGroup.getSimpleName());
                    intent.putExtra("radioMode", false);
                    startActivityForResult(intent, 20);
                }
            }
        };

        avatarImg.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only owners and managers can change the group avatar; the chooser leads to
                // request codes 3 or 4 in onActivityResult.
                if (!isOwnerOrManager) {
                    return;
                }
                GardeRexUtils.showDialogChooseImage(getIBaseActivity());
            }
        });
        groupNickTxt.setOnClickListener(this::onEditGroupNameClicked);
        descriptionTxt.setOnClickListener(this::onEditDescriptionClicked);
        akeyIdTxt.setOnClickListener(this::onAkeyIdClicked);
        capacityTxt = (TextView) findViewById(R.id.group_cap_tv);
        capacityTxt.setSelected(true);
        findViewById(R.id.group_cap_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onCloudDriveClicked(v);
            }
        });
        // 不支持阅后即焚时隐藏
        if (!AppConfigManager.getInstance().isSupportBurnFeature()) {
        	forbiddenBurnLayout.setVisibility(View.GONE);
        }
        // For non-managers this posts a ProhibitInfoEvent. This class's ProhibitInfoEvent handler
        // then hides the info rows when the group prohibits showing them.
        if(!isOwnerOrManager){
            EventBusUtils.sendEvent(new ProhibitInfoEvent(mGroup.isProhibitedGroupInfo()));
        }
        //init sign
        signLayout = findViewById(R.id.sign_group_layout);
        signStatusTxt = findViewById(R.id.group_sign_status);
        setSignStatus(mGroup.isOpenOfSign());//设置group sign的状态
        signLayout.setOnClickListener(this::onSignClicked);
        // Sign-in settings are visible only to the owner; refreshGroupView applies the same rule
        // again.
        if (isOwner) {
        	signLayout.setVisibility(View.VISIBLE);
        } else {
        	signLayout.setVisibility(View.GONE);
        }

        //群组发言设置
        speakLayout = findViewById(R.id.set_group_speak_layout);
        speakSizeLayout = findViewById(R.id.set_group_speak_size_layout);
        speakLinesLayout = findViewById(R.id.set_group_speak_lines_layout);
        speakLayout.setOnClickListener(this::onSpeakClicked);
        speakTxt = (TextView) findViewById(R.id.group_speak_txt);
        findViewById(R.id.group_file).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cloud files can be browsed only in secure mode; otherwise a toast explains why.
                if(!AKeyManager.isSecurity()){
                    getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.no_sec_mode_forbidden_check_attach));
                    return;
                }
                GardeRexUtils.startCloudDriverActivity(getIBaseActivity(), "group_ak_cloud_check",mGroup.getName(),0L,false);
            }
        });

        View complain_ll = findViewById(R.id.complain);
        if (AppConfigManager.getInstance().needHideComplain()) {
            complain_ll.setVisibility(View.GONE);
        }
        complain_ll.setOnClickListener(this::onComplainClicked);

        visibleDayTxt = findViewById(R.id.visible_day);
        visibleDayTxt.setOnClickListener(this::onVisibleDayClicked);
        chatVisibleLayout = findViewById(R.id.group_chat_visible);

        storageDayTxt = findViewById(R.id.manager_visible_day);
        storageDayLayout = findViewById(R.id.manager_group_chat_visible);
        storageDayLayout.setOnClickListener(this::onManagerVisibleDayClicked);
        mucMemberBtn = findViewById(R.id.switch_btn_muc_member);
        mucMemberBtn.setOnCheckedChangeListener(this::onMucChecked);
        mucMemberLayout =  findViewById(R.id.ll_muc_member);
        memberStatusLayout = findViewById(R.id.layout_see_member_status);

        // Run before the receipt views are looked up; refreshReceiptStatus null-checks them for
        // this reason.
        refreshStorageDays();
        receiptWarningTxt = (TextView) findViewById(R.id.txt_wrong_for_receipt);
        receiptStatusTxt = (TextView) findViewById(R.id.txt_receipt_status);
    }

    private void onComplainClicked(View v) {
        GardeRexUtils.complaintUser(this, mGroup.getName(), "mucroom");
    }

    /**
     * Static so other screens can reuse it. If the server lacks group receipts, it shows warning
     * subtitle2 and "off". If the group's real member count reaches the configured maximum, it
     * shows the size warning and "off". For example, with a limit of 100, a group of exactly 100
     * is off. Otherwise the warning is hidden and the status reads "on".
     */
    public static void judgeReceiptStatus(TextView txt_wrong_for_receipt, TextView txt_receipt_status, Group g, Context context) {
        if (!AppConfigManager.getInstance().isSupportGroupReceipt()) {
            txt_wrong_for_receipt.setVisibility(View.VISIBLE);
            txt_wrong_for_receipt.setText(ResourceUtils.getString(context, R.string.lng_group_profile_receipt_subtitle2));
            txt_receipt_status.setText(ResourceUtils.getString(context, R.string.lng_group_profile_receipt_access_off));
        } else {
            if (g != null && g.getRealGroupMemberCount() >= AKCAppConfiguration.INSTANCE.supportGroupReceiptMaxSize()) {
                txt_wrong_for_receipt.setVisibility(View.VISIBLE);
                txt_wrong_for_receipt.setText(ResourceUtils.getString(context, R.string.lng_group_profile_receipt_subtitle, AKCAppConfiguration.INSTANCE.supportGroupReceiptMaxSize()));
                txt_receipt_status.setText(ResourceUtils.getString(context, R.string.lng_group_profile_receipt_access_off));
            } else {
                txt_wrong_for_receipt.setVisibility(View.GONE);
                txt_receipt_status.setText(ResourceUtils.getString(context, R.string.lng_group_profile_receipt_access_on));
            }
        }
    }

    /**
     * The dialog is built once, kept in visibleDayDialog and shown again on later taps.
     */
    private void onVisibleDayClicked(View v) {
        if (visibleDayDialog != null) {
            visibleDayDialog.show();
        } else {
            visibleDayDialog = new AKeyDialog(GroupInfoActivity.this);
            visibleDayDialog.setPositiveButton(ResourceUtils.getString(context,R.string.know), new DismissClickListener(this));
            visibleDayDialog.setTip(ResourceUtils.getString(context,R.string.chat_set_5));
            visibleDayDialog.show();
        }
    }

    /**
     * Opening the storage-day setting needs an online server, the owner or manager role, and a
     * role that allows setting storage days. A missing role blocks it.
     */
    private void onManagerVisibleDayClicked(View v) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        Role myRole = RoleManager.getInstance().getUserMeRole();
        if (!isOwnerOrManager || myRole == null || !myRole.isAllow_app_set_storage_day()) {
            return;
        }
        Intent intent = new Intent(GroupInfoActivity.this, SetGroupStorageDayActivity.class);
        intent.putExtra("group_info_storage_day_type", mGroup.getSimpleName());
        startActivity(intent);
    }

    /**
     * Sends "allow_group_muc" and logs APP_ACTION_27; the MUC row itself is shown or hidden by
     * setMucVisibility.
     */
    private void onMucChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        if (!isOwnerOrManager) {
            return;
        }
        String prop = "allow_group_muc";
        boolean is_on = mucMemberBtn.isChecked();
        updateGroupSetting(prop, is_on + "");
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_27, isChecked + "", 0L);
    }

    /**
     * Stops silently when checkIsConnected reports no connection. Owners get the dissolve dialog,
     * others the leave dialog.
     */
    private void onExitClicked(View v) {
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        if (!GardeRexUtils.checkIsConnected()) {
            return;
        }
        //如果是群主   显示解散群   弹出解散群
        if (isOwner) {
            showDissolveDialog();
        } else {
            showExitDialog();
        }
    }

    /**
     * Copying runs only with a live connection; otherwise a server-unavailable toast is shown. The
     * result arrives later as a CopyGroupEvent.
     */
    private void onCopyGroupConfirmed(AKeyDialog d, View v) {
        d.dismiss();
        if (GardeRexUtils.checkIsConnected()) {
            IBaseActivity base = getIBaseActivity();
            GardeRexUtils.handleCopyGroupClick(mGroup, base);
        } else {
            GardeRexUtils.showToast(R.string.message_server_unavailable);
            Log.w("GroupInfoActivity","The client is disconnected, can not send packet");
        }
    }

    private static void dismissCopyDialog(AKeyDialog d, View v) {
        d.dismiss();
    }

    /**
     * 复制群
     */
    private void onCopyGroupClicked(View v) {
        // Checked again on click because role or permission may have changed since the row was
        // shown.
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        if (!canCreateGroup()) {
            return;
        }
        final AKeyDialog d = new AKeyDialog(getIBaseActivity().getContext());
        d.setTitle(ResourceUtils.getString(getIBaseActivity().getContext(),R.string.copy_group));
        d.setMessage(ResourceUtils.getString(getIBaseActivity().getContext(),R.string.copy_group_dialog_messag));
        d.setCanceledOnTouchOutside(false); d.setPositiveButton(ResourceUtils.getString(getIBaseActivity().getContext(),R.string.ok),
                view -> onCopyGroupConfirmed(d, view)).setNegativeButton(ResourceUtils.getString(getIBaseActivity().getContext(),R.string.cancel),
                view -> dismissCopyDialog(d, view));
        d.show();
    }

    private void onDestroyAllClicked(View v) {
        if(AppConfigManager.getInstance().isOffServerModel()){
            GardeRexUtils.showServerOffDialog(GroupInfoActivity.this);
            return;
        }
        // Requires a live connection before handing the group to destroyGroupAllMsgs, which
        // receives the activity for any dialogs it shows.
        if (GardeRexUtils.checkIsConnected()) {
            GardeRexUtils.destroyGroupAllMsgs(getIBaseActivity(), mGroup);
        } else {
            GardeRexUtils.showToast(R.string.message_server_unavailable);
            Log.w("GroupInfoActivity","The client is disconnected, can not send packet");
        }
    }

    private void onPushChecked(CompoundButton v, boolean isChecked) {
        if (ignoreSwitchEvent) {
            return;
        }
        // The switch state is stored first, so the task sends the new push state.
        mGroup.setPushStatus(isChecked);
        // PushStatusTask reads mGroup.getPushStatus() off the main thread and puts the switch back
        // if the server does not confirm.
        new PushStatusTask().execute();
        GardeRexUtils.logNormalAppAction(true, mGroup.getSimpleName(),AppAction.APP_ACTION_10, isChecked + "", 0L);
    }

    private void dismissProgress() {
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * Runs on the io scheduler from queryMiyunCapacity; the blocking capacity query emits a single
     * entry, then completes.
     */
    private void loadCloudCapacity(ObservableEmitter<Map.Entry<Long, Long>> s) {
        s.onNext(SyncManager.getSingleton().queryAkeyCloudCapacity(sessionId));
        s.onComplete();
    }

    /**
     * Used as an Rx map step; it returns its input unchanged so the chain still emits a value
     * after refreshing every member's pinyin.
     */
    private Object refreshMemberPinyin(String s) {
        for (String name : mGroup.getMemberMap().keySet()) {
            mGroup.getMemberMap().get(name).refreshPY();
        }
        return s;
    }

    /**
     * Runs inside GroupDescTask. An exception is printed and leaves result null, and
     * handleExitGroupResult receives that null.
     */
    private void quitGroup() {
        final Group groupTmp = mGroup;
        final String simpleName = groupTmp.getName();
        String result = null;
        try {
            result = GroupManager.getInstance().quitFromExistGroup(simpleName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        GroupManager.getInstance().handleExitGroupResult(groupTmp, result);
    }

    /**
     * Leave-dialog confirmation: runs quitGroup through GroupDescTask with the "quitgroup"
     * argument and the quiting_group progress text.
     */
    private void confirmQuitGroup(AKeyDialog d, View v) {
        d.dismiss();
        new GroupDescTask(GroupInfoActivity.this::quitGroup, R.string.quiting_group,
                true, getIBaseActivity()
        ).execute("quitgroup");
    }

    private static void dismissQuitDialog(AKeyDialog d, View v) {
        d.dismiss();
    }

    /**
     * The boolean comes from the dissolve dialog's checkbox, labelled with the
     * notify_group_members text.
     */
    private void destroyGroup(Boolean isDestroyGroup) {
        GardeRexUtils.destroyGroup(mGroup.getName(), isDestroyGroup);
    }

    protected void refreshGroupView() {
        // The member list is rebuilt first, including the invite tile based on the role at that
        // moment. The role flags are recomputed after it for the switch enabling below.
        refreshGroupInfo();
        isOwner = mGroup.isOwner(AppConfigManager.getInstance().getUsername());
        isOwnerOrManager = mGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());

        GlideImageManager.getInstance().displayGroupAvatar(mGroup, avatarImg);
        if (mGroup.isOnlyOwnerVoice()) {
            onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.isScreenShotPunish()) {
            screenshotPunishBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            screenshotPunishBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.getAllowSearchByAkeyId()) {
            searchByAkeyIdBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            searchByAkeyIdBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.isPubilcGroup()) {
            publicGroupBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            publicGroupBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.isAllowJoinDirect()) {
            joinDirectBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            joinDirectBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.isForbiddenCheckMemInfo()) {
            forbiddenCheckInfoBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            forbiddenCheckInfoBtn.setCheckedImmediatelyNoEvent(false);
        }
        forbiddenBurnBtn.setCheckedImmediatelyNoEvent(mGroup.isForbiddenBurn());
        sendCardBtn.setCheckedImmediatelyNoEvent(mGroup.isAllowSendCard());
        infoProhibitedBtn.setCheckedImmediatelyNoEvent(mGroup.isProhibitedGroupInfo());
        nicknameProhibitedBtn.setCheckedImmediatelyNoEvent(mGroup.isProhibitedNickname());
        allowMembersVoteBtn.setCheckedImmediatelyNoEvent(mGroup.getAllowMembersVote());

        if (mGroup.isMemberHide()) {
            memberHideBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            memberHideBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.isLeaveGroupRemind()) {
            leaveRemindBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            leaveRemindBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (mGroup.isAllowRemoteDestroy()) {
            remoteDestroyBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            remoteDestroyBtn.setCheckedImmediatelyNoEvent(false);
        }
        if (!mGroup.isForbiddenBlackBoard()) {
            blackBoardBtn.setCheckedImmediatelyNoEvent(true);
        } else {
            blackBoardBtn.setCheckedImmediatelyNoEvent(false);
        }
        pushBtn.setCheckedImmediatelyNoEvent(mGroup.getPushStatus());
        // Owners and managers get every group switch enabled. Within that branch only the owner
        // may toggle screenshot punishment, transfer ownership and manage sign-in. Members get
        // every switch disabled and the MUC row only if the group already has MUC on.
        if (isOwnerOrManager) {
            groupNickTxt.setTextColor(getResources().getColor(R.color.darkgray));
            descriptionTxt.setTextColor(getResources().getColor(R.color.darkgray));
            onlyOwnerVoiceBtn.setEnabled(true);
            if(mGroup.isOwner(AppConfigManager.getInstance().getUsername())){
                screenshotPunishBtn.setEnabled(true);
                transferOwnerLayout.setVisibility(View.VISIBLE);
                signLayout.setVisibility(View.VISIBLE);
                if (screenshotPunishBtn.isChecked()) {
                    readScreenshotPunishBtn.setCheckedImmediatelyNoEvent(true);
                    readScreenshotPunishBtn.setEnabled(false);
                } else {
                    readScreenshotPunishBtn.setEnabled(true);
                }
            }else{
                screenshotPunishBtn.setEnabled(false);
                readScreenshotPunishBtn.setEnabled(false);
                transferOwnerLayout.setVisibility(View.GONE);
                signLayout.setVisibility(View.GONE);
            }
            searchByAkeyIdBtn.setEnabled(true);
            publicGroupBtn.setEnabled(true);
            joinDirectBtn.setEnabled(true);
            forbiddenCheckInfoBtn.setEnabled(true);
            infoProhibitedBtn.setEnabled(true);
            nicknameProhibitedBtn.setEnabled(true);
            allowMembersVoteBtn.setEnabled(true);
            forbiddenBurnBtn.setEnabled(true);
            sendCardBtn.setEnabled(true);
            memberHideBtn.setEnabled(true);
            leaveRemindBtn.setEnabled(true);
            remoteDestroyBtn.setEnabled(true);
            blackBoardBtn.setEnabled(true);
            setMucVisibility(true);
            mucMemberBtn.setEnabled(true);
            memberStatusLayout.setVisibility(View.VISIBLE);
        } else {
            memberStatusLayout.setVisibility(View.GONE);
            if (mGroup != null) {
                setMucVisibility(mGroup.isGroupMuc());
            }
            mucMemberBtn.setEnabled(false);
            akeyIdTxt.setText(mGroup.getAkeyId());
            transferOwnerLayout.setVisibility(View.GONE);
            onlyOwnerVoiceBtn.setEnabled(false);
            screenshotPunishBtn.setEnabled(false);
            readScreenshotPunishBtn.setEnabled(false);
            searchByAkeyIdBtn.setEnabled(false);
            publicGroupBtn.setEnabled(false);
            blackBoardBtn.setEnabled(false);
            joinDirectBtn.setEnabled(false);
            forbiddenCheckInfoBtn.setEnabled(false);
            infoProhibitedBtn.setEnabled(false);
            nicknameProhibitedBtn.setEnabled(false);
            allowMembersVoteBtn.setEnabled(false);
            forbiddenBurnBtn.setEnabled(false);
            sendCardBtn.setEnabled(false);
            memberHideBtn.setEnabled(false);
            leaveRemindBtn.setEnabled(false);
            remoteDestroyBtn.setEnabled(false);
            // Drops a trailing invite tile from the preview when the viewer is no longer a
            // manager.
            if(memberList.get(memberList.size()-1) instanceof String){
                memberList.remove(memberList.size()-1);
                memberAdapter.notifyDataSetChanged();
            }

            signLayout.setVisibility(View.GONE);
        }

        // Config overrides: without MUC audio or group MUC support, the MUC row is hidden whatever
        // the role branch decided.
        if(!AppConfigManager.getInstance().isCanMucAudio() || !AKCAppConfiguration.INSTANCE.canGroupMuc()){
            setMucVisibility(false);
        }
        groupNickTxt.setText(mGroup.getNickName());
        descriptionTxt.setText(mGroup.getNews());

        if (mGroup.getOwner() != null) {
            GroupUser ownerGroupUser = mGroup.getMemberByName(mGroup.getOwner());
            if (mGroup != null && mGroup.isComplete() && ownerGroupUser != null) {
                // The owner label uses the display name that respects the group's nickname
                // prohibition, and is cleared when the group is incomplete or the owner is not
                // among the members.
                ownerTxt.setText(DisplayNameUtil.getUserDisplayNameWithGroupProhibit(ownerGroupUser, mGroup));
            } else {
                ownerTxt.setText("");
            }
        }

        if (mGroup != null) {
            Log.d("GroupInfoActivity","audio banned status 3 :" + mGroup.isOnlyOwnerVoice() + " "
                    + mGroup.isOnlyAudio());
            // Whatever isOnlyAudio returns, the switch ends up matching isOnlyOwnerVoice.
            if (mGroup.isOnlyOwnerVoice()) {
                if (mGroup.isOnlyAudio()) {
                    onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(true);
                } else {
                    onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(true);
                }
            } else {
                if (mGroup.isOnlyAudio()) {
                    onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(false);
                } else {
                    onlyOwnerVoiceBtn.setCheckedImmediatelyNoEvent(false);
                }
            }
        }

        if (mGroup.isOwner(AppConfigManager.getInstance().getUsername())) {
            copyGroupTxt.setVisibility(canCreateGroup() ? View.VISIBLE : View.GONE);
        } else {
            copyGroupTxt.setVisibility(View.GONE);
        }
        if (mGroup.isOwner(AppConfigManager.getInstance().getUsername())&& !BuildFlavor.needHideRemote()) {
            destroyAllMessagesTxt.setVisibility(View.VISIBLE);
        } else {
            destroyAllMessagesTxt.setVisibility(View.GONE);
        }
        //如果是群主   显示解散群   不是显示退出群聊
        if (isOwner) {
            exitGroupTxt.setText(ResourceUtils.getString(context,R.string.dissolution_group_btn));
        } else {
            exitGroupTxt.setText(ResourceUtils.getString(context,R.string.exit_group_btn));
        }
        updateMemberVisibility();
        // Speak frequency, size, line limits and storage days are shown only to owners and
        // managers.
        if (isOwnerOrManager) {
            speakLayout.setVisibility(View.VISIBLE);
            speakSizeLayout.setVisibility(View.VISIBLE);
            speakLinesLayout.setVisibility(View.VISIBLE);
            storageDayLayout.setVisibility(View.VISIBLE);
        } else {
            speakLayout.setVisibility(View.GONE);
            speakSizeLayout.setVisibility(View.GONE);
            speakLinesLayout.setVisibility(View.GONE);
            storageDayLayout.setVisibility(View.GONE);
        }
        mucMemberBtn.setCheckedImmediatelyNoEvent(mGroup.isGroupMuc());
    }

    /**
     * Built lazily by onVisibleDayClicked and reused.
     */
    AKeyDialog visibleDayDialog = null;
    /**
     * Cannot be dismissed by an outside tap; "yes" runs confirmQuitGroup.
     */
    protected void showExitDialog() {
        final AKeyDialog d = new AKeyDialog(this);
        d.setTip(ResourceUtils.getString(context,R.string.group_exit));
        d.setCanceledOnTouchOutside(false); d.setPositiveButton(ResourceUtils.getString(context,R.string.yes), view -> confirmQuitGroup(d, view)).setNegativeButton(ResourceUtils.getString(context,R.string.no), view -> dismissQuitDialog(d, view));
        d.show();
    }

    /**
     * Includes a checkbox, unchecked by default, whose state confirmDesignGroup passes on as the
     * destroy flag. Unlike the leave dialog, an outside tap closes it.
     */
    protected void showDissolveDialog() {
        final AKeyDialog d = new AKeyDialog(this);
        d.setTip(ResourceUtils.getString(context,R.string.dissolution_group, mGroup.getNickName()));
        d.setCheck(false);
        d.setJournal(ResourceUtils.getString(context,R.string.notify_group_members));
        d.setPositiveButton(ResourceUtils.getString(context,R.string.know), view -> confirmDesignGroup(d, view))
                .setNegativeButton(ResourceUtils.getString(context,R.string.cancel), view -> dismissDesignDialog(d, view));
        d.setCanceledOnTouchOutside(true);
        d.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any cancelled or failed result ends here. For the photo codes 3, 4 and 5 it also clears
        // AKApplication.isPickingPhoto, which the crop branch clears on success.
        if (resultCode != RESULT_OK) {
            if (requestCode == 3 || requestCode == 4 || requestCode == 5) {
                AKApplication.isPickingPhoto = false;
            }
            return;
        }
        if (requestCode == 6) {

            // Request 6 returns the edited group name; an unchanged name sends nothing.
            String groupName = data.getStringExtra("group_name");
            if (!mGroup.getNickName().equals(groupName)) {
                updateGroupSetting("subject", groupName);
            }
        }
        else if(requestCode == 7) {
            // 修改描述
            String description = data.getStringExtra("group_description");
            if (mGroup.getNews() == null || !mGroup.getNews().equals(description)) {
                updateGroupSetting("news", description);
            }
        }
        else if (requestCode == 3) {
            // Gallery pick: when the Uri resolves to a file path, that path is wrapped in a
            // FileProvider Uri before cropping; otherwise the original Uri is used.
            if (data != null) {
                Uri uri = data.getData();
                if(uri != null){
                    String path = FileUtil.getPath(this,uri);
                    if (!TextUtils.isEmpty(path)) {
                        uri = GardeRexUtils.getUriByFileProvider(this,new File(path));
                    }
                }
                else{
                    Log.e("GroupInfoActivity","uri is null");
                    return;
                }
                cropAvatar(uri);
            }
        } else if (requestCode == 4) {
            // Camera capture: the temp picture path from config is wrapped in a FileProvider Uri
            // and sent to crop.
            tempPicFile = new File(AppConfigManager.getInstance().getTempPic());
            Uri uri = GardeRexUtils.getUriByFileProvider(this,tempPicFile);
            cropAvatar(uri);
        } else if (requestCode == 5) {
            AKApplication.isPickingPhoto = false;
            // Uploading needs an effective XMPP connection, so the crop result is dropped with a
            // failure toast otherwise.
            if (!XMPPConnectionManager.Companion.getInstance().isEffective()) {
                Toast.makeText(context, ResourceUtils.getString(context,R.string.update_avatar_fail), Toast.LENGTH_SHORT).show();
                return;
            }
            if (data != null) {
                // "FLAG" says the crop result carries its file path in "data". Otherwise the path
                // is rebuilt the same way cropAvatar chose it, and above API 28 the result Uri or
                // a file Uri for that path is also passed.
                boolean isFromCrop = data.getBooleanExtra("FLAG", false);
                String avatar_absolute_path;
                Uri uri = null;
                if(isFromCrop){
                    avatar_absolute_path = data.getStringExtra("data");
                    Log.i("GroupInfoActivity","avatarUrl path:" + avatar_absolute_path);
                }else{
                    if(Build.VERSION.SDK_INT >Build.VERSION_CODES.P){
                        avatar_absolute_path = FileUtil.getImagePickCropAndroidR();
                        uri = data.getData();
                        if(uri == null){
                            uri = Uri.fromFile(new File(FileUtil.getImagePickCropAndroidR()));
                        }
                    }
                    else{
                        avatar_absolute_path = ImageUtil.generateGroupAvatarAbsolutePath(mGroup.getSimpleName());
                    }
                }
                saveAvatar(avatar_absolute_path,uri,isFromCrop);
            }
        }else if (requestCode == 20) {
            //邀请群成员
            data.getStringArrayListExtra("aim_user_list").size();
        }else if (requestCode == 25){
            // The alias is applied in onEventAsync(GroupAliasEvent), off the main thread, which
            // also dismisses the progress dialog shown here.
            String alias = data.getStringExtra("group_alias");
            if(mGroup != null){
                getIBaseActivity().showPGDialog(null,ResourceUtils.getString(context,R.string.setting_group_alias));
                EventBus.getDefault().post(new GroupAliasEvent(mGroup.getSimpleName(),alias));
            }
        }
    }

    /**
     * Registered in onResume and removed in onPause. When an unstable-call broadcast reports
     * "callstate_destroy", the screen closes. Every other handled action refreshes the screen with
     * ignoreSwitchEvent set, so switch updates made during the refresh send nothing to the server.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(BroadcastActions.ACTION_UNSTABLE_CALL_STATE)){
                UnStableCallInfo unstableCallInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if(unstableCallInfo == null){
                    return ;
                }
                if("callstate_destroy".equals(unstableCallInfo.getState())){
                    finish();
                    return;
                }
            }
            ignoreSwitchEvent = true;
            if(action.equals(BroadcastActions.ACTION_GROUP_INFO_CHANGED)){
                // Group info changes reload the group object from GroupManager; if it no longer
                // exists, the screen closes.
                String s = GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group"));
                mGroup = GroupManager.getInstance().getGroupBySimpleName(s);
                if(mGroup == null){
                    finish();
                    return;
                }else {
                    isOwnerOrManager = mGroup.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
                }
            }
            updateTitleBar();
            refreshGroupView();
            updateNameDrawables();
            ignoreSwitchEvent = false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature must be requested before setContentView, so it comes before
        // the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.group_info_activity);
        init();
    }

    @Override
    public void onDestroy() {
        // Closes any progress dialog still showing, then removes the EventBus registration made in
        // init.
        getIBaseActivity().dismissPGDialog();
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Delivered on a background thread, so the blocking setGroupAlias call stays off the UI
     * thread; view work is posted back with runOnUiThread.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(GroupAliasEvent event){
        String alias = event.alias;
        if(mGroup != null && mGroup.getSimpleName().equals(event.simpleName)){
            GroupAliasIq iq = GroupManager.getInstance().setGroupAlias(mGroup.getSimpleName(),alias);
            runOnUiThread(GroupInfoActivity.this::dismissProgress);
            if(iq == null){
                Log.w("GroupInfoActivity","iq ext is null");
                return;
            }
            String code = iq.result;
            long versionCode = iq.getmGroupVersionCode();
            long groupsVersionCode = iq.getmListVersionCode();
            Log.i("GroupInfoActivity","local g-ver-code:"+mGroup.getmVersionCode()+
                    ",remote-ver-code:"+versionCode+",list-ver-code:"+groupsVersionCode
                    +",result:" + code);
            if("success".equals(code)){
                GroupUser currentUser = mGroup.getMemberByName(AppConfigManager.getInstance().getUsername());
                currentUser.setmNickname(alias);
                // If the server's group version is exactly one ahead of the local one and the list
                // versions pass dontNeedSyncAllGroup with step 1, the change is stored locally;
                // for example local 41 and remote 42. Any other gap triggers a full group list
                // sync.
                if ((versionCode - 1 == mGroup.getmVersionCode()) && StringUtils.dontNeedSyncAllGroup(GroupManager.getInstance().getGroupListVersionCode(), groupsVersionCode, 1)) {
                    mGroup.setmVersionCode(versionCode);
                    GroupManager.getInstance().updateGroupMembersInfoInDB(mGroup);
                    GroupManager.getInstance().updateGroupsListSyncInfo(groupsVersionCode);
                } else {
                    GroupManager.getInstance().syncGroupsListInfo(groupsVersionCode);
                }
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if("success".equals(code)){
                        memberAdapter.notifyDataSetChanged();
                        GroupInfoActivity.this.refreshMyNickname();
                        // For the owner, the owner label shows the new alias, or the member
                        // display name when the alias was cleared.
                        if(mGroup.isOwner(AppConfigManager.getInstance().getUsername())){
                            if (!TextUtils.isEmpty(alias)) {
                                //更新群昵称
                                ownerTxt.setText(alias);
                            }else {
                                GroupUser g = mGroup.getMemberByName(mGroup.getOwner());
                                if(mGroup != null && mGroup.isComplete() && g != null){
                                    ownerTxt.setText(g.getDisplayName());
                                }else{
                                    ownerTxt.setText("");
                                }
                            }
                        }
                    }else{
                        getIBaseActivity().showToast(code);
                    }
                }
            });
        }
    }
    /**
     * Member count changes update the count label and, through it, the receipt status.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberCountEvent event) {
        refreshMemberCount();
    }
    //活动暂停时，注销刷新界面广播
    @Override
    public void onPause() {
        super.onPause();
        try {
            // onResume can finish before registering the receiver, and unregistering an
            // unregistered receiver throws, so the exception is caught and printed.
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //活动继续时，注册刷新界面广播
    @Override
    public void onResume() {
        super.onResume();
        // The screen closes if the group was never loaded or has been removed from GroupManager
        // since, for example after a dissolve.
        if (mGroup == null) {
            Log.w("GroupInfoActivity","object group is null");
            finish();
            return;
        } else {
            if(!GroupManager.getInstance().isGroupExist(mGroup.getSimpleName())){
                Log.w("GroupInfoActivity"," group is destroyed:" +mGroup.getSimpleName());
                finish();
                return;
            }
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_GROUP_REFRESH);
        filter.addAction(BroadcastActions.ACTION_GROUP_UPDATE);
        filter.addAction(BroadcastActions.ACTION_GROUP_INFO_CHANGED);
        filter.addAction(BroadcastActions.ACTION_UNSTABLE_CALL_STATE);
        GardeRexUtils.registerNewReceiver(this,refreshReceiver, filter);
        // Refreshes every section on each resume, since settings may have changed in the screens
        // opened from here.
        refreshGroupView();
        queryMiyunCapacity();
        updateTitleBar();
        updateNameDrawables();
        refreshSpeakFrequency();
    }


    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Nothing beyond the default state is saved; init rebuilds everything from the "aim_group"
        // extra.
        super.onSaveInstanceState(outState);
    }

    /**
     * Loads cloud capacity on the io scheduler through loadCloudCapacity and shows it on the main
     * thread; each call creates a new observer.
     */
    public void queryMiyunCapacity() {
        capacityObserver = new RxObserver<Map.Entry<Long, Long>>() {

            @Override
            public void onNext(Map.Entry<Long, Long> t) {
                showCapacity(t);
            }
        };

        Observable.create(new ObservableOnSubscribe<Map.Entry<Long, Long>>() {
            @Override
            public void subscribe(ObservableEmitter<Map.Entry<Long, Long>> observableEmitter) throws Exception {
                loadCloudCapacity(observableEmitter);
            }
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(capacityObserver);

    }
    /**
     * A successful copy shows a toast and, when the event names a chat target, opens that chat and
     * closes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyGroupEvent event){
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.copy_success_tips));
        if(!TextUtils.isEmpty(event.getWith())) {
            GardeRexUtils.startChatActivity(this, event.getWith(), null, event.getType(), null);
            finish();
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProgressDoneEvent event){
        getIBaseActivity().dismissPGDialog();
    }
    /**
     * Results for other groups are ignored. On success the new id is stored, saved and shown.
     * Failures use the same message rule as updateGroupSetting.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupAkeyIdEvent event){
        if(mGroup != null && mGroup.getSimpleName().equals(event.simpleName)){
            if ("success".equals(event.result)) {
                mGroup.setAkeyId(event.akeyId);
                GroupManager.getInstance().addGroupIntoRamAndDB(mGroup);
                akeyIdTxt.setText(event.akeyId);
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.group_akey_id_modify_success));
            } else {
                String msg = event.result;
                getIBaseActivity().showToast((msg == null || "failed".equals(msg)) ? ResourceUtils.getString(context,R.string.modify_failed) : msg);
            }
        }
    }
    /**
     * Events with a null simple name are ignored; others refresh only when they name this group.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event){
        if(event.simpleName == null){
            Log.w("GroupInfoActivity","simple is null,ignore this event");
            return;
        }
        if(mGroup != null && mGroup.getSimpleName().equals(event.simpleName)) {
            refreshGroupInfo();
        }
    }
    /**
     * Counts of zero or less are ignored; any positive count refreshes the member sections,
     * whichever group it concerns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupCountChangeEvent event){
        if(event.getCount()<=0){
            Log.w("GroupInfoActivity","simple maxCount is error,ignore this event");
            return;
        }
        if(mGroup != null) {
            refreshGroupInfo();
        }
    }
    /**
     * Nickname changes in this group redraw both grids and, when the owner changed name, the owner
     * label.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberNicknameEvent event){
        Log.i("GroupInfoActivity","member g-nick changed:"+event.groupSimpleName+","+event.memberName);
        if (mGroup != null && mGroup.getSimpleName().equals(event.groupSimpleName)) {
            if(memberAdapter != null){
                memberAdapter.notifyDataSetChanged();
            }
            if(attentionAdapter != null){
                attentionAdapter.notifyDataSetChanged();
            }
            if(mGroup.isOwner(event.memberName)){
                ownerTxt.setText(mGroup.getMemberByName(event.memberName).getDisplayName());
            }
        }else{
            if (mGroup != null) {
                Log.w("GroupInfoActivity","other:" + mGroup.getName() + "," + mGroup.getMemberByName(event.memberName));
            } else {
                Log.w("GroupInfoActivity","group is null ");
            }
        }
    }
    /**
     * The hint is shown only when the add request was started from this screen; any successful add
     * refreshes the member sections.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberAddEvent event){
        String res = event.getmAddResult();
        String hint = event.getmResultHintConet();
        String comes = event.getComes();
        if(hint != null && "GroupInfoActivity".equals(comes)){
            getIBaseActivity().showToast(hint);
        }
        if("success".equals(res)){
            refreshGroupInfo();
        }
    }
    /**
     * Every hint is shown, and a "success" result refreshes the member sections.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupOpResultEvent event){
        String res = event.result;
        String hint = event.hint;
        if(hint != null){
            getIBaseActivity().showToast(hint);
        }
        if("success".equals(res)){
            refreshGroupInfo();
        }
    }

    /**
     * Only changes for members of this group redraw the grids; the owner label follows the owner's
     * display name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberChangeEvent event){
        String memberName = event.memberName;
        if(mGroup == null || (memberName == null)){
            return;
        }
        if(GroupManager.getInstance().isMemberInGroupByName(memberName,mGroup.getName())){
            if(memberAdapter != null){
                memberAdapter.notifyDataSetChanged();
            }
            if(attentionAdapter != null){
                attentionAdapter.notifyDataSetChanged();
            }
            if(mGroup.isOwner(memberName)){
                ownerTxt.setText(mGroup.getMemberByName(memberName).getDisplayName());
            }
        }
    }
    /**
     * Redraws the avatar and closes the upload progress dialog shown by uploadAvatar.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AvatarRefreshEvent event){
        GlideImageManager.getInstance().displayGroupAvatar(mGroup, avatarImg);
        getIBaseActivity().dismissPGDialog();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StorageDayEvent event) {
        refreshStorageDays();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupStateEvent event){
        refreshGroupView();
    }

    /**
     * Event types 1, 2 and 3 for this group close the screen; other types and other groups are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupDismissEvent dismissEvent){
        if (mGroup == null || dismissEvent == null) {
            return;
        }
        int eventType = dismissEvent.getmEventType();
        if (!mGroup.getSimpleName().equals(dismissEvent.getmGroupSimpleName())) {
            return;
        }
        if (1 == eventType || 3 == eventType || 2 == eventType) {
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent changedEvent) {
        final Group group = changedEvent.group;
        if (group == null) {
            return;
        }
        // Only this group's event resets the switches, but frequency and storage labels are
        // refreshed for every such event.
        if (group.getSimpleName().equals(mGroup.getSimpleName())) {// 只有是这个 group 的事件才 refresh
            refreshGroupView();
        }
        refreshSpeakFrequency();
        refreshStorageDays();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        final Group group = event.getGroup();
        // Composed avatars for other groups are ignored, matched by full group name.
        if (!group.getName().equals(mGroup.getName())) {
            return;
        }
        GlideImageManager.getInstance().displayGroupAvatar(mGroup, avatarImg);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PublicGroupEvent event) {
        updatePublicGroupLayout();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ProhibitInfoEvent event){
        // Owners and managers see every listed row; others lose them when the group prohibits
        // showing info. The publish row also stays hidden when screenshots are supported, as in
        // init.
        int notAdminVisibility = event.getProhibit()?View.GONE:View.VISIBLE;
        int ret = isOwnerOrManager?View.VISIBLE:notAdminVisibility;
        updatePublicGroupLayout();
        findViewById(R.id.qr_code).setVisibility(ret);
        findViewById(R.id.ll_group_info_all).setVisibility(ret);
        findViewById(R.id.ll_group_info_owner).setVisibility(ret);
        findViewById(R.id.asim_id_layout).setVisibility(ret);
        findViewById(R.id.ll_group_info_publish).setVisibility(AppConfigManager.getInstance().supportScreenshot()?View.GONE:ret);
        findViewById(R.id.chat_msg_banned_layout).setVisibility(ret);
        findViewById(R.id.ll_member_hide).setVisibility(ret);
        findViewById(R.id.ll_group_info_enter).setVisibility(ret);
        findViewById(R.id.ll_group_info_prohibited).setVisibility(ret);
        findViewById(R.id.ll_group_nickname_prohibited).setVisibility(ret);
        findViewById(R.id.llForbiddenCheckGroupMemInfo).setVisibility(ret);
        findViewById(R.id.llForbiddenBurn).setVisibility(ret);
        findViewById(R.id.chat_msg_black_board_layout).setVisibility(ret);
        findViewById(R.id.ll_group_info_remote_burn).setVisibility(ret);
        findViewById(R.id.ll_group_info_search_by_asid).setVisibility(ret);
        findViewById(R.id.share_group_card).setVisibility(ret);
        findViewById(R.id.group_cap_layout).setVisibility(ret);
        findViewById(R.id.transfer_group_owner_layout).setVisibility(ret);
        findViewById(R.id.llAllowMembersVote).setVisibility(ret);
        findViewById(R.id.ll_leave_group_remind).setVisibility(ret);
        findViewById(R.id.llAllSendCard).setVisibility(ret);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupStatusEvent event){
        Group g = event.getGroup();
        // The event applies when it carries the same object or a group with the same name.
        if(mGroup != g && mGroup.getName().equals(g.getName()) == false){
            Log.w("GroupInfoActivity","not this group");
            return;
        }
        updateMemberVisibility();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LevelGroupRemindInfoEvent event){
        Group g = event.getGroup();
        if(mGroup != g && mGroup.getName().equals(g.getName()) == false){
            Log.w("GroupInfoActivity","not this group");
            return;
        }
        // Updated without firing the listener, so the server is not asked to store a value that
        // came from it.
        leaveRemindBtn.setCheckedImmediatelyNoEvent(g.isLeaveGroupRemind());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyVisibilityEvent event){
        // Re-evaluates copy permission, for example after a role change, and refreshes the member
        // grid and storage labels.
        copyGroupTxt.setVisibility(canCreateGroup() ? View.VISIBLE : View.GONE);
        memberAdapter.notifyDataSetChanged();
        refreshStorageDays();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NicknameProhibitEvent event){
        // Non-managers lose the nickname row when nicknames are prohibited. The switch is set with
        // its listener active but ignoreSwitchEvent set, so the listener skips and clears the flag
        // instead of sending a change.
        int visibility = event.getProhibit()?View.GONE:View.VISIBLE;
        visibility = isOwnerOrManager?View.VISIBLE:visibility;
        ignoreSwitchEvent = true;
        nicknameProhibitedBtn.setChecked(event.getProhibit());
        ignoreSwitchEvent = false;
        setNicknameLayout.setVisibility(visibility);
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MembersVoteEvent event){
        // The switch is set with its listener active; the vote listener sees the flag and skips
        // sending.
        ignoreSwitchEvent = true;
        allowMembersVoteBtn.setChecked(event.getAllow());
        ignoreSwitchEvent = false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnSupportEvent event) {
        // Shows or hides the forbid-burn row to match the reported burn support.
        if (event.getSupport()) {
            forbiddenBurnLayout.setVisibility(View.VISIBLE);
        } else {
            forbiddenBurnLayout.setVisibility(View.GONE);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoEvent event){
        Group g = event.getGroup();
        if(mGroup != g && mGroup.getName().equals(g.getName()) == false){
            Log.w("GroupInfoActivity","not this group");
            return;
        }
        // Same group match as the other group-carrying events; only member visibility is
        // re-applied.
        updateMemberVisibility();
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnChangedEvent event) {
        Group g = event.getGroup();
        if(mGroup != g && mGroup.getName().equals(g.getName()) == false){
            Log.w("GroupInfoActivity","not this group");
            return;
        }
        // The switch reads mGroup, not the event's group object, after the name match.
        forbiddenBurnBtn.setCheckedImmediatelyNoEvent(mGroup.isForbiddenBurn());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SignStatusEvent event){
        setSignStatus(event.getOpen());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupHolder event){
        // Updates the send-card switch from the event's group without firing its listener.
        Group g = event.getGroup();
        if(mGroup != g && mGroup.getName().equals(g.getName()) == false){
            Log.w("GroupInfoActivity","not this group");
            return;
        }
        sendCardBtn.setCheckedImmediatelyNoEvent(g.isAllowSendCard());
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MucAudioEvent event){
        // Without MUC audio the row is hidden; managers get it visible and enabled; members see it
        // only when the group has MUC on, and disabled.
        if(!AppConfigManager.getInstance().isCanMucAudio()) {
            setMucVisibility(false);
        } else if(isOwnerOrManager){
            setMucVisibility(true);
            mucMemberBtn.setEnabled(true);
        }else{
            if(mGroup != null) {
                setMucVisibility(mGroup.isGroupMuc());
            }
            mucMemberBtn.setEnabled(false);
        }
    }

    /**
     * Sends the group's push setting to the server in the background and puts the switch back on
     * the main thread unless the server confirms.
     */
    public class PushStatusTask extends AsyncTask<Void, Void, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Returns "failed" without a usable connection. It sends a PushStatusStanza with "open" or
         * "close" and waits up to Smack's default reply timeout for the reply with the same stanza
         * id. A timeout or exception returns null; otherwise it returns "success" or "failed".
         */
        protected String sendPushStatus(Void... params) {
            XMPPConnectionManager.Companion companion = XMPPConnectionManager.Companion;
            if (!companion.getInstance().isEffective()) {
                return "failed";
            }
            XMPPConnection conn = companion.getInstance().getConnection();
            String mucJid = mGroup.getName();
            String status = mGroup.getPushStatus() ? "open" : "close";
            try {
                Stanza iq = new PushStatusStanza(mucJid, status);
                // The collector is created before sending so a fast reply is not missed, and it is
                // cancelled in the finally block whatever happens.
                StanzaCollector collector = conn.createStanzaCollector(new StanzaIdFilter(iq.getStanzaId()));
                PushStatusStanza req;
                try {
                    conn.sendStanza(iq);
                    req = collector.nextResult(SmackConfiguration.getDefaultReplyTimeout());
                } finally {
                    collector.cancel();
                }
                if (null == req) {
                    Log.i("GroupInfoActivity","server_unavaiable");
                    return null;
                }
                if (req.isSuccess()) {
                    return "success";
                }
                return "failed";
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("GroupInfoActivity","exception");
                return null;
            }
        }

        /**
         * Anything other than "success", including null, flips the switch back without firing the
         * listener and stores that restored state on the group.
         */
        protected void handlePushResult(String result) {
            if ("success".equals(result)) {
                Log.i("GroupInfoActivity","result is success");
            } else {
                Log.i("GroupInfoActivity","result is " + result);
                pushBtn.setCheckedImmediatelyNoEvent(!mGroup.getPushStatus());
                mGroup.setPushStatus(pushBtn.isChecked());
            }
            super.onPostExecute(result);
        }

        @Override
        protected String doInBackground(Void... params) {
            // Runs on the background thread; onPostExecute then hands the string to
            // handlePushResult on the main thread.
            return sendPushStatus(params);
        }

        @Override
        protected void onPostExecute(String result) {
            handlePushResult(result);
        }
    }
}
