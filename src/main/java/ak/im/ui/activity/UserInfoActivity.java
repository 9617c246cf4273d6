/*
 * Shows one user's profile, chosen by the "aim_user" intent extra, in one of three display modes:
 * 0 for a contact, 1 for a stranger, 2 for the signed-in user. init() picks the mode and the User
 * from UserManager, finds and wires the views, binds the core service and registers a
 * close-broadcast receiver. refreshUserInfoViews() then fills the views and sets visibility by
 * mode, and runs again from the handler, from broadcasts and from EventBus events when user data
 * changes. Stranger details are fetched on an async EventBus thread. Online state comes from the
 * presenter through refreshUserOnlineByPair. On creation the screen posts UserInfoOpenedEvent so
 * any older instance closes, which keeps one profile screen open.
 */
package ak.im.ui.activity;

import aidl.ICoreService;

import app.im.BroadcastActions;
import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.module.Notice;
import ak.im.module.Role;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ClickGuard;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.P2pCallHelper;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import ak.im.utils.StringUtils;
import app.presenter.impl.UserInfoPresenterImpl;
import ak.smack.UserQueryResult;
import ak.view.AKeyDialog;

import app.ui.adapter.LabelAdapter;
import app.ui.adapter.OrgDepAdapter;
import app.event.CopyVisibilityEvent;
import app.event.FinishActivityEvent;
import event.PresenceChangedEvent;
import event.QueryStrangerEvent;
import event.OnlineStateChangedEvent;
import app.event.ShowPhoneChangedEvent;
import app.event.AddFriendForbiddenEvent;
import event.UserInfoChangedEvent;
import event.UserInfoOpenedEvent;
import event.UserRemovedEvent;
import event.VoipSupportChangedEvent;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;
import com.google.android.flexbox.FlexWrap;
import com.google.android.flexbox.FlexboxLayoutManager;

import flavor.BuildFlavor;

import contract.IUserInfoView;

import kotlin.Unit;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

import presenters.UserInfoPresenter;

import rx.RxObserver;

import app.task.AddNickNameTask;

import com.uber.autodispose.AutoDisposeConverter;

/**
 * Implements IUserInfoView so the presenter can get the shown user, the activity and a lifecycle
 * binding, and can push online state back.
 */
public class UserInfoActivity extends SwipeBackActivity implements IUserInfoView{
    private View headLayout;
    private ImageView avatarImage;  //头像
    private ImageView sexIcon;
    private ImageView modIcon;
    private TextView nicknameText;  //用户nickname
    private TextView serverIdText;
    private TextView signatureText;  //用户签名
    private TextView locationText;  //用户地区
    private TextView cellphoneText;
    private ImageView authImage;
    private TextView accountStatusText;
    private LinearLayout addressLayout;
    private RelativeLayout emailLayout;
    private LinearLayout orgLayout;
    private RelativeLayout phoneLayout;
    private Button addUserButton;   //添加用户按钮
    private Button videoCallButton; //视频通话按钮
    private Button unstableButton; //不稳定聊天
    private Button unstableGrayButton; //灰色不稳定聊天
    private Button voipButton;    //voip button
    private TextView titleText;  //标题栏
    private ImageView moreOptImage;  //更多操作菜单图标
    private View moreButtonView;
    private TextView emailText;   //email
    private TextView orgText;
    private RecyclerView orgDepartmentList;
    private OrgDepAdapter groupAdapter;
    private ImageView identificationImage;
    private TextView identificationText;
    private TextView asimIdText;
    private TextView onlineStatusText;
    private View onlineStatusView;

    private LinearLayout serverLayout;
    private LinearLayout boxLayout;
    private TextView boxIdText;
    private Button chatButton;
    /**
     * 0 contact, 1 stranger, 2 self. init() sets it, and most refresh methods read it to choose
     * which rows and buttons show.
     */
    private int displayMode = 0;  //默认为friend模式
    private LinearLayout friendOperLayout; //好友操作按钮
    private RecyclerView labelList;
    private LinearLayout remarkLayout;
    private LinearLayout labelLayout;
    private LinearLayout labelContainer;
    private LabelAdapter labelAdapter;
    private LinearLayout asimIdLayout;
    private View bottomView;
    private TextView nicknameRemarkText;
    /**
     * Role of the shown user, package-private because StrangerCheckObserver reads it. The async
     * stranger query and CopyVisibilityEvent replace it.
     */
    Role role;
    /**
     * Package-private for StrangerCheckObserver. init() finishes the activity when this cannot be
     * resolved, and a user-modified broadcast may replace it.
     */
    User mUser = null;
    /**
     * JID from the "aim_user" extra. It is read again on every init(), including the one run from
     * onNewIntent.
     */
    private String aimJid = null;
    private Notice notice = null;
    /**
     * Group key from the launching intent, passed to the presenter's stranger query.
     */
    private String groupNameKey = null;
    /**
     * Set once the AKCoreService binding connects and passed to UnstableChatManager, so it is
     * still null if an unstable chat starts before the connection.
     */
    protected ICoreService coreService=null;
    protected boolean serviceBound=false;
    private final int requestCode = 1;
    /**
     * Shared by both unstable-chat buttons. init() disposes the previous one before making a new
     * one, and onDestroy disposes it too.
     */
    private RxObserver unstableChatObserver;
    /**
     * Created in onCreate before init(), because init() may request online state from it.
     */
    UserInfoPresenter presenter;

    /**
     * True only while the handler is running refreshUserInfoViews().
     */
    boolean handlingMessage = false;
    /**
     * Turns the AKCoreService binder into the ICoreService proxy. A disconnect clears only
     * coreService.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.i(TAG, "connect asimcoreservice  OK");
            coreService = ICoreService.Stub.asInterface(service);
            serviceBound =true;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            coreService=null;
        }
    };

    /**
     * Set only after init() registers aimUserReceiver. onDestroy uses it to decide whether to
     * dispose, unbind and unregister, since init() can finish early before any of that.
     */
    private boolean receiverRegistered = false;//是否注册了此广播
    /**
     * Created with the activity, so it runs on the main thread. Message 1, sent by
     * loadUserFromJid, redraws the whole profile, and other codes are ignored.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    handlingMessage = true;
                    refreshUserInfoViews();
                    handlingMessage = false;
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Shows the cancelled-account label when the status string equals the CANCELEDUSER enum name.
     * For a stranger (mode 1) it also hides the add button, so a cancelled account cannot be
     * added. It runs after init and again after the async stranger query and user-change events,
     * because the status can arrive later.
     */
    private void refreshAccountStatus(){
        if (Garderex.UserStatusType.CANCELEDUSER.name().equals(mUser.getAccountStatus())) {//账号已注销
            accountStatusText.setVisibility(View.VISIBLE);
            if(displayMode == 1){
                addUserButton.setVisibility(View.GONE);
            }
        }else {
            accountStatusText.setVisibility(View.GONE);
        }
    }

    private static final String TAG = "UserInfoActivity";

    /**
     * Sends a subscription request to aimJid with the user's display name and optional
     * verification text. Any exception becomes a failure toast and does not propagate to
     * onActivityResult.
     */
    private void addUserWithTips(String tips, boolean mustAdd) {
        try {
            Log.i(TAG, "adduser tips:" + tips);
            UserManager.getInstance().createSubscriber(aimJid, mUser.getDisplayName(), tips);
                this.getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.add_new_user));
        } catch (Exception e) {
            e.printStackTrace();
            this.getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.add_new_user_failure));
        }
    }
    /**
     * Toggles the icon and its wider touch area together, so a hidden menu leaves no tappable
     * region.
     */
    private void setMoreButtonsVisibility(int visibility) {
        moreOptImage.setVisibility(visibility);
        moreButtonView.setVisibility(visibility);
    }

    /**
     * A tap copies textView's text as it reads at tap time, not at bind time. throttleFirst keeps
     * only the first tap in each 200 ms window, so a quick double tap gives one copy and one
     * toast.
     */
    private void bindCopyOnClick(final View view, final TextView textView) {
        RxView.clicks(view).throttleFirst(200, TimeUnit.MILLISECONDS).subscribe(new RxObserver(){
            @Override
            public void onNext(@NonNull Object o) {
                ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                cmb.setPrimaryClip(ClipData.newPlainText("Label", textView.getText()));
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.copy_to_clipboard));
            }
        });
    }

    /**
     * Has three outcomes. A null mUser logs and leaves the views as they are. A null or empty
     * label list shows the "unset" text. Otherwise the list shows and the labels go to the
     * adapter.
     */
    private void refreshLabels() {
        if (mUser == null) {
            Log.e(TAG, "user label is not set mUser == null");
            return;
        }
        TextView labelsUnsetText = findViewById(R.id.tv_labels_unset);
        if (mUser.getLabelArray() == null) {
            labelList.setVisibility(View.GONE);
            labelsUnsetText.setVisibility(View.VISIBLE);
            Log.w(TAG, "mUser.getLabelArray() == null ");
            return;
        }
        if (mUser.getLabelArray().isEmpty()) {
            labelList.setVisibility(View.GONE);
            labelsUnsetText.setVisibility(View.VISIBLE);
        } else {
            labelList.setVisibility(View.VISIBLE);
            labelsUnsetText.setVisibility(View.GONE);
            // This runs on every refresh; LabelAdapter decides whether the data is appended or
            // replaced.
            labelAdapter.addData(mUser.getLabelArray());
        }
    }

    /**
     * A Flexbox manager with WRAP lays labels out in rows that wrap when full. This must run
     * before refreshLabels, which uses labelList and labelAdapter.
     */
    private void initLabelList() {
        labelContainer = findViewById(R.id.ll_label_layout);
        labelList = findViewById(R.id.rv_labels);
        FlexboxLayoutManager layoutManager = new FlexboxLayoutManager(this);
        layoutManager.setFlexWrap(FlexWrap.WRAP);
        labelList.setLayoutManager(layoutManager);
        labelAdapter = new LabelAdapter(this, false);
        labelList.setAdapter(labelAdapter);
    }

    /**
     * Runs first in init() so titleText exists before the mode branch sets its text. The back
     * arrow and the title both close the screen. The more icon and its wider view both open
     * MoreUserInfoActivity for aimJid.
     */
    private void initTitleBar() {
        doNotRefreshTitle = true;
        ((ImageView) findViewById(R.id.iv_back_translucent)).setOnClickListener(v -> onBackClick(v));
        titleText = findViewById(R.id.tv_title_main_translucent);
        titleText.setOnClickListener(v -> onTitleClick(v));

        moreOptImage = findViewById(R.id.iv_other_opt_translucent);
        moreButtonView = findViewById(R.id.more_btn);
        moreOptImage.setOnClickListener(v -> onMoreClick(v));
        moreButtonView.setOnClickListener(v -> onMoreClick(v));

    }

    /**
     * Video counts as supported only when both VoIpManager checks pass. If either fails, init()
     * and refreshSecurityButtons hide the video-related buttons.
     */
    private boolean isVideoSupported(){
        return (VoIpManager.getInstance().isSupportVideoMcu()&& VoIpManager.getInstance().isThreeTeeVideoServer());
    }
    /**
     * Decides whether tapping the number opens the call/SMS/copy sheet. Nothing happens when the
     * system-wide setting is off. When user-level control is on, the sheet opens only if this user
     * shares their number. When user-level control is off, it always opens. refreshPhoneText
     * follows the same rules for what it shows.
     */
    private void onPhoneClick(View v) {
        if(AppConfigManager.getInstance().isShowNumberToFriendBySystem()){//全局开启显示给好友手机号
            if(AppConfigManager.getInstance().isAllowShowNumberToFriendByUser()){//用户是否允许显示给好友手机号
                if(mUser.isShowPhoneNumber()){
                    popupWindow();
                }
            }else{
                popupWindow();
            }
        }

    }

    /**
     * Goes through startChat, which opens a chat only for a JID in contacts.
     */
    private void onChatClick(View v) {
        startChat(aimJid);
    }

    /**
     * Starts a call to the user's name. Both true flags go straight to
     * GardeRexUtils.prepareAVCall.
     */
    private void onVideoCallClick(View v) {
        GardeRexUtils.prepareAVCall(this, mUser.getName(),true,true);
    }
    private void dismissAlertDialog(View view){
        this.getIBaseActivity().dismissAlertDialog();
    }
    /**
     * Handles the VoIP button, checking in this order: no user; offline-server mode, which shows a
     * dialog; a box account, which shows an alert with its box id; the assistant or the signed-in
     * user, which opens WebViewActivity instead; then a fast double-click guard before the backend
     * permission check.
     */
    private void onUnstableCallClick(View v) {
        if(mUser==null) return;
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return;
        }
        // length > 1 rules out names with nothing after '#'. For example, "dev#".split("#") gives
        // ["dev"], while "dev#42" gives ["dev","42"] and the box id "42", so index 1 is always
        // present below.
        if ( mUser.getName().contains("#")&&mUser.getName().split("#").length>1) {
            String boxId=mUser.getName().split("#")[1];
            this.getIBaseActivity().showAlertDialog(
                    ResourceUtils.getString(context,R.string.box_content_21,boxId),
                    ResourceUtils.getString(context, R.string.submit),
                    view -> dismissAlertDialog(view),
                    true);
                return;
        }
        if(GardeRexUtils.isAKeyAssistant(aimJid)||UserManager.getInstance().isUserMebyJID(aimJid)){
            Intent intent=new Intent(context, WebViewActivity.class);
            intent.putExtra("purpose","0a9605c6e4f5d5b4");
            startActivity(intent);
            return;
        }
        if (!ClickGuard.isFastDoubleClick()) {
            checkPermissionThenChat(v);
        }
    }

    /**
     * Runs on an IO thread (see onAddFriendClick) and blocks on a server query. Names with the box
     * splicer use the map lookup; other names use the single-user query. Both paths return 0,
     * never null, when nothing comes back, so StrangerCheckObserver's size > 0 check can always
     * unbox.
     */
    private static Integer getStrangerCount(String s){
        if(StringUtils.isContainsSplicer(s)){
            //boxid
            HashMap<String,User> userHashMap=UserManager.getInstance().getStrangerFromServer(s);
            if(userHashMap!=null&&userHashMap.size()>0) return userHashMap.size();
            return 0;
        }
        //非boxid
        Integer count = 0;
        UserQueryResult qr = UserManager.getInstance().getAStrangerFromServer(s);
        if (qr != null && qr.getmQueryedUsers() != null) {
            Log.d(TAG, "the user size is :" + qr.getmQueryedUsers().size());
            count = qr.getmQueryedUsers().size();
        }
        return count;
    }

    /**
     * Offline-server mode blocks adding unless the screen was opened by a scan ("is_scan_add"
     * true). A user who is both a friend and the signed-in user gets no action.
     */
    private void onAddFriendClick(View v) {
        if (!getIntent().getBooleanExtra("is_scan_add", false)) {
            if (AppConfigManager.getInstance().isOffServerModel()) {
                GardeRexUtils.showServerOffDialog(this);
                return;
            }
        }
        if (UserManager.getInstance().isMyFriend(mUser.getJID()) && UserManager.getInstance().isUserMebyJID(mUser.getJID())) {
            return;
        }
        // The lookup is subscribed on Schedulers.io and observed on the main thread. This keeps
        // the network call off the UI thread and lets StrangerCheckObserver touch views and start
        // activities.
        Observable<Integer>observable=Observable.just(StringUtils.getUserNameByJid(aimJid))
                .map(it -> getStrangerCount(it));
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new StrangerCheckObserver(this));
    }

    /**
     * Opens ImageActivity with the resolved original avatar URL, plus the group key when the
     * launching intent carried one. An empty URL shows a "no avatar" toast instead.
     */
    private void onAvatarClick(View v) {
        Intent intent = new Intent();
        String imgUrl=GlideImageManager.getInstance().getRealUrl(mUser.getHeadImgOrignal());
        if (mUser != null) {
            intent.putExtra("image_uri", imgUrl);
            String group_name_key = getIntent().getStringExtra("group_name_key");
            if (group_name_key != null) {
                intent.putExtra("group_name_key", group_name_key);
            }
            if(null==aimJid||null==mUser||TextUtils.isEmpty(imgUrl)){
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.not_set_avatar));
                return;
            }
            intent.setClass(context, ImageActivity.class);
            startActivity(intent);
        }
    }

    /**
     * Opens UserInfoModActivity with mod type 8 and the current remark, or "" when there is none.
     * The result comes back to onActivityResult as request code 8.
     */
    private void onEditRemarkClick(View v) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserInfoModActivity.class);
        if (mUser != null) {
            intent.putExtra("from_name", mUser.getName());
        }
        intent.putExtra("mod_type", 8);
        intent.putExtra("nicknameremark", mUser.getRemarkNickName() == null ? "" : mUser.getRemarkNickName());
        startActivityForResult(intent, 8);
    }

    /**
     * Customer-service JIDs keep the current mUser; other JIDs reload it by their name part. The
     * redraw is queued as handler message 1 instead of being called directly.
     */
    private void loadUserFromJid() {
        if (aimJid == null || !aimJid.contains("customerservice")) {
            String name = StringUtils.getUserNameByJid(aimJid);
            mUser = UserManager.getInstance().getUserByName(name, true);
        }
        mainHandler.sendEmptyMessage(1);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onTitleClick(View v) {
        finish();
    }

    private void onMoreClick(View v) {
        Intent intent = new Intent();
        intent.putExtra("aim_user", aimJid);
        intent.setClass(this, MoreUserInfoActivity.class);
        startActivity(intent);
    }

    /**
     * Callback from the backend permission check. When confirmed, it first dismisses the approval
     * dialog stored as a tag on the root view. In both cases it then places a P2P call to mUser
     * with mode 1.
     */
    private Unit onCallConfirmed(View rootView,Boolean confirmed){
        if(confirmed) {
            AKeyDialog dialog = (AKeyDialog) (rootView.getTag(R.id.tv_approval_key));
            dialog.dismiss();
        }
        (new P2pCallHelper(this.getIBaseActivity(), mUser,1)).makeCall();
        return null;
    }

    /**
     * Dismisses the full-window sheet first so it does not stay over the dialer.
     */
    private void onCallPhoneClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        GardeRexUtils.startCallPhone(getIBaseActivity(),mUser.getPhone());
    }

    /**
     * Copies the displayed text, so it includes any contact-name suffix added by refreshPhoneText.
     */
    private void onCopyPhoneClick(View v) {
        getIBaseActivity().dismissFullWindowDialog();
        ClipboardManager cmb = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setPrimaryClip(ClipData.newPlainText("Label", cellphoneText.getText()));
        getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.copy_to_clipboard));
    }

    /**
     * Dismisses the sheet, then opens the SMS composer for the user's phone with no preset body.
     */
    private void onSendSmsClick(final View v) {
        getIBaseActivity().dismissFullWindowDialog();
        GardeRexUtils.startSendSMS(this, mUser.getPhone(), null);
    }


    /**
     * rootView is passed through so onCallConfirmed can read the dialog tag set on it.
     */
    private void checkPermissionThenChat(View rootView) {
        GardeRexUtils.checkBackendPermission(this, rootView, (event)-> onCallConfirmed(rootView,event));
    }

    private void loadAvatar(User user) {
        GlideImageManager.getInstance().displayUserAvatar(user, avatarImage);
    }

    /**
     * With security on, a non-assistant user gets the active unstable button when video is
     * supported and the gray one otherwise. The assistant loses the video button, and VoIP follows
     * the global flag. With security off, video and both unstable buttons hide, and VoIP shows
     * only for the assistant. The flavor check runs last, so it overrides both branches.
     */
    private void refreshSecurityButtons(){
        if (AKeyManager.isSecurity()) {
            if(!GardeRexUtils.isAKeyAssistant(aimJid)){
                if(isVideoSupported()){
                    unstableButton.setVisibility(View.VISIBLE);
                    unstableGrayButton.setVisibility(View.GONE);
                }else{
                    unstableButton.setVisibility(View.GONE);
                    unstableGrayButton.setVisibility(View.VISIBLE);
                }
            }else{
                videoCallButton.setVisibility(View.GONE);
            }
            refreshVoipVisibility();
        } else {
            unstableButton.setVisibility(View.GONE);
            videoCallButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
            if(!GardeRexUtils.isAKeyAssistant(aimJid)){
                voipButton.setVisibility(View.GONE);
            }else{
                voipButton.setVisibility(View.VISIBLE);
            }
        }

        if(BuildFlavor.CantShowUnstable()){
            unstableButton.setVisibility(View.GONE);
            unstableGrayButton.setVisibility(View.GONE);
        }
    }
    /**
     * Because && binds tighter than ||, the outer test passes either for the signed-in user or for
     * any JID in the contact map. The mod icon then shows only when a binding id is non-empty; if
     * it is empty, visibility is left as it is. Registered as the security-change listener and
     * called on every resume, so the buttons follow the current security state.
     */
    private void refreshVerifiedIcon() {
        if (mUser != null && AppConfigManager.getInstance().getUsername().equals(mUser.getName())
                || UserManager.getInstance().contactersContainsKey(aimJid)) {
            if (mUser != null && mUser.getBindingID() != null && mUser.getBindingID().length() > 0) {
                modIcon.setVisibility(View.VISIBLE);
            }
        } else {
            modIcon.setVisibility(View.GONE);
        }
        refreshSecurityButtons();
    }

    /**
     * Runs from onCreate and again from onNewIntent. A missing aimJid, or one starting with
     * "operator", finishes the screen. The mode comes from comparing the JID's name with the
     * signed-in username and the contact map. userMode mirrors it for presence (1 contact, 2
     * stranger) and stays unchanged for self, which is 0 on the first run.
     */
    private void init() {
        this.aimJid = getIntent().getStringExtra("aim_user");
        initTitleBar();
        Log.d(TAG, "modify user key,jid:" + aimJid);
        if (!TextUtils.isEmpty(aimJid) && !aimJid.startsWith("operator")) {
            // Moves the translucent title bar below the status bar, because onCreate asks for a
            // full-screen, layout-stable window.
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) findViewById(R.id.rv_title_bar_translucent).getLayoutParams();
            flp.topMargin = ScreenUtils.getStatusBarHeight(context);
            String name = UserManager.getInstance().getUserNameByJid(aimJid);
            if (AppConfigManager.getInstance().getUsername().equals(name)) {
                this.displayMode = 2;
            } else if (UserManager.getInstance().contactersContainsKey(name)) {
                this.displayMode = 0;
                userMode = 1;
            } else {
                userMode = 2;
                this.displayMode = 1;
            }

            groupNameKey = getIntent().getStringExtra("group_name_key");
            if (displayMode == 0) {  //present/friend
                // Contacts store the assistant under the "customerservice" key, not under its JID.
                if (GardeRexUtils.isAKeyAssistant(aimJid)) {
                    mUser = UserManager.getInstance().getUserIncontacters("customerservice");
                } else {
                    mUser = UserManager.getInstance().getUserIncontacters(aimJid);
                }
                titleText.setText(ResourceUtils.getString(context,R.string.friend_profile));
            } else if (displayMode == 1) {
                // Box accounts are looked up by their full name. Others use the part of the JID
                // before '@', so "alice@host" becomes "alice".
                if(StringUtils.isContainsSplicer(name)){//设备#数字boxid
                    mUser=UserManager.getInstance().getOneStrangerByName(name,true);
                }else{
                    String userName = aimJid.split("@")[0];
                    mUser=UserManager.getInstance().getOneStrangerByName(userName,true);
                }
                // Unless the caller passes query_his_info false, this posts a QueryStrangerEvent.
                // onEventAsync handles it here on a background thread. onCreate registers with
                // EventBus before init(), so this instance receives it.
                if(getIntent().getBooleanExtra("query_his_info",true)){
                    EventBus.getDefault().post(new QueryStrangerEvent(aimJid));
                }
                titleText.setText(ResourceUtils.getString(context,R.string.users_info));
            } else if (displayMode == 2) {
                titleText.setText(ResourceUtils.getString(context,R.string.users_info));
                mUser = UserManager.getInstance().getUserMe();
                if (mUser == null)
                    Log.d(TAG, "me mode, user is null .");
            } else {
                Log.i(TAG, "other situation");
                mUser = UserManager.getInstance().getUserInfoByJid(aimJid);
            }
            // Every later step reads mUser, so a user that cannot be resolved closes the screen
            // here.
            if (mUser == null) {
                Log.w(TAG, "null user finish activity");
                finish();
                return;
            }
            Log.d(TAG, "user:" + mUser.toString() + ", mode: " + displayMode+",role is "+mUser.getUser_role_id());
            avatarImage = (ImageView) findViewById(R.id.user_avatar_img);
            nicknameRemarkText = findViewById(R.id.nickname_remark_txt);

            this.headLayout=this.findViewById(R.id.fl_head);
            this.identificationImage=this.findViewById(R.id.identification_img);
            this.identificationText=this.findViewById(R.id.identification_txt);
            if(mUser!=null) {
                // The role is read from local data and may be null; refreshIdentification handles
                // null by hiding the badge.
                this.role= RoleManager.getInstance().getRoleByIdFromDam(this.mUser.getUser_role_id());
            }
            // Must come after identificationImage and identificationText are assigned just above.
            refreshIdentification();
            nicknameText = (TextView) findViewById(R.id.user_nickname_txt);
            nicknameText.setTextIsSelectable(true);
            sexIcon= (ImageView) findViewById(R.id.sex_icon);
            modIcon = (ImageView) findViewById(R.id.mod_icon);
            signatureText = (TextView) findViewById(R.id.tv_signature);
            serverIdText = (TextView) findViewById(R.id.serverId);
            serverLayout = (LinearLayout) findViewById(R.id.server_layout);
            boxLayout=(LinearLayout)findViewById(R.id.box_layout);
            boxIdText=(TextView)findViewById(R.id.box_id);
            locationText = (TextView) findViewById(R.id.user_location_txt);
            cellphoneText = (TextView) findViewById(R.id.user_cellphone_txt);
            authImage = (ImageView) findViewById(R.id.iv_auth);
            remarkLayout = findViewById(R.id.ll_remark);
            addressLayout = findViewById(R.id.ll_address);
            addressLayout.setVisibility(View.GONE);
            phoneLayout = findViewById(R.id.ll_phone);
            orgLayout = findViewById(R.id.ll_user_org);
            labelLayout = findViewById(R.id.ll_label_layout);
            asimIdLayout = findViewById(R.id.layout_asimid);
            emailLayout = findViewById(R.id.ll_email_address);
            unstableGrayButton = findViewById(R.id.btn_unstable_gray);
            accountStatusText = findViewById(R.id.account_status);//账号注销提示
            onlineStatusText = findViewById(R.id.txt_user_online_status);
            onlineStatusView = findViewById(R.id.img_user_online_status);
            cellphoneText.setOnClickListener(v -> onPhoneClick(v));
            asimIdText = (TextView) findViewById(R.id.tv_asimid);
            friendOperLayout = findViewById(R.id.friend_oper_layout);
            addUserButton = (Button) findViewById(R.id.adduser_btn);
            chatButton = (Button) findViewById(R.id.btn_chat);
            videoCallButton = (Button) findViewById(R.id.btn_video_call);
            bottomView = findViewById(R.id.ll_view);
            unstableButton = findViewById(R.id.btn_unstable);
            voipButton = findViewById(R.id.btn_voip);
            // Must come after voipButton is found, because it sets that field's visibility.
            refreshVoipVisibility();
            orgText = (TextView) findViewById(R.id.user_org_txt);
            emailText = (TextView) findViewById(R.id.user_email_address);
            orgDepartmentList = (RecyclerView) findViewById(R.id.rv_user_org_dep);
            initLabelList();
            // Only contacts get selectable nickname, id and phone text; this overrides the
            // setTextIsSelectable(true) above.
            boolean enableTextSelect = (displayMode == 0);
            nicknameText.setTextIsSelectable(enableTextSelect);
            asimIdText.setTextIsSelectable(enableTextSelect);
            cellphoneText.setTextIsSelectable(enableTextSelect);
            // For the assistant or the signed-in user, the more menu, organisation row and labels
            // block are hidden.
            if(GardeRexUtils.isAKeyAssistant(aimJid)||UserManager.getInstance().isUserMebyJID(aimJid)){//客服隐藏三个点
                Log.i(TAG, "is CustomerService jid!");
                setMoreButtonsVisibility(View.GONE);
                orgLayout.setVisibility(View.GONE);
                labelContainer.setVisibility(View.GONE);
            }

            chatButton.setOnClickListener(v -> onChatClick(v));

            // Without video support, the video and active unstable buttons hide and the gray
            // unstable button shows, except for the assistant.
            if (isVideoSupported()) {
                videoCallButton.setOnClickListener(v -> onVideoCallClick(v));
            } else {
                videoCallButton.setVisibility(View.GONE);
                unstableButton.setVisibility(View.GONE);
                if(!GardeRexUtils.isAKeyAssistant(mUser.getName())){
                    unstableGrayButton.setVisibility(View.VISIBLE);
                }
            }
            if(unstableChatObserver!=null){
                unstableChatObserver.dispose();
            }
            unstableChatObserver=new RxObserver() {
                private void dismissAlert(View view){
                    getIBaseActivity().dismissAlertDialog();
                }
                @Override
                public void onNext(@NonNull Object o) {
                    if(mUser == null) return;
                    // A box account whose box is offline gets an alert with its server id instead
                    // of a chat. Otherwise UnstableChatManager opens the chat with whatever
                    // coreService holds at that moment.
                    if ( mUser!=null&&StringUtils.isContainsSplicer(mUser.getName())
                            && !AppConfigManager.getInstance().isOnlineBoxByJid(mUser.getJID())) {
                        getIBaseActivity().showAlertDialog(
                                ResourceUtils.getString(getIBaseActivity().getContext(),R.string.box_content_63, AppConfigManager.getInstance().getServerIdByJid(mUser.getJID())),
                                ResourceUtils.getString(getIBaseActivity().getContext(), R.string.know),
                                view -> dismissAlert(view),
                                true);
                        return;
                    }
                    UnstableChatManager.getIntance().createUnstableChat(mUser,UserInfoActivity.this,coreService);
                }
            };
            // Both buttons feed one observer, and each keeps only its first click per 500 ms.
            RxView.clicks(unstableButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(unstableChatObserver);
            RxView.clicks(unstableGrayButton).throttleFirst(500, TimeUnit.MILLISECONDS).subscribe(unstableChatObserver);
            // The VoIP button goes through onUnstableCallClick, not through the unstable-chat
            // observer.
            voipButton.setOnClickListener(v-> onUnstableCallClick(v));

            // Strangers and self have no chat button and no bottom bar.
            if (displayMode == 1 || displayMode == 2) {
                chatButton.setVisibility(View.GONE);
                bottomView.setVisibility(View.GONE);
            }

            addUserButton.setOnClickListener(v -> onAddFriendClick(v));
            avatarImage.setOnClickListener(v -> onAvatarClick(v));
            remarkLayout.setOnClickListener(v -> onEditRemarkClick(v));

            if (mUser == null) {
                mainHandler.post(() -> loadUserFromJid());
            } else {
                refreshUserInfoViews();
            }

            // Binds AKCoreService with an explicit class and package. coreService can be used only
            // after onServiceConnected has run.
            Intent intent = new Intent();
            intent.setClass(context, AKCoreService.class);
            intent.setPackage(this.getPackageName());
            bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

            final IntentFilter filter = new IntentFilter();
            filter.addAction(BroadcastActions.ACTION_CLOSE_USER_INFO);
            // The close receiver is registered only on this path, which is why onDestroy checks
            // receiverRegistered before unregistering.
            GardeRexUtils.registerNewReceiver(this, aimUserReceiver, filter);
            receiverRegistered = true;

            refreshAccountStatus();
            if(BuildFlavor.CantShowUnstable()){
                unstableButton.setVisibility(View.GONE);
                unstableGrayButton.setVisibility(View.GONE);
            }
            TextView serverIdTxt = (TextView) findViewById(R.id.server_id);
            if (AppConfigManager.getInstance().getServer() != null) {
                serverIdTxt.setText(ResourceUtils.getString(context,R.string.login_server_id) + " " +
                        AppConfigManager.getInstance().getServer().getEnterpriseId());
            } else {
                serverIdTxt.setVisibility(View.GONE);
            }
            // force_for_group_manager maps 0 to null and 1 to true. Any other value, including -1
            // when the extra is absent, maps to false. The result goes into every presence
            // refresh.
            int tmp = getIntent().getIntExtra("force_for_group_manager", -1);
            forceGroupManager = tmp == 0 ? null : (tmp == 1 ? true : false);
            // Presence is requested only for contacts and strangers. The second argument is true
            // only for contacts, and the first argument, true, marks this as the initial load.
            if(userMode > 0 && null != presenter) {
                presenter.refreshUserOnline(true, userMode == 1 ? true : false, forceGroupManager);
            }

        } else {
            finish();
        }

    }

    /**
     * Builds the formatted number, adding " (contact name)" when one is known. Self mode always
     * shows it. Other modes show it only when the system-wide setting is on and either the user
     * shares the number or user-level control is off; every other case shows "not set".
     */
    private void refreshPhoneText() {
        String line = "";
        if (mUser != null) {
            String phone = mUser.getPhone();
            line = GardeRexUtils.newShowPhone(phone, AppConfigManager.getInstance().getCountryBeanByPhone(phone));
            if (mUser.getContactName() != null) {
                line += " (" + mUser.getContactName() + ")";
            }
        }
        if (displayMode == 2) {
            cellphoneText.setText(line);
        } else {
            if (mUser != null && AppConfigManager.getInstance().isShowNumberToFriendBySystem()) {
                if (mUser.isShowPhoneNumber() || !(AppConfigManager.getInstance().isAllowShowNumberToFriendByUser())) {
                    cellphoneText.setText(line);
                } else {
                    cellphoneText.setText(ResourceUtils.getString(context, R.string.item_info_not_set));
                }
            } else {
                cellphoneText.setText(ResourceUtils.getString(context, R.string.item_info_not_set));
            }
        }
    }

    /**
     * A set remark shows in dark text with no arrow. An empty remark shows the placeholder in gray
     * with the edit arrow.
     */
    private void refreshRemarkText() {
        if (mUser != null) {
            ImageView arrowIcon = findViewById(R.id.iv_remark_arrow);
            if (!StringUtils.isEmptyString(mUser.getRemarkNickName())) {
                nicknameRemarkText.setText(mUser.getRemarkNickName());
                nicknameRemarkText.setTextColor(ContextCompat.getColor(this, R.color.black_33));
                arrowIcon.setVisibility(View.GONE);
            } else {
                nicknameRemarkText.setText(ResourceUtils.getString(this, R.string.unset_nickname_remark));
                nicknameRemarkText.setTextColor(ContextCompat.getColor(this, R.color.gray_99));
                arrowIcon.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reapplied on init, on security refresh and on VoipSupportChangedEvent, so the button follows
     * the global VoIP flag.
     */
    private void refreshVoipVisibility() {
        voipButton.setVisibility(AppConfigManager.getInstance().isGlobalSupportVoip() ? View.VISIBLE : View.GONE);
    }
    /**
     * Hidden when no role is known or the role's identification is off. Otherwise it shows the
     * role badge image and its head-shot name, or "" when that name is empty.
     */
    private void refreshIdentification(){
        if(role==null){
            identificationImage.setVisibility(View.GONE);
            identificationText.setVisibility(View.GONE);
            return;
        }
        if(RoleManager.getInstance().isOpenIdentification(role)){
            identificationText.setVisibility(View.VISIBLE);
            identificationImage.setVisibility(View.VISIBLE);
            GlideImageManager.getInstance().displayUserIdentification(role,identificationImage);
            identificationText.setText(TextUtils.isEmpty(role.getHead_shot_name())?"":role.getHead_shot_name());
        }else{
            identificationImage.setVisibility(View.GONE);
            identificationText.setVisibility(View.GONE);
        }
    }
    /**
     * Inflates the call/SMS/copy sheet. Tapping the root area outside the buttons, or cancel,
     * dismisses it.
     */
    private void popupWindow() {
        View view=getLayoutInflater().inflate(R.layout.popup_user_info, null);
        Button callButton =view.findViewById(R.id.btn_call);
        Button sendSmsButton = view.findViewById(R.id.btn_send_sms);
        Button copyButton = view.findViewById(R.id.btn_copy);
        callButton.setOnClickListener(v -> onCallPhoneClick(v));
        copyButton.setOnClickListener(v -> onCopyPhoneClick(v));
        view.setOnClickListener((v)->getIBaseActivity().dismissFullWindowDialog());
        sendSmsButton.setOnClickListener(v -> onSendSmsClick(v));
        Button cancelButton = (Button) view.findViewById(R.id.btn_cancel);
        cancelButton.setOnClickListener(v -> getIBaseActivity().dismissFullWindowDialog());

        this.getIBaseActivity().showFullWindowDialog(view);

    }

    /**
     * Opens a single chat only when the JID is in contacts. For any other JID it only logs.
     */
    protected void startChat(String userJid) {
        if (UserManager.getInstance().contactersContainsKey(userJid)){
            GardeRexUtils.startChatActivity(this, userJid, null, "single", null);
        } else {
            Log.w(TAG, "create chat with unknow name " + userJid);
        }
    }

    /**
     * These three overrides give the presenter its lifecycle-bound auto-dispose converter, the
     * base activity and the current user.
     */
    @Override
    public <X> AutoDisposeConverter bind() { return  bindAutoDispose(); }

    @Override
    public IBaseActivity getIBase() { return getIBaseActivity(); }

    @Override
    public User getmUser() { return mUser; }

    /**
     * Rebuilds every profile view from mUser, then applies visibility by mode. It is called from
     * init, handler message 1, user-modified broadcasts and UserInfoChangedEvent, so it runs many
     * times over one screen's life.
     */
    protected void refreshUserInfoViews() {
        Drawable maleDraw =getResources().getDrawable(R.drawable.ic_male_white);
        maleDraw.setBounds(0, 0, maleDraw.getMinimumWidth(), maleDraw.getMinimumHeight());
        Drawable femaleDraw = getResources().getDrawable(R.drawable.ic_female_white);
        femaleDraw.setBounds(0, 0, femaleDraw.getMinimumWidth(), femaleDraw.getMinimumHeight());
        this.headLayout.setBackgroundResource(R.drawable.bg_mine);
        // A null or "default_sex" gender hides the icon but keeps its space (INVISIBLE). A value
        // other than Female or Male removes it (GONE).
        if(mUser.getGender() == null || "default_sex".equals(mUser.getGender())){
            sexIcon.setVisibility(View.INVISIBLE);
        }else{
            Log.i(TAG,"user gender is :"+mUser.getGender());
            // The mod icon takes the key image from the base activity only when that call returns
            // a non-zero resource id.
            int resId = getIBaseActivity().getUserAKeyImage(mUser);
            if (resId != 0) {
                Drawable bg = context.getResources().getDrawable(resId);
                modIcon.setImageDrawable(bg);
            }
            if(mUser.getGender().equals(Garderex.Sex.Female.toString())){
                sexIcon.setImageDrawable(femaleDraw);
            }else if(mUser.getGender().equals(Garderex.Sex.Male.toString())){
                sexIcon.setImageDrawable(maleDraw);
            }else{
                sexIcon.setVisibility(View.GONE);
            }
        }
        if (mUser != null) {
            if (!StringUtils.isEmptyString(mUser.getNickName())) {
                nicknameText.setText(mUser.getNickName());
                nicknameText.setSelected(true);
            } else {
                nicknameText.setText("");
            }
            if (StringUtils.isEmptyString(mUser.getRemark())) {
                signatureText.setText("");
            } else {
                signatureText.setText(mUser.getRemark());
            }
            // A box account shows copyable server-id and box-id rows. For example, "dev#42" shows
            // box id "42". Other names hide both rows.
            if ( mUser.getName().contains("#")&&mUser.getName().split("#").length>1) {//做一下兼容
                serverIdText.setText(UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(mUser));
                serverLayout.setVisibility(View.VISIBLE);
                bindCopyOnClick(serverLayout, serverIdText);

                boxLayout.setVisibility(View.VISIBLE);
                boxIdText.setText(mUser.getName().split("#")[1]);
                bindCopyOnClick(boxLayout,boxIdText);
            } else {
                serverLayout.setVisibility(View.GONE);
                boxLayout.setVisibility(View.GONE);
            }


            if (StringUtils.isEmptyString(mUser.getRegion())) {
                String region = ResourceUtils.getString(this,R.string.item_info_not_set);
                locationText.setText(region);
            } else {
                locationText.setText(mUser.getRegion());
            }
            if (StringUtils.isEmptyString(OrgDepartmentManger.getDetailOrgNameWithGroupDuty(mUser))) {
                orgText.setText(ResourceUtils.getString(this, R.string.item_info_not_set));
            } else {
                orgText.setText(OrgDepartmentManger.getDetailOrgNameWithGroupDuty(mUser));
                orgText.setSelected(true);
            }
            if (StringUtils.isEmptyString(mUser.getEmailAddress())) {
                emailText.setText(ResourceUtils.getString(this,R.string.item_info_not_set));
            } else {
                emailText.setText(mUser.getEmailAddress());
            }
            if (StringUtils.isEmptyString(mUser.getAkeyId())) {
                asimIdText.setText(ResourceUtils.getString(this, R.string.item_info_not_set));
            } else {
                asimIdText.setText(mUser.getAkeyId());
            }
            // A new adapter is made on each refresh, so departments are loaded again each time
            // rather than added to the old list. The list hides when the user has no groups.
            groupAdapter = new OrgDepAdapter(this, false);
            orgDepartmentList.setAdapter(groupAdapter);
            groupAdapter.addData(mUser.getNewGroup());
            if (mUser.getNewGroup().isEmpty()) {
                orgDepartmentList.setVisibility(View.GONE);
            } else {
                orgDepartmentList.setVisibility(View.VISIBLE);
            }
        }
        refreshPhoneText();
        refreshRemarkText();
        loadAvatar(mUser);
        refreshLabels();

        // Contacts get the friend action bar, remark row, more menu and phone row, with the VoIP
        // button labelled as a voice call. The add button and the active unstable button hide.
        if (displayMode == 0) {
            voipButton.setText(ResourceUtils.getString(context, R.string.voice_call));
            friendOperLayout.setVisibility(View.VISIBLE);
            unstableButton.setVisibility(View.GONE);
            addUserButton.setVisibility(View.GONE);
            remarkLayout.setVisibility(View.VISIBLE);
            setMoreButtonsVisibility(View.VISIBLE);
            asimIdText.setVisibility(View.VISIBLE);
            phoneLayout.setVisibility(View.VISIBLE);
            // The assistant, or the signed-in user shown as a contact, hides the phone, id,
            // remark, more menu and top info rows. It also relabels VoIP, shows the auth badge and
            // changes the address hint.
            if(GardeRexUtils.isAKeyAssistant(aimJid)||UserManager.getInstance().isUserMebyJID(aimJid)){
                phoneLayout.setVisibility(View.GONE);
                unstableButton.setVisibility(View.GONE);
                voipButton.setText(ResourceUtils.getString(context, R.string.wheel_im));
                asimIdLayout.setVisibility(View.GONE);
                remarkLayout.setVisibility(View.GONE);
                setMoreButtonsVisibility(View.GONE);
                final LinearLayout llTop = findViewById(R.id.ll_info_top);
                llTop.setVisibility(View.GONE);
                authImage.setVisibility(View.VISIBLE);
                final TextView addAddressText = (TextView) findViewById(R.id.tv_hint_address);
                addAddressText.setText(ResourceUtils.getString(context, R.string.address));
            }else{
                remarkLayout.setVisibility(View.VISIBLE);
                final View llBottom = findViewById(R.id.rl_bottom);
                llBottom.setBackgroundColor(ContextCompat.getColor(this, R.color.white));
            }
        } else {
            // Non-contact modes hide the friend bar, more menu and remark row. Only strangers also
            // lose the labels block.
            if(displayMode == 1) {
                labelContainer.setVisibility(View.GONE);
            }
            friendOperLayout.setVisibility(View.GONE);
            unstableButton.setVisibility(View.GONE);
            // Self hides the add button. Anyone else gets it labelled as chat, loses the phone
            // row, and loses the id row when there is no id. Here the gender icon is set again,
            // and any value other than Female falls back to the male icon.
            if (mUser != null && AppConfigManager.getInstance().getUsername().equals(mUser.getName())) {
                addUserButton.setVisibility(View.GONE);
            } else {
                if(mUser.getAkeyId()==null){
                    asimIdLayout.setVisibility(View.GONE);
                }
                phoneLayout.setVisibility(View.GONE);
                if(mUser == null || mUser.getGender()==null || "default_sex".equals(mUser.getGender())){
                    sexIcon.setVisibility(View.INVISIBLE);
                }else if(mUser.getGender().equals(Garderex.Sex.Female.toString())){
                    sexIcon.setImageDrawable(femaleDraw);
                }else{
                    sexIcon.setImageDrawable(maleDraw);
                }
                addUserButton.setVisibility(View.VISIBLE);
                addUserButton.setText(ResourceUtils.getString(context, R.string.chat_btn));
            }
            setMoreButtonsVisibility(View.GONE);
            remarkLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled child screen changes nothing.
        if (resultCode == RESULT_OK) {
            // Code 8 comes back from the remark editor. A null or empty remark becomes "", and the
            // request is sent only when it differs from the current one. On success the remark is
            // stored on mUser and saved. A refresh broadcast is sent and a UserInfoChangedEvent is
            // posted, which redraws this screen.
            if (requestCode == 8) {
                String nickName = data.getStringExtra("nicknameremark");
                final String remark = StringUtils.empty(nickName) ? "" : nickName;
                if(!remark.equals(mUser.getRemarkNickName())){
                    new AddNickNameTask(context,mUser.getJID(),remark){
                        @Override
                        protected void onResult(Boolean success) {
                            if(success){
                                mUser.setRemarkNickName(remark);
                                UserManager.getInstance().saveOrUpdateUserInfoInDBWithWorker(mUser);
                                ContextBroadcaster.sendRefreshUserInfo(mUser, "REQCODE_MOD_NICKNAMEREMARK");
                                EventBusUtils.sendEvent(new UserInfoChangedEvent(true, mUser));
                            }
                        }

                        @Override
                        protected void onPostExecute(Boolean o) {
                            // AsyncTask delivers onPostExecute on the main thread, so onResult's
                            // updates run there.
                            onResult(o);
                        }
                    }.execute();
                }
            } else if(requestCode == 50) {
                // Codes 50 and 51 return verification text. An empty string becomes null before
                // the request is sent. Then FinishActivityEvent is posted and this screen closes.
                String ver_tips_key = data.getStringExtra("ver_tips_key");
                if(ver_tips_key == null || ver_tips_key.length() == 0){
                    ver_tips_key = null;
                }
                addUserWithTips(ver_tips_key, true);
                EventBus.getDefault().post(new FinishActivityEvent());
                finish();
            }else if(requestCode == 51){
                // Same flow as code 50, except the tips are logged first and the second argument
                // is false.
                String ver_tips_key = data.getStringExtra("ver_tips_key");
                Log.i(TAG, "presence tips :" + ver_tips_key);
                if(ver_tips_key == null || ver_tips_key.length() == 0){
                    ver_tips_key = null;
                }
                addUserWithTips(ver_tips_key, false);
                EventBus.getDefault().post(new FinishActivityEvent());
                finish();
            }
        }
    }



    /**
     * The window feature and full-screen flags are requested before super.onCreate and
     * setContentView, as Android requires. A restored instance (non-null savedInstanceState) is
     * finished at once and flagged mAbnormalStart, so onDestroy skips teardown of things never set
     * up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            Log.d(TAG, "savedInstanceState!=null");
            mAbnormalStart = true;
            finish();
        } else {
            // The screen registers with EventBus before posting UserInfoOpenedEvent. So this
            // instance also gets its own event and ignores it, while any older profile screen
            // finishes.
            presenter = new UserInfoPresenterImpl(this);
            mAbnormalStart = false;
            setContentView(R.layout.activity_user_info);
            EventBusUtils.register(this);
            EventBusUtils.sendEvent(new UserInfoOpenedEvent(this));
            init();
            getIBaseActivity().registerSecurityChangedListener(this::refreshVerifiedIcon);
        }
    }

    /**
     * Teardown mirrors setup. EventBus is unregistered only if onCreate ran normally. The
     * observer, service and close receiver are released only if init() got as far as registering
     * them.
     */
    @Override
    public void onDestroy() {
        if (!mAbnormalStart) { EventBus.getDefault().unregister(this); }
        if (!mAbnormalStart && receiverRegistered) {
            unstableChatObserver.dispose();
            unbindService(serviceConnection);
            unregisterReceiver(aimUserReceiver);
        }
        super.onDestroy();
    }

    // 允许主线程之外执行
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(QueryStrangerEvent event) {
        // Runs on an EventBus background thread, so the presenter can block on the server. The
        // role is assigned here, and the view refreshes are posted back to the UI thread.
        this.role=presenter.getStrangerResult(event.jid,mUser,groupNameKey);
        runOnUiThread(()->{
            refreshAccountStatus();
            refreshIdentification();
        });
    }

    // UI 线程中执行
    @Subscribe(threadMode =ThreadMode.MAIN)
    public void onEventMainThread(UserInfoChangedEvent sEvent){
        // Only events for the shown user's name trigger a redraw.
        if(mUser!=null&&sEvent.user.getName().equals(mUser.getName())) {
            refreshUserInfoViews();
            refreshAccountStatus();
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent must come before init(), which reads every extra through getIntent().
        setIntent(intent);
        init();
    }

    @Override
    public void onPause() {
        super.onPause();
        // userChangeReceiver is registered in onResume and unregistered here, so user updates are
        // handled only while the screen is in the foreground.
        unregisterReceiver(userChangeReceiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        final IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_USER);
        filter.addAction(BroadcastActions.ACTION_USER_MODIFIED);
        filter.addAction(BroadcastActions.ACTION_UNSTABLE_CALL_STATE);
        GardeRexUtils.registerNewReceiver(this, userChangeReceiver, filter);
        // Runs on each resume to pick up security changes made while the screen was in the
        // background.
        refreshVerifiedIcon();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Closes this screen when ACTION_CLOSE_USER_INFO names the same aim_user JID.
     */
    private BroadcastReceiver aimUserReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_CLOSE_USER_INFO.equals(action)) {
                String user = intent.getStringExtra("aim_user");
                if (user.equals(aimJid)) {
                    finish();
                }
            }
        }
    };
    /**
     * A user-modified broadcast reloads that contact by JID. mUser is replaced only when the names
     * match, but the views redraw either way. An unstable-call state of "callstate_destroy" closes
     * the screen.
     */
    private BroadcastReceiver userChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_USER_MODIFIED.equals(action)) {
                String user = intent.getStringExtra("aim_user");
                Log.d(TAG, "modify user key,jid:" + user);
                final User u =UserManager.getInstance().getUserIncontacters(user);
                // Returns early when the broadcast user is not a contact or no user is shown yet,
                // since the redraw below needs both.
                if(u==null||mUser==null) {
                    Log.w(TAG,"receive some broadcast action,user is null,so return");
                    return;
                }
                if (u.getName().equals(mUser.getName())) {
                    mUser = u;
                    Log.i(TAG, "update user info: "+u.getName());
                } else {
                    Log.i(TAG, "update other user info: "+u.getName());
                }
                refreshUserInfoViews();
                refreshVerifiedIcon();
                loadAvatar(mUser);
                refreshPhoneText();
            }else if (BroadcastActions.ACTION_UNSTABLE_CALL_STATE.equals(action)) {
                UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                if (info == null){
                    return;
                }
                if (info.getState().equals("callstate_destroy")) {
                    finish();
                }
            }

        }
    };

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowPhoneChangedEvent event) {
        // Redraws only the phone row, since only the sharing setting changed.
        refreshPhoneText();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyVisibilityEvent event) {
        // Reads the role again from local data and redraws only the identification badge.
        this.role= RoleManager.getInstance().getRoleByIdFromDam(this.mUser.getUser_role_id());
        refreshIdentification();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoOpenedEvent event) {
       // Keeps one profile screen open: an announcement from any other instance closes this one.
       if(event.getActivity() != this) {
           finish();
       }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserRemovedEvent event) {
        final User user = event.user;
        if (user != null && mUser != null) {
            // Closes the screen when the shown user is removed, matched by name.
            if (user.getName().equals(mUser.getName())) {
                finish();
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddFriendForbiddenEvent event) {
        // Clears any alert or progress dialog first. Then it shows the event's tips, or a default
        // forbidden message when the tips are empty.
        this.getIBaseActivity().dismissAlertDialog();
        this.getIBaseActivity().dismissPGDialog();
        this.getIBaseActivity().showToast(
                TextUtils.isEmpty(event.getTips())?ResourceUtils.getString(context,R.string.forbidden_add_friend):event.getTips()
        );
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoipSupportChangedEvent event) {
        refreshVoipVisibility();
    }
    
    /**
     * 1 for a contact, 2 for a stranger, 0 before init sets it and when the self view is first
     * shown. The initial presence request needs it above 0; later presence events act only on 1.
     */
    private int userMode = 0;
    /**
     * Holds null, true or false, taken from the intent in init() and passed into every presence
     * refresh.
     */
    private Boolean forceGroupManager = false;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final PresenceChangedEvent event) {
        // Refreshes online state only for a shown contact whose name matches the presence change.
        // The first argument is false here, unlike the initial call in init.
        if (null != mUser && userMode == 1 && event.getName().equals(mUser.getName())) {
            if (null != presenter) {
                presenter.refreshUserOnline(false, true, forceGroupManager);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final OnlineStateChangedEvent event) {
        // Any online-state change refreshes a shown contact, with no name filter.
        if (userMode == 1 && null != presenter) {
            presenter.refreshUserOnline(false, true, forceGroupManager);
        }
    }

    @Override
    public void refreshUserOnlineByPair(boolean refreshAll, Pair<Integer, String> set) {
        // The pair's first value picks the dot: 1 is green, any other positive value is grey, and
        // 0, a negative value or a null pair hides both dot and text. The second value is the
        // label, so (1, "online") shows a green dot labelled "online".
        if (null != set && set.getFirst() > 0) {
            onlineStatusView.setVisibility(View.VISIBLE);
            onlineStatusText.setVisibility(View.VISIBLE);
            onlineStatusView.setBackgroundResource(set.getFirst() == 1 ? R.drawable.circle_green_with_stroke : R.drawable.circle_grey_with_stroke);
            onlineStatusText.setText(set.getSecond());
        } else {
            onlineStatusView.setVisibility(View.GONE);
            onlineStatusText.setVisibility(View.GONE);
        }
    }

    @Override
    public Activity getActivity() {
        return this;
    }

}
