package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.FindBoxFailedEvent;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.AppAction;
import ak.im.module.ChatMessage;
import ak.im.module.EnterpriseInfo;
import ak.im.module.IMMessage;
import ak.im.module.NotificationBean;
import ak.im.module.Role;
import ak.im.module.Server;
import ak.im.module.ThirdAppInfo;
import ak.im.module.UpdateBean;
import ak.im.module.User;
import app.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BadgeManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.sdk.manager.DailyReportManager;
import ak.im.sdk.manager.DesktopSessionManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UpdateManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.settings.MessageNoticeSettingActivity;
import im.ui.view.ActivityView;
import ak.im.ui.view.BadgeRadioButton;
import im.ui.view.FloatActionButton;
import im.ui.view.NonSwipeableViewPager;
import im.ui.view.PopupArrowDrawable;
import im.ui.view.SlidingMenu;
import im.ui.view.TabsPagerAdapter;
import im.ui.view.UpdateDialog;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKTools;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.DeviceUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ShareUtils;
import ak.im.utils.StringUtils;
import app.presenter.impl.LoginPresenterImpl;
import ak.smack.AKLoginException;
import ak.smack.EnvironmentResult;
import ak.view.AKeyDialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;
import com.github.ybq.android.spinkit.SpinKitView;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import app.event.AKBotEvent;
import events.ActivityRecreateEvent;
import events.AppThemeChangedEvent;
import events.BadgeCountEvent;
import app.event.BotSupportEvent;
import events.BulkRemoteDestroyEvent;
import events.ChangeFeedbackMasterEvent;
import events.ChangeSupportFeedbackEvent;
import events.ChannelEvent;
import app.event.CipherDeleteEvent;
import app.event.PullFeedbackSessionFinishEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.CopyVisibilityEvent;
import events.CustomerBotVisibilityEvent;
import events.DesktopSessionsRefreshEvent;
import events.DesktopStatusEvent;
import events.DesktopPresenceEvent;
import events.DlpSupportChangedEvent;
import events.EnterpriseForbiddenEvent;
import events.FcmTokenEvent;
import event.FriendSyncFinishEvent;
import events.GlobalRefreshEvent;
import app.event.GroupInfoChangedEvent;
import event.GroupRefreshEvent;
import events.GroupRemoteDestroyEvent;
import events.LastSeenChangeEvent;
import events.LauncherEvent;
import app.event.MemberCountEvent;
import events.MenuCaEvent;
import app.event.MessageEvent;
import events.MineInfoEvent;
import events.MineRefreshEvent;
import events.MineInfoAndTitleRefreshEvent;
import events.MineStatusEvent;
import events.NetChangeEvent;
import events.NewsSupportChangedEvent;
import app.event.NoticeChangedEvent;
import events.OpenContactsFragmentEvent;
import events.OrgChangedEvent;
import app.event.UnreadCountChangedEvent;
import events.PlaceholderEvent;
import events.PrepareEvent;
import app.event.PropertyChangedEvent;
import app.event.PublicGroupEvent;
import event.ContactRefreshEvent;
import app.event.SessionFoldersChangedEvent;
import events.RefreshFailedEvent;
import events.RefreshHeaderEvent;
import events.RestartCheckLoginEvent;
import events.SatelliteDisconnectEvent;
import events.SecurityChangedEvent;
import events.ServerChangedEvent;
import app.event.SessionChangedEvent;
import events.SessionDeleteEvent;
import events.SessionSyncFinishEvent;
import events.SetAllMessageEvent;
import app.event.SettingsEvent;
import events.SingleSessionRemoteDestroyEvent;
import events.SlidingEnabledEvent;
import app.event.StrCodeResult;
import app.event.SupportCustomServiceChangeEvent;
import events.SyncConnectingEvent;
import events.SyncPullingEvent;
import app.event.SystemFraudTipEvent;
import events.TabsRefreshEvent;
import app.event.ToastEvents;
import events.TransformCheckEvent;
import app.event.UserChangedEvent;
import event.UserDeleteEvent;
import events.UserDeletedEvent2;
import event.UserInfoChangedEvent;
import events.UserOnlineStatusEvent;
import events.UserPublicInfoEvent;
import events.UserPublicSetResultEvent;
import app.event.UserTimestampEvent;
import events.WorkflowChangedEvent;
import events.WorkspaceChangedEvent;

import task.ExitThread;

import flavor.BuildFlavor;

import app.blocklist.ArticleListFragment;
import app.blocklist.FortuneFragment;
import app.blocklist.LazyBaseFragment;
import app.blocklist.ShoppingMallFragment;
import ak.im.ui.activity.WorkspaceFragment;

import hiboard.HiBoardActions;
import hiboard.HiBoardDetector;

import com.jakewharton.rxbinding2.view.RxView;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import listener.SecurityModeListener;

import presenters.LoginPresenter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.VoIpManager;

import rx.RxObserver;

import task.SecureModeOffTask;

import views.MainLoginView;

/**
 * Main screen after login. It hosts the tab pager and title bar, handles incoming intents, and
 * passes EventBus events on to the tab fragments.
 */
@SuppressLint("HandlerLeak")
public class MainActivity extends OldActivity implements
        ActivityView, View.OnClickListener, MainLoginView {
    private final static String TAG = "MainActivity";

    /**
     * Static weak reference, so other code can reach the screen without keeping it alive. Cleared
     * in onDestroy.
     */
    public static WeakReference activityRef;
    public static long launchTimeMillis;
    private View tabMe;
    private View beepSearchBonchat;
    private ImageView avatarView;
    private View bonchatLinkIcon;
    private View titleBar;
    private SlidingMenu slidingMenu;
    Context context;
    View drawerView;
    private boolean finishing;
    private TextView messagePaoPao;
    private View fakeStatusBar;
    private BadgeRadioButton jwmxTabA;
    private BadgeRadioButton jwmxTabMsg;
    private BadgeRadioButton jwmxTabCt;
    private BadgeRadioButton jwmxTabE;
    private BadgeRadioButton jwmxTabF;
    private boolean loadingDesktopSessions;
    private RxObserver desktopSessionObserver;
    /**
     * Intent still to be handled. A SEND intent stays here until security mode is on.
     */
    private Intent pendingIntent;
    private Intent startIntent;
    private ImageView dlpIcon;
    private LoginPresenter presenter;
    private NonSwipeableViewPager viewPager;
    private AKeyDialog loginResultDialog;
    private FloatActionButton akeyButton;
    private TextView titleText;
    private ImageView searchIcon;
    private View tabMessageLayout;
    private View menuCaLayout;
    private View tabFortuneLayout;
    private TextView beepSearch;
    private View tabMallLayout;
    private View broadcastMessageView;
    private View tabContactsLayout;
    private View tabMineLayout;
    private View tabNewsLayout;
    private View tabMine;
    private View tabMeLayout;
    private TextView updatePaoPao;
    private View tabAppLayout;
    private View tabMessage;
    private LinearLayout fcmTipsLayout;
    private View tabFortune;
    private boolean hadCloseFcmTips;
    private View tabMall;
    private boolean hadCloseAutoTips;
    private TextView topRightText;
    private TextView fcmTipText;
    private View tabContacts;
    private SpinKitView progressView;
    private View tabNews;
    private LinearLayout titleLayout;
    private View tabApp;
    private AKeyDialog audioPermissionDialog;
    /**
     * Extra key of CLOSE_SYSTEM_DIALOGS that carries why the dialogs were closed.
     */
    final String reasonKey = "reason";
    final String globalActionsKey = "globalactions";
    private ImageView moreButton = null;
    private PopupWindow morePopup = null;
    private View morePopupView = null;
    private Handler handler = new Handler();
    private ListView listView = null;
    private List fragmentsList = new ArrayList<>();
    private LinearLayout emptyLayout = null;
    private LinearLayout masterDeviceLayout = null;
    private ImageView myAvatarView = null;
    private ImageView genderIcon = null;
    private TextView nickNameText = null;
    private TextView akeyIdText = null;
    private TextView roleText = null;
    private TextView titleText2 = null;
    private LinearLayout enterpriseLayout = null;
    private TextView enterpriseNameText = null;
    private User currentUser = null;
    private String akeyIdValue = null;
    private int unreadCount = 0;

    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        private static final String TAG = "MainActivity";

        private void showSecModeStopTip(boolean secModeStop) {
            if (secModeStop) {
                getIBaseActivity().showToast(R.string.sec_mode_stop);
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;
            if (null != intent) {
                action = intent.getAction();
            }
            Log.i(TAG, "BroadcastReceiver rcv :" + action);
            // CLOSE_SYSTEM_DIALOGS arrives when the user leaves via home or recents. Together with
            // SCREEN_OFF it counts as the app going to the background. The intent is non-null here
            // because the action matched.
            if ("android.intent.action.CLOSE_SYSTEM_DIALOGS".equals(action)
                    || "android.intent.action.SCREEN_OFF".equals(action)) {
                String reason = intent.getStringExtra(reasonKey);
                Log.i(TAG, "run in bg!  " + reason);
                // An ongoing call, normal or three-party, keeps security mode running in the
                // background.
                if (VoIpManager.getInstance().getmCurrentCall() != null
                        || VoIpManager.getInstance().getCurrentThreeTeeCall() != null) {
                    Log.w(TAG, "there is a user is callling.");
                    return;
                }
                User me = UserManager.getInstance().getCurrentUserMeObject();
                if (me != null) {
                    // With the key type reported by isBindABKey, backgrounding never stops
                    // security mode.
                    if (AKeyManager.getInstance().isBindABKey()) {
                        Log.i(TAG, "run in background,akey the type is abkey");
                        return;
                    }
                }
                // The "globalactions" reason is the long-press power menu, which is not treated as
                // leaving the app.
                if (globalActionsKey.equals(reason)) {
                    Log.w(TAG, "SYSTEM_DIALOG_REASON_LONG_POWER_KEY");
                    return;
                }
                // The stop tip is only considered when auto-close is on and security mode is
                // active, and never when plain mode is unsupported.
                boolean securityAutoClose = AppConfigManager.getInstance().isSecurityAutoClose();
                if (securityAutoClose && AKeyManager.isSecurity()) {
                    if (!AppConfigManager.getInstance().isSupportPlainMode()) {
                        Log.w(TAG, "this ver do not support plain mode");
                        return;
                    }
                    // The tip is shown only when the callback receives true.
                    new SecureModeOffTask(context, this::showSecModeStopTip, false).exec(new Void[0]);
                }
            } else if (BroadcastActions.AKEY_STATUS_UPDATE.equals(action) || BroadcastActions.AKEY_STATUS.equals(action)) {
                Log.i(TAG, "AKEY_STATUS_UPDATE:" + action);
                refreshTitleBar();
                // drawerView can be null. The my-info refresh then waits for a later event.
                if (drawerView != null) {
                    if (isMineTabShown()) {
                        refreshMyInfo();
                    } else {
                        refreshMyInfoView();
                    }
                }
            } else if ("android.intent.action.SCREEN_ON".equals(action)) {
                Log.i(TAG, "ACTION_SCREEN_ON");
            } else if (HiBoardActions.UNREAD_REQUEST.equals(action)) {
                // Answers the outside request with the last count stored by setMessagePaoPao.
                broadcastUnreadCount();
            } else if (HiBoardActions.UNREAD_UPDATE.equals(action)) {
                updateJwmxTimeLine(intent);
            }
        }
    };

    private boolean receiverRegistered = false;
    private UpdateDialog updateDialog = new UpdateDialog(getIBaseActivity());
    private boolean hasNewVersion = false;
    boolean firstResume = true;
    boolean firstResumeContacts = true;
    /**
     * -1 until the first selectTab.
     */
    private int currentTabIndex = -1;
    SecurityModeListener securityModeListener;
    View.OnClickListener akeyIdClickListener;

    /**
     * Created once, so the same listener instance is passed on every mode switch.
     */
    public MainActivity() {
        securityModeListener = result -> onSecurityModeResult(result);
        akeyIdClickListener = v -> onAkeyIdClick(v);
    }

    /**
     * The index extra is read only by the flavor-specific tab setup.
     */
    public static void startFragment(Activity activity, int index) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("start_index_extra", index);
        activity.startActivity(intent);
    }

    @SuppressLint("CheckResult")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the static reference and context exist even when the
        // not-logged-in path finishes early.
        context = this;
        startIntent = getIntent();
        activityRef = new WeakReference<>(this);
        Log.i(TAG, "before " + AutoSizeUtils.getScreenInfo(this));
        super.onCreate(savedInstanceState);
        Log.i(TAG, "after " + AutoSizeUtils.getScreenInfo(this));
        // Without a login, the wrapped purpose intent, possibly null, is passed to the launcher.
        // The activity finishes before any layout is set.
        if (!AKApplication.isAppHadLogin()) {
            pendingIntent = (Intent) startIntent.getParcelableExtra("enter_main_activity_purpose_key");
            GardeRexUtils.startLauncherActivityIntent(pendingIntent, this);
            finish();
            return;
        }

        if (DeviceUtils.isMeizuFlymeOS()) {
            getIBaseActivity().translucentStatusBar();
        }
        // FLAG_SECURE blocks screenshots and recents thumbnails unless this is a debug build or
        // the server allows screenshots.
        if (!AKApplication.isAppDebug() && !AppConfigManager.getInstance().supportScreenshot()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        setContentView(R.layout.activity_main);
        beepSearch = (TextView) findViewById(R.id.beepSearch);
        beepSearchBonchat = findViewById(R.id.beepSearch_bonchat);
        beepSearch.setVisibility(View.VISIBLE);
        beepSearch.setOnClickListener(v -> onBeepSearchClick(v));

        applyStatusBarStyle();
        // A wrapped purpose intent takes precedence. Otherwise the start intent itself is the one
        // to handle.
        pendingIntent = (Intent) startIntent.getParcelableExtra("enter_main_activity_purpose_key");
        Log.i(TAG, "check start intent:" + startIntent + ",purpose:" + pendingIntent);
        if (null == pendingIntent) {
            pendingIntent = startIntent;
        }
        // handleIntentAction may call finish(), and the override at 2001 sets finishing, which is
        // checked next.
        handleIntentAction();
        if (finishing) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }
        if (!AKApplication.isAppHadLogin()) {
            removeOldFragments();
            Log.w(TAG, "is not login do not here");
            return;
        }

        // Logs how long it took from application init until this point.
        GardeRexUtils.checkTimeDiff(System.currentTimeMillis() - AKApplication.initTimeMillis, "from application init and main activity create start");
        launchTimeMillis = System.currentTimeMillis();
        // The receiver is registered before the views exist. Its handlers guard against null
        // views.
        registerStatusReceiver();

        initView();
        // Registered only after initView: sticky events such as StrCodeResult are delivered during
        // register() and use presenter, which initView creates.
        EventBus.getDefault().register(this);

        IntentManager.getSingleton().handleChatIntent();
        AKeyManager.getInstance().startNowLock(this);

        AppConfigManager appConfigManager = AppConfigManager.getInstance();
        // The 15 ms timer moves the download onto the io scheduler. Exceptions are caught inside
        // because this subscribe has no error handler and would otherwise go to RxJava's global
        // error handler.
        Observable<Long> observable = Observable.timer(15L, TimeUnit.MILLISECONDS, Schedulers.io());
        observable.subscribe((aLong -> {
            try {
                appConfigManager.downLoadSeaweedLogin();
            } catch (Exception e) {
                Log.i(TAG, "downLoadSeaweedLogin failed ,reason is " + e.getMessage());
                e.printStackTrace();
            }
        }));

        saveFlutterUserName();

        // Bound to this activity's lifecycle, so updates arrive only while it is at least started
        // and stop after destroy.
        UpdateManager.holder.getInstance().getUpdateBeanLiveData().observe(this, updateBean -> {
            onUpdateBeanChanged(updateBean);
        });

        Log.i(TAG, "current patch is " + getSharedPreferences("hotFixTime", MODE_PRIVATE).getInt("hotFixPatch", 0));

        onLoginViewHook();
        refreshTitleBar();
        AKApplication.initRootPath();
        // Must come after initView, which reads isFirstLogin to decide on the automatic passcode
        // setup.
        AKApplication.setFirstLogin(false);

        checkNotificationPermission();
        GardeRexUtils.checkReportAfterLogin(getIBaseActivity(), false);
        Log.debug(TAG, "supportFeedback " + AppConfigManager.getInstance().supportNormalFeedback());
        Log.debug(TAG, "server version is " + AppConfigManager.getInstance().getServerVersion());

        checkSecurityCodeDialog();
    }

    /**
     * Shows the security-code prompt only when not in off-server mode, when the user's
     * security-code switch is off, when the server supports it and when it reports online.
     */
    private void checkSecurityCodeDialog() {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            return;
        }
        if (BiometricSettings.getInstance().isUserSecurityCodeSwitch()) {
            return;
        }
        if (!AppConfigManager.getInstance().supportSecurityCode()) {
            return;
        }
        // getFirst of the server status pair is the online flag.
        boolean serverOnLine = AppConfigManager.getInstance().getCurrentServerStatus().getFirst();
        if (!serverOnLine) {
            return;
        }
        AKeyDialog akeyDialog = new AKeyDialog(this);
        akeyDialog.setPositiveButton(ResourceUtils.getString(context, R.string.lng_goset_security_passcode), R.color.blue_bonchat, v -> onGoSetSecurityPasscode(akeyDialog, v));
        akeyDialog.setNegativeButton(ResourceUtils.getString(context, R.string.lng_goset_close_nightlock), v -> onCloseNightLock(akeyDialog, v), R.color.bonchat_text_black);
        akeyDialog.setTitle(ResourceUtils.getString(context, R.string.lng_security_update_nightlock_tip1));
        akeyDialog.setMessage(ResourceUtils.getString(context, R.string.lng_security_update_nightlock_tip2));
        akeyDialog.setCanceledOnTouchOutside(false);
        akeyDialog.show();
    }

    private void onGoSetSecurityPasscode(AKeyDialog alertDialog, View v) {
        GardeRexUtils.showSecurityCodeDialog(this, 1);
        alertDialog.dismiss();
    }

    private void onCloseNightLock(AKeyDialog dialog, View view) {
        // Turns the night lock off with empty values. The result is ignored, and auto-dispose ends
        // the call with the activity.
        UserManager.getInstance().setUserNightClock(false, "", "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe();
        dialog.dismiss();
    }

    private void onLoginViewHook() {
    }

    private void registerStatusReceiver() {
        if (!receiverRegistered) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("android.intent.action.CLOSE_SYSTEM_DIALOGS");
            filter.addAction("android.intent.action.SCREEN_OFF");
            filter.addAction(BroadcastActions.AKEY_STATUS_UPDATE);
            filter.addAction(BroadcastActions.AKEY_STATUS);
            filter.addAction("android.intent.action.SCREEN_ON");
            filter.addAction(HiBoardActions.UNREAD_REQUEST);
            filter.addAction(HiBoardActions.UNREAD_UPDATE);
            // Maximum priority asks for delivery ahead of other receivers for ordered broadcasts
            // of these actions.
            filter.setPriority(Integer.MAX_VALUE);
            GardeRexUtils.registerNewReceiver(this, statusReceiver, filter);
            // The flag lets both methods be called repeatedly. unregisterReceiver throws
            // IllegalArgumentException for a receiver that is not registered.
            receiverRegistered = true;
        }
    }

    private void unregisterStatusReceiver() {
        if (receiverRegistered) {
            unregisterReceiver(statusReceiver);
            receiverRegistered = false;
        }
    }

    /**
     * Builds the logged-in UI, the tabs and the key button, then handles first-login and passcode
     * locks.
     */
    private void initView() {
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login do not here");
            return;
        }
        long startInitView = System.currentTimeMillis();
        presenter = new LoginPresenterImpl(this);
        initLoginSuccessView();
        AKeyManager.showSecModeSwitch(akeyButton);

        AKeyManager.getInstance().noWorkAKeySendScanMessage();

        boolean autoClose = AppConfigManager.getInstance().isSecurityAutoClose();
        boolean security = AKeyManager.isSecurity();
        boolean appHadLogin = AKApplication.isAppHadLogin();
        Log.i(TAG, "check flag value,is-auto-close:" + autoClose + ",is-security-mode:" + security + ",is login :" + appHadLogin);

        // The automatic passcode setup runs only on the first login, and only with security mode
        // off and auto-close off. It is delayed 300 ms and then runs on the main thread.
        if (akeyButton != null && !security && !autoClose && appHadLogin && AKApplication.isFirstLogin()) {
            Observable<Long> observable = Observable.timer(300L, TimeUnit.MILLISECONDS, Schedulers.io());
            observable.observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::autoPasscodeSetup);
        }
        Log.i(TAG, "enter main inter face,time diff:" + (System.currentTimeMillis() - launchTimeMillis));

        User me = UserManager.getInstance().getUserMe();
        // A user with the passcode switch on is locked right away.
        if (me != null && me.getPasscodeSwitch()) {
            AKeyManager.getInstance().startNowLock();
        }
        setupJwmxTabs();
        Log.i(TAG, "check init view time diff:" + (System.currentTimeMillis() - startInitView));
    }

    // Opens the security mode automatically once after the first login.
    private void autoPasscodeSetup(Long tick) {
        if (AKeyManager.isSecurity()) {
            return;
        }
        User me = UserManager.getInstance().getUserMe();
        if (me != null && !me.getPasscodeSwitch()) {
            // The "auto" tag marks a programmatic click, so onAkeyClick skips its action log and
            // resets the tag.
            akeyButton.setTag("auto");
            akeyButton.performClick();
        }
    }

    /**
     * Only this build flavor swaps the normal bottom bar for the BadgeRadioButton bar.
     */
    private void setupJwmxTabs() {
        if (!BuildFlavor.isFlavor("jwmx")) {
            return;
        }
        findViewById(R.id.tab_layout_normal).setVisibility(View.GONE);
        findViewById(R.id.layout_tab_jwmx).setVisibility(View.VISIBLE);

        jwmxTabA = (BadgeRadioButton) findViewById(R.id.top_rg_a);
        jwmxTabA.setOnClickListener(MainActivity.this::openHiBoardHome);

        jwmxTabMsg = (BadgeRadioButton) findViewById(R.id.xinyuan_tab_msg);
        jwmxTabMsg.setOnClickListener(MainActivity.this::selectMessageTab);

        jwmxTabCt = (BadgeRadioButton) findViewById(R.id.xinyuan_tab_ct);
        jwmxTabCt.setOnClickListener(MainActivity.this::selectContactsTab);

        jwmxTabE = (BadgeRadioButton) findViewById(R.id.top_rg_e);
        jwmxTabE.setOnClickListener(MainActivity.this::openHiBoardDynamic);

        jwmxTabF = (BadgeRadioButton) findViewById(R.id.top_rg_f);
        jwmxTabF.setOnClickListener(MainActivity.this::openHiBoardMine);
        if (startIntent != null) {
            // start_index_extra comes from startFragment. It is applied first, and a "page" extra
            // of 2 or 3 then overrides it.
            int index = startIntent.getIntExtra("start_index_extra", 0);
            selectTab(index);
            int page = startIntent.getIntExtra("page", 1);
            // page 2 selects position 0, the message button's target. page 3 selects position 1,
            // the contacts button's target. Other values keep the start index.
            if (page == 2) {
                selectTab(0);
                jwmxTabMsg.setChecked(true);
            } else if (page == 3) {
                selectTab(1);
                jwmxTabCt.setChecked(true);
            }
            int um = startIntent.getIntExtra("unreadmsg", 0);
            // The unreadmsg extra, default 0, seeds the badge on the E button.
            jwmxTabE.setBadgeNumber(um);
        }
    }

    /**
     * All three HiBoard buttons only show a toast when the board app is missing. Otherwise they
     * send the jump type and the current unread count.
     */
    private void openHiBoardMine(View view) {
        boolean isHiboardInstalled = HiBoardDetector.hiBoardInstalled();
        if (!isHiboardInstalled) {
            showToast(ResourceUtils.getString(context, R.string.jwmx_not_installed));
            return;
        }
        Intent intent = new Intent(HiBoardActions.OPEN_HIBOARD);
        intent.putExtra("jumpType", "mine");
        intent.putExtra("unreadmsg", unreadCount);
        startActivity(intent);
    }

    private void openHiBoardDynamic(View view) {
        boolean isHiboardInstalled = HiBoardDetector.hiBoardInstalled();
        if (!isHiboardInstalled) {
            showToast(ResourceUtils.getString(context, R.string.jwmx_not_installed));
            return;
        }
        Intent intent = new Intent(HiBoardActions.OPEN_HIBOARD);
        intent.putExtra("jumpType", "dynamic");
        intent.putExtra("unreadmsg", unreadCount);
        startActivity(intent);
    }

    private void selectContactsTab(View view) {
        selectTab(1);
    }

    private void selectMessageTab(View view) {
        selectTab(0);
    }

    private void openHiBoardHome(View view) {
        boolean isHiboardInstalled = HiBoardDetector.hiBoardInstalled();
        if (!isHiboardInstalled) {
            showToast(ResourceUtils.getString(context, R.string.jwmx_not_installed));
            return;
        }
        Intent intent = new Intent(HiBoardActions.OPEN_HIBOARD);
        intent.putExtra("jumpType", "home");
        intent.putExtra("unreadmsg", unreadCount);
        startActivity(intent);
    }

    private void hideSearchIcon() {
        searchIcon.setVisibility(View.INVISIBLE);
    }

    private void hideTitleBar() {
        titleBar.setVisibility(View.GONE);
    }

    private void showTitleBar() {
        titleBar.setVisibility(View.VISIBLE);
    }

    protected void refreshTitleBar() {
        // titleText is null until initLoginSuccessView has run, for example when the receiver
        // fires first.
        if (titleText == null) {
            Log.w(TAG, "view is empty--search");
            return;
        }
        boolean security = AKeyManager.isSecurity();
        // The key button is hidden when the key status is "detached" or there is no working key.
        // Otherwise its background follows the security mode.
        if ("detached".equals(AKeyManager.getInstance().getAKeyStatus())) {
            akeyButton.setVisibility(View.GONE);
        } else {
            if (AKeyManager.getInstance().getWorkingAKey() == null) {
                Log.w(TAG, "working key is null");
                akeyButton.setVisibility(View.GONE);
            } else {
                if (security) {
                    akeyButton.setBackgroundResource(R.drawable.main_akey_security);
                } else {
                    akeyButton.setBackgroundResource(R.drawable.main_akey);
                }
            }

            AKeyManager.showSecModeSwitch(akeyButton);
        }

        // Security mode and normal mode use separate title backgrounds, text colours and icons.
        // Every view must be set in both branches, because the other branch's values would
        // otherwise remain.
        if (security) {
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
            avatarView.setBackgroundResource(R.drawable.sec_title_selector);
            titleText.setBackgroundResource(R.drawable.sec_title_unpress);
            titleLayout.setBackgroundResource(R.drawable.sec_title_unpress);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            searchIcon.setBackgroundResource(R.drawable.sec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            topRightText.setBackgroundResource(R.drawable.sec_title_selector);
            searchIcon.setImageResource(R.drawable.ic_search);
            avatarView.setImageResource(R.drawable.ic_menu);
            moreButton.setImageResource(R.drawable.ic_main_plus);
        } else {
            avatarView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
            titleText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            topRightText.setBackgroundResource(R.drawable.unsec_title_selector);
            topRightText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            titleText.setBackgroundResource(R.drawable.unsec_title_unpress);
            titleLayout.setBackgroundResource(R.drawable.unsec_title_unpress);
            searchIcon.setBackgroundResource(R.drawable.unsec_title_selector);
            searchIcon.setImageResource(R.drawable.ic_search_unse);
            avatarView.setImageResource(R.drawable.ic_menu_unse);
            moreButton.setImageResource(R.drawable.main_more_btn_vs);
        }
        updateTitleBarStyle();
    }

    private void updateTitleBarStyle() {
        ensureFakeStatusBar();
        if (AKeyManager.isSecurity()) {
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
        } else {
            fakeStatusBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
        }
        applyStatusBarStyle();
    }

    private void ensureFakeStatusBar() {
        if (fakeStatusBar == null) {
            fakeStatusBar = findViewById(R.id.v_fake_status_bar);
        }
    }

    /**
     * The fake status bar is always collapsed to height 0. Only the system bar icon style changes
     * with the mode.
     */
    private void applyStatusBarStyle() {
        ensureFakeStatusBar();
        ViewGroup.LayoutParams layoutParams = fakeStatusBar.getLayoutParams();

        View decorView = getWindow().getDecorView();

        boolean darkColor = AKeyManager.isSecurity();
        // On R and later, the mask limits the change to APPEARANCE_LIGHT_STATUS_BARS. Security
        // mode sets it, which gives dark status bar icons, and normal mode clears it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = decorView.getWindowInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.setSystemBarsAppearance(
                        darkColor ? WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS : 0,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                );
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // On M through Q, the layout flags draw content behind the status bar, and the light
            // flag gives dark icons. Below M nothing is changed.
            int option = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
            if (darkColor) {
                option |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(option);
        }
        layoutParams.height = 0;
        fakeStatusBar.setLayoutParams(layoutParams);
    }

    private void onMoreButtonClick(View v) {
        popupMoreWindow();
    }

    private void onAkeyClick(View v) {
        // Consumes the marker set by autoPasscodeSetup, so only user clicks are logged.
        Object tag = akeyButton.getTag();
        if (tag != null && "auto".equals((String) tag)) {
            akeyButton.setTag("");
        } else {
            GardeRexUtils.logNormalAppAction(AKeyManager.isSecurity(), "", AppAction.APP_ACTION_62, "float", 0L);
        }
        getIBaseActivity().openOrCloseSecMode(securityModeListener);
    }

    private boolean onAkeyLongClick(View v) {
        GardeRexUtils.logNormalAppAction(AKeyManager.isSecurity(), "", AppAction.APP_ACTION_62, "long", 0L);
        getIBaseActivity().openOrCloseSecMode(securityModeListener);
        return true;
    }

    private void onSecurityModeResult(int result) {
        if (!AppConfigManager.getInstance().isSupportPlainMode()) {
            return;
        }
        // 3 is the only success code. It retries the pending intent, because a SEND waits for
        // security mode.
        if (result != 3) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.security_switch_fail_for_net_err));
        } else {
            handleIntentAction();
        }
    }

    private boolean onTitleLongClick(View v) {
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            // Bounds-checked because currentTabIndex is -1 before the first selection and may lag
            // after the tabs are rebuilt.
            if (currentTabIndex >= 0 && currentTabIndex < adapter.getCount()) {
                Fragment frag = adapter.getItem(currentTabIndex);
                if (frag instanceof SessionFragment) {
                    ((SessionFragment) frag).scrollToHead();
                } else if (frag instanceof ArticleListFragment) {
                    ((ArticleListFragment) frag).scrollToHead();
                } else if (frag instanceof ContactOrgArchFragment) {
                    ((ContactOrgArchFragment) frag).scrollToHead();
                }
            }
        }
        return true;
    }

    /**
     * Scrolls to the first unread only when the session fragment is the visible page.
     */
    private void scrollToFirstUnread(View view) {
        SessionFragment sf = getSessionFragment();
        int index = viewPager.getCurrentItem();
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            int index2 = adapter.getFragmentList().indexOf(sf);
            if (sf != null && index2 == index) {
                sf.scrollToFirstUnRead();
            }
        }
    }

    private void toggleSlidingMenu(View v) {
        if (slidingMenu != null) {
            slidingMenu.toggle(true);
        } else {
            Log.w(TAG, "menu is null");
        }
    }

    private void openFortuneDetail(View v) {
        startActivity(new Intent(this, FortuneDetailActivity.class));
    }

    @Override
    public void onClick(View v) {
        // Tabs resolve by fragment type, not by fixed position, because news and workspace pages
        // come and go.
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null do not response for click");
            return;
        }
        // Ends at the position of the first matching fragment. With no match it equals the list
        // size.
        int index = 0;
        List<Fragment> frags = adapter.getFragmentList();
        if (v == tabMessageLayout || v.getId() == R.id.tab_message) {
            for (Fragment frag : frags) {
                if (frag instanceof SessionFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        } else if (v == tabContactsLayout || v.getId() == R.id.tab_contacts) {
            for (Fragment frag : frags) {
                if (frag instanceof ContactOrgArchFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        } else if (v == tabNewsLayout || v.getId() == R.id.tab_news) {
            for (Fragment frag : frags) {
                if (frag instanceof ArticleListFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        } else if (v == tabAppLayout) {
            for (Fragment frag : frags) {
                if (frag instanceof WorkspaceFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        } else if (v == tabFortuneLayout || v.getId() == R.id.tab_fortune) {
            for (Fragment frag : frags) {
                if (frag instanceof FortuneFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        } else if (v == tabMallLayout || v.getId() == R.id.tab_mall) {
            for (Fragment frag : frags) {
                if (frag instanceof ShoppingMallFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        } else if (v == tabMineLayout || v.getId() == R.id.tab_mine) {
            for (Fragment frag : frags) {
                if (frag instanceof MineFragment) {
                    break;
                }
                index++;
            }
            selectTab(index);
        }
    }

    private boolean isMineTabShown() {
        return true;
    }

    public void initLoginSuccessView() {
        if (isMineTabShown()) {
            tabMineLayout = findViewById(R.id.tab_mine_layout);
            tabMineLayout.setVisibility(View.VISIBLE);
            tabMine = findViewById(R.id.tab_mine);
        }
        updatePaoPao = (TextView) findViewById(R.id.update_paopao_txt);

        tabMessageLayout = findViewById(R.id.tab_message_layout);

        tabFortuneLayout = findViewById(R.id.tab_fortune_layout);
        tabMallLayout = findViewById(R.id.tab_mall_layout);
        tabAppLayout = findViewById(R.id.tab_app_layout);

        tabContactsLayout = findViewById(R.id.tab_contacts_layout);
        tabNewsLayout = findViewById(R.id.tab_news_layout);
        tabMeLayout = findViewById(R.id.tab_me_layout);

        tabMessage = findViewById(R.id.tab_message);
        tabContacts = findViewById(R.id.tab_contacts);
        tabNews = findViewById(R.id.tab_news);
        tabFortune = findViewById(R.id.tab_fortune);
        tabMall = findViewById(R.id.tab_mall);
        tabMe = findViewById(R.id.tab_me);

        topRightText = (TextView) findViewById(R.id.topRightTV);
        topRightText.setOnClickListener(v -> openFortuneDetail(v));

        tabApp = findViewById(R.id.tab_app);

        messagePaoPao = (TextView) findViewById(R.id.message_paopao_txt);

        messagePaoPao.setOnClickListener(v -> scrollToFirstUnread(v));
        moreButton = (ImageView) findViewById(R.id.more_btn);
        moreButton.setOnClickListener((v) -> onMoreButtonClick(v));
        avatarView = (ImageView) findViewById(R.id.ivTitleName);
        if (isMineTabShown()) {
            avatarView.setVisibility(View.GONE);
        }
        titleText = (TextView) findViewById(R.id.tv_main_title);
        titleLayout = (LinearLayout) findViewById(R.id.main_title_layout);
        progressView = (SpinKitView) findViewById(R.id.circle_progress);

        bonchatLinkIcon = findViewById(R.id.bonchat_link_icon);

        progressView.setVisibility(View.GONE);

        searchIcon = (ImageView) findViewById(R.id.iv_search);
        akeyButton = (FloatActionButton) findViewById(R.id.aukey_online_img);
        titleBar = findViewById(R.id.rl_title_bar);

        searchIcon.setOnClickListener(this::openGlobalSearch);

        avatarView.setOnClickListener(this::toggleSlidingMenu);
        avatarView.setOnLongClickListener((v) -> onTitleLongClick(v));

        if (AppConfigManager.getInstance().isSupportPlainMode()) {
            titleLayout.setOnLongClickListener((v) -> onAkeyLongClick(v));
        }

        akeyButton.setOnClickListener((v) -> onAkeyClick(v));

        // Fragments already present after the activity is recreated are reused by restoreTabs. A
        // fresh start builds new tabs.
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        if (fragments.isEmpty()) {
            refreshTabs();
        } else {
            restoreTabs(fragments);
        }
        fcmTipsLayout = (LinearLayout) findViewById(R.id.fcm_tips);
        fcmTipText = (TextView) findViewById(R.id.fcm_tip_text);
        // Both dismissal flags persist in MMKV across launches.
        hadCloseFcmTips = AppConfigManager.getInstance().getMMKV().getBoolean("had_close_fcm_tips", false);
        hadCloseAutoTips = AppConfigManager.getInstance().getMMKV().getBoolean("had_close_auto_tips", false);

        // The tips bar starts hidden every time.
        fcmTipsLayout.setVisibility(View.GONE);
        findViewById(R.id.fcm_tip_close_button).setOnClickListener(this::onCloseFcmTips);
        findViewById(R.id.fcm_tips_btn).setOnClickListener(this::onFcmTipsClick);
    }

    private void onCloseFcmTips(View v) {
        // One bar shows two different tips. Its current text decides which dismissal flag is
        // stored.
        if (ResourceUtils.getString(context, R.string.fire_base_tips).equals(fcmTipText.getText().toString())) {
            AppConfigManager.getInstance().getMMKV().putBoolean("had_close_fcm_tips", true);
        } else {
            AppConfigManager.getInstance().getMMKV().putBoolean("had_close_auto_tips", true);
        }
        fcmTipsLayout.setVisibility(View.GONE);
    }

    private void onFcmTipsClick(View v) {
        openFcmGuide();
    }

    private void openFcmGuide() {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        // The guide page language is chosen only by an exact "zh-CN" language setting.
        intent.setData(Uri.parse("zh-CN".equals(AppConfigManager.getInstance().getLanguage())
                ? "https://pub.vendor.example/fcm-guide/cn/fcm-guide-cn.html"
                : "https://pub.vendor.example/fcm-guide/en/fcm-guide-en.html"));
        startActivity(intent);
    }

    private void createMorePopupView() {
        morePopupView = getLayoutInflater().inflate(R.layout.more_popup_win_layout, null, false);

        View view = morePopupView.findViewById(R.id.popup_body_view);
        // The arrow sits half the button width from the aligned edge, plus the button's left in
        // RTL. Example: width 48 gives 24 in LTR, and with left 900 in RTL it gives 924.
        PopupArrowDrawable drawable = new PopupArrowDrawable(getResources().getColor(R.color.white_ee),
                PopupArrowDrawable.DIRECTION_TOP,
                ResourceUtils.isRtl(this) ? PopupArrowDrawable.ALIGN_LEFT : PopupArrowDrawable.ALIGN_RIGHT,
                (moreButton.getWidth() / 2) + (ResourceUtils.isRtl(this) ? moreButton.getLeft() : 0)
                , 30, 30);
        view.setBackground(drawable);

        View createGroup = morePopupView.findViewById(R.id.group_chat);
        createGroup.setOnClickListener(MainActivity.this::onCreateGroupClick);

        View scan = morePopupView.findViewById(R.id.scan);
        scan.setOnClickListener(MainActivity.this::onScanClick);

        View addFriend = morePopupView.findViewById(R.id.add_friend);
        addFriend.setOnClickListener(this::openAddFriend);

        View videoCall = morePopupView.findViewById(R.id.video_call);
        // The video call entry is hidden when multi-party video is not supported.
        if (!VoIpManager.getInstance().isSupportVideoMcu()) {
            videoCall.setVisibility(View.GONE);
        }

        videoCall.setOnClickListener(MainActivity.this::startVideoCall);
        morePopupView.findViewById(R.id.akey_team).setVisibility(View.GONE);
        morePopupView.findViewById(R.id.popu_line1).setVisibility(View.GONE);

        LinearLayout buyEnterInfo = (LinearLayout) morePopupView.findViewById(R.id.ll_buy_enterprise);
        morePopupView.findViewById(R.id.view_line_fourth);
        // throttleFirst(2 s) means repeated taps within two seconds open the page once.
        bindWebLinkClick(buyEnterInfo, "https://buy.vendor-shop.example/app/top");

        view.setOnClickListener((v) -> onMorePopupClick(v));
    }

    private void onMorePopupClick(View v) {
        dismissMorePopupDelayed();
    }

    private void onCreateGroupClick(View v) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return;
        }
        Intent intent = new Intent();
        intent.setClass(context, UserListActivity.class);
        intent.putExtra("purpose", "create_group");
        intent.putExtra("select_a_group_from_more", true);
        startActivity(intent);
        dismissMorePopupDelayed();
    }

    private void onScanClick(View v) {
        // Returns whether a permission request should follow. Scanning starts only when the camera
        // permission is already granted.
        boolean callback = GardeRexUtils.handlePermissionDenied(getIBaseActivity(),
                ResourceUtils.getString(context, R.string.boxtalk_request_camera, AKApplication.getAppName()),
                "android.permission.CAMERA", true);
        if (GardeRexUtils.judgeThePermission("android.permission.CAMERA")) {
            GardeRexUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissMorePopupDelayed();
        } else if (callback) {
            getIBaseActivity().getRxPermissions().request("android.permission.CAMERA").as(bindAutoDispose()).subscribe(this::onCameraPermissionResult);
        }
    }

    private void bindWebLinkClick(View target, String linkUrl) {
        RxView.clicks(target)
                .throttleFirst(2L, TimeUnit.SECONDS)
                .as(bindAutoDispose())
                .subscribe((v) -> openWebUrl(linkUrl, v));
    }

    private void openWebUrl(String url, Object v) {
        GardeRexUtils.startWebActivity(url, this);
    }

    private void openAddFriend(View v) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return;
        }
        context.startActivity(new Intent(this, AddUserActivity.class));
        dismissMorePopupDelayed();
    }

    private void startVideoCall(View v) {
        GardeRexUtils.prepareAVCall(this, null, true, false);
        dismissMorePopupDelayed();
    }

    /**
     * Dismissal is posted 200 ms later on the main handler. dismissMorePopup tolerates a popup
     * that was never built.
     */
    private void dismissMorePopupDelayed() {
        handler.postDelayed(() -> {
            dismissMorePopup();
        }, 200L);
    }

    private void dismissMorePopup() {
        if (morePopup != null) {
            morePopup.dismiss();
        }
    }

    private void onCameraPermissionResult(Boolean aBoolean) {
        if (aBoolean) {
            GardeRexUtils.startQRCodeScanActivity(getIBaseActivity(), "scan_from_main_activity");
            dismissMorePopupDelayed();
        } else {
            // A denial is recorded in MMKV under the permission name.
            AppConfigManager.getInstance().getMMKV().putBoolean("android.permission.CAMERA", false);
        }
    }

    private void openGlobalSearch(View v) {
        GardeRexUtils.startSearchActivity(this, "global_search", false);
    }

    /**
     * The popup is built once. Calling again while it shows closes it instead.
     */
    public void popupMoreWindow() {
        if (morePopup == null) {
            createMorePopupView();
            morePopup = new PopupWindow(morePopupView, LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT, true);
            morePopup.setTouchable(true);
            morePopup.setOutsideTouchable(true);
            morePopup.setBackgroundDrawable(new ColorDrawable(0));

            morePopup.setOnDismissListener(() -> onMorePopupDismiss());
        } else if (morePopup.isShowing()) {
            morePopup.dismiss();
            return;
        }

        // Assumes the user object exists. A missing role shows group creation, and a role without
        // that right hides it and lets add-friend wrap its content.
        User userMe = UserManager.getInstance().getUserMe();
        Role role = RoleManager.getInstance().getRoleByIdFromDam(userMe.getUser_role_id());
        if (role == null) {
            morePopup.getContentView().findViewById(R.id.group_chat).setVisibility(View.VISIBLE);
        } else if (role.isAllow_create_group()) {
            morePopup.getContentView().findViewById(R.id.group_chat).setVisibility(View.VISIBLE);
        } else {
            morePopup.getContentView().findViewById(R.id.group_chat).setVisibility(View.GONE);

            View addFriend2 = (LinearLayout) morePopup.getContentView().findViewById(R.id.add_friend);
            ViewGroup.LayoutParams params = addFriend2.getLayoutParams();
            params.width = LinearLayout.LayoutParams.WRAP_CONTENT;

            addFriend2.setLayoutParams(params);
        }
        int top = beepSearch.getTop();
        // Anchored at the top end corner, 20 px in, at the search bar's top.
        morePopup.showAtLocation(getWindow().getDecorView(), Gravity.TOP | Gravity.END, 20, top);
        morePopup.setAnimationStyle(0);
    }

    private static void onMorePopupDismiss() {
    }

    private void onOpenPhoneSettings(View v) {
        GardeRexUtils.gotoPhoneSetting();
        getIBaseActivity().dismissAlertDialog();
    }

    private void onLoginDialogCancel(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onLoginDialogDismiss(DialogInterface dialogInterface) {
        new ExitThread(this, 8, false, true, true).start();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SlidingEnabledEvent e) {
        if (slidingMenu == null) {
            return;
        }
        if (e.locked) {
            slidingMenu.setSlidingEnabled(false);
        } else {
            slidingMenu.setSlidingEnabled(true);
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TransformCheckEvent transformCheckEvent) {
        // The sticky event is removed after handling, so a later register() does not replay it.
        checkTransFormDialog();
        EventBus.getDefault().removeStickyEvent(transformCheckEvent);
    }

    public void checkTransFormDialog() {
        // The whole resume-forwarding flow is skipped unless the app configuration enables it.
        if (!AKCAppConfiguration.config.forwardResume()) {
            return;
        }
        String transFormTable = AppConfigManager.getInstance().getMMKV().getString(AppConfigManager.getInstance().transFormTableKey(), "");
        Log.i(TAG, "dbgt all is " + transFormTable);
        // An empty stored table means nothing is pending. Both cancel and parse failure write ""
        // to reach this state.
        if (TextUtils.isEmpty(transFormTable)) {
            return;
        }
        // Parsing and message lookups run on the io scheduler. The dialog is shown on the main
        // thread.
        Observable.just(transFormTable)
                .map(MainActivity::parseTransformTable)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new RxObserver() {
                    private void onContinueTransform(JSONObject allJsObj, View v) {
                        MainActivity.this.getIBaseActivity().dismissAlertDialog();
                        // Recovery starts from the last task name in key order. The list and the
                        // index are handed on with each step.
                        MainActivity.this.recoverTransformTask(allJsObj, new ArrayList<>(allJsObj.keySet()), allJsObj.keySet().size() - 1);
                    }

                    private void onCancelTransform(View v) {
                        // Clearing the stored table keeps the dialog from being offered again on
                        // the next start.
                        AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
                        MainActivity.this.getIBaseActivity().dismissAlertDialog();
                    }

                    @Override
                    public void onError(Throwable t) {
                        super.onError(t);
                        Log.e(TAG, "checkTransFormDialog failed ,e is " + t.getMessage());
                        GardeRexUtils.logException(t);
                        // A table that cannot be parsed is dropped, so the same failure does not
                        // repeat at every launch.
                        AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
                    }

                    @Override
                    public void onNext(Object o) {
                        // RxObserver is used raw. This bridge casts the item to the typed overload
                        // below.
                        onNext((Pair) o);
                    }

                    public void onNext(Pair<Boolean, JSONObject> booleanJObjectPair) {
                        if (booleanJObjectPair.getFirst().booleanValue()) {
                            JSONObject allJsObj = booleanJObjectPair.getSecond();
                            MainActivity.this.getIBaseActivity().showAlertDialog(
                                    ResourceUtils.getString(MainActivity.this.context, R.string.recovery_transform_hint),
                                    ResourceUtils.getString(MainActivity.this.context, R.string.continue_btn),
                                    ResourceUtils.getString(MainActivity.this.context, R.string.cancel),
                                    v -> onContinueTransform(allJsObj, v),
                                    v -> onCancelTransform(v), false);
                        } else {
                            Log.i(TAG, "max transForm msgs is zero");
                            AppConfigManager.getInstance().getMMKV().putString(AppConfigManager.getInstance().transFormTableKey(), "");
                        }
                    }
                });
    }

    // Merges the forwarded message ids of the stored transform table and reports whether any message still needs forwarding.
    private static Pair<Boolean, JSONObject> parseTransformTable(String transFormTable) {
        // Table shape as read here: task name → peer key → entry. Each entry has "index" →
        // [position as a string] and every other key is an old unique id → [new unique id,
        // forwarded flag "true"/"false"]. Example:
        // {"t1":{"p0":{"index":["0"],"u1":["n1","false"]},"p1":{"index":["1"],"n1":["n2","false"]}}}.
        JSONObject allJsObj = JSON.parseObject(transFormTable);
        List<String[]> needRemoveUniqueIds = new ArrayList<>();
        List<String[]> needRemoveSeqIds = new ArrayList<>();
        Set<String> taskNames = allJsObj.keySet();
        for (String taskName : taskNames) {
            JSONObject taskObj = (JSONObject) allJsObj.get(taskName);
            JSONObject keptTaskObj = null;
            // Picks the entry whose "index" is 0; its old→new pairs drive the merge below. A
            // non-numeric index throws here, and the subscriber's onError then clears the stored
            // table.
            for (String indexSeq : taskObj.keySet()) {
                JSONObject seqObj = (JSONObject) taskObj.get(indexSeq);
                int index = Integer.parseInt(((JSONArray) seqObj.get("index")).getString(0));
                if (index == 0) {
                    keptTaskObj = seqObj;
                    break;
                }
            }
            // With no index-0 entry the task is left untouched and only takes part in the pending
            // scan further down.
            if (keptTaskObj != null) {
                for (String oldUniqueid : keptTaskObj.keySet()) {
                    JSONArray newUniqueId = (JSONArray) keptTaskObj.get(oldUniqueid);
                    String newUniqueIdStr = newUniqueId.getString(0);
                    // An empty new id means that message was never re-sent, so there is nothing to
                    // match in other peers.
                    if (TextUtils.isEmpty(newUniqueIdStr)) {
                        continue;
                    }
                    // Searches every peer of the same task, the index-0 entry included, for a key
                    // equal to the new id. In the example, "n1" is found under "p1".
                    for (String indexSeq : taskObj.keySet()) {
                        JSONObject seqObj = (JSONObject) taskObj.get(indexSeq);
                        for (String oldUniqueid2 : seqObj.keySet()) {
                            if (oldUniqueid2.equals("index")) {
                                continue;
                            }
                            if (oldUniqueid2.equals(newUniqueIdStr)) {
                                JSONArray array = (JSONArray) seqObj.get(oldUniqueid2);
                                // Element 1 holds the forwarded flag as text, so anything other
                                // than "true" (case-insensitive) reads as false.
                                boolean forward = Boolean.parseBoolean(array.getString(1));
                                if (!forward) {
                                    ChatMessage newUniqueListCM = MessageManager.getInstance().getOneMessageByUniqueId(newUniqueIdStr);
                                    // Even when not flagged, a stored message under that id with
                                    // no positive sequence number is still treated as forwarded
                                    // for the merge.
                                    if (newUniqueListCM != null && newUniqueListCM.getmSeqNO() <= 0L) {
                                        //need forward
                                        forward = true;
                                    }
                                }
                                // Removals and rewrites are only collected here and applied after
                                // the loops, because changing a JSONObject while iterating its
                                // keySet would throw ConcurrentModificationException.
                                needRemoveUniqueIds.add(new String[]{taskName, indexSeq, oldUniqueid2});
                                if (forward) {
                                    // Holds {task, peer, key in the index-0 entry, new id of the
                                    // matched entry}. It is added only when the match counts as
                                    // forwarded.
                                    needRemoveSeqIds.add(new String[]{taskName, indexSeq, oldUniqueid, array.getString(0)});
                                }
                            }
                        }
                    }
                }
            }
        }
        // Deletes the matched old-id key from its peer. In the example "n1" disappears from "p1".
        for (String[] s : needRemoveUniqueIds) {
            JSONObject remove = ((JSONObject) allJsObj.get(s[0]));
            remove = (JSONObject) remove.get(s[1]);
            remove.remove(s[2]);
        }
        // Rewrites the index-0 pair to point at the matched entry's new id and marks it forwarded.
        // In the example "u1" becomes ["n2","true"].
        for (String[] s : needRemoveSeqIds) {
            //put new uniqueid
            ((JSONArray) ((JSONObject) ((JSONObject) allJsObj.get(s[0])).get(s[1])).get(s[2])).set(0, s[3]);
            ((JSONArray) ((JSONObject) ((JSONObject) allJsObj.get(s[0])).get(s[1])).get(s[2])).set(1, "true");
        }
        // The merged table is saved and handed to MessageManager before the pending check, so a
        // cancelled dialog still leaves the merged form stored until onCancelTransform clears it.
        String allStr = JSON.toJSONString(allJsObj);
        Log.i(TAG, "dbgt after all is " + allStr);
        MessageManager.getInstance().saveTransformTable(allStr);
        MessageManager.getInstance().setTransFormTable(allJsObj);
        // True as soon as one non-"index" key is not flagged forwarded and has no stored message
        // with a positive sequence number under its new id. An empty new id always counts as
        // pending.
        boolean maxTransforTaskMsgsHadThree = false;
        for (String taskName : taskNames) {
            JSONObject taskObj = (JSONObject) allJsObj.get(taskName);
            for (String indexSeq : taskObj.keySet()) {
                JSONObject seqObj = (JSONObject) taskObj.get(indexSeq);
                for (String oldUniqueId : seqObj.keySet()) {
                    if (oldUniqueId.equals("index")) {
                        continue;
                    }
                    JSONArray array = (JSONArray) seqObj.get(oldUniqueId);
                    String newUniqueIdStr = array.getString(0);
                    boolean forwarded = Boolean.parseBoolean(array.getString(1));
                    if (forwarded) {
                        continue;
                    }
                    ChatMessage newUniqueListCM = MessageManager.getInstance().getOneMessageByUniqueId(newUniqueIdStr);
                    if (!TextUtils.isEmpty(newUniqueIdStr) && newUniqueListCM != null && newUniqueListCM.getmSeqNO() > 0L) {
                        continue;
                    }
                    maxTransforTaskMsgsHadThree = true;
                    break;
                }
            }
            if (maxTransforTaskMsgsHadThree) {
                break;
            }
        }
        // The flag decides whether the recovery dialog is offered. The object is the merged table
        // that recovery will walk.
        return new Pair<>(maxTransforTaskMsgsHadThree, allJsObj);
    }

    /**
     * With an empty task list, index is -1 and get throws. The catch turns that into a logged
     * return, so nothing is started.
     */
    final void recoverTransformTask(JSONObject allJsObj, ArrayList taskNames, int index) {
        JSONObject taskObj;
        String errMsg = "";
        String taskName = "";
        try {
            taskName = (String) taskNames.get(index);
            taskObj = (JSONObject) allJsObj.get(taskNames.get(index));
        } catch (Exception e) {
            errMsg = ",error is " + e.getMessage();
            e.printStackTrace();
            taskObj = null;
        }
        Log.i(TAG, "dbgt dealSingleRecoveryTransformTask start" + errMsg);
        if (taskObj == null) {
            return;
        }
        // Building the task reads the message store, so it runs on io. The subscriber gets back on
        // the main thread.
        Observable.just(new Pair<>(taskName, taskObj))
                .map((pairTask) -> buildTransformTask(index, pairTask))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new MessageTransformSubscriber(this, index, allJsObj, taskNames));
    }

    private Object[] buildTransformTask(int taskIndex, Pair<String, JSONObject> pairTask) {
        String task = pairTask.getFirst();
        JSONObject seqsMaps = pairTask.getSecond();
        Log.i(TAG, "dbgt index:" + taskIndex + "," + seqsMaps.toJSONString() + ",task name is " + task);
        HashMap<Integer, Object> indexs = new HashMap<>();
        List<Object> peers = new ArrayList<>();
        HashMap<Long, ChatMessage> needForwardMsgs = new HashMap<>();
        ArrayList<ChatMessage> oldMsgs = MessageManager.getInstance().getOldTransFormMsgs();
        List<ChatMessage> histories = new ArrayList<>();
        oldMsgs.clear();
        // 1 when the own username is one of the peer keys, else 0. The entry whose index equals
        // this value is treated as "self". Example: own user at index 0 and others at 1 and 2
        // gives hadIndex0 = 1, so the peer at index 1 is self. Without the own user, index 0 is
        // self.
        int hadIndex0 = seqsMaps.containsKey(AppConfigManager.getInstance().getUsername()) ? 1 : 0;
        for (String name : seqsMaps.keySet()) {
            Log.debug(TAG, "dbgt for name is " + name);
            JSONObject oldNewIdMap = (JSONObject) seqsMaps.get(name);
            boolean isMiYun = AppConfigManager.getInstance().getUsername().equals(name);
            JSONArray indexSeq = (JSONArray) oldNewIdMap.get("index");
            Integer peerIndex = Integer.valueOf(indexSeq.getString(0));
            // Only the self entry feeds needForwardMsgs. Only the index-0 entry feeds histories.
            boolean selfIndex = peerIndex.intValue() == hadIndex0;
            Log.debug(TAG, "dbgt firstOne:" + selfIndex + ",index:" + peerIndex + ",isMiyun " + isMiYun + ",contains miyun:" + (hadIndex0 != 0));
            boolean shouldForwardMsg = false;
            for (String oldUniqueId : oldNewIdMap.keySet()) {
                if (oldUniqueId.equals("index")) {
                    continue;
                }
                String newUniqueId = ((JSONArray) oldNewIdMap.get(oldUniqueId)).getString(0);
                // Keys whose original message is no longer stored are skipped entirely and
                // contribute to neither list.
                ChatMessage old = MessageManager.getInstance().getOneMessageByUniqueId(oldUniqueId);
                if (old != null) {
                    ChatMessage newUniqueListCM = MessageManager.getInstance().getOneMessageByUniqueId(newUniqueId);
                    Log.debug(TAG, "dbgt old " + oldUniqueId + ",new " + newUniqueId + ",oldmsg " + old.getmSeqNO() + "new " + (newUniqueListCM == null ? "null" : (Object) newUniqueListCM.getmSeqNO()));
                    if (peerIndex.intValue() == 0) {
                        histories.add(old);
                    }
                    // If the re-sent copy already has a server sequence number, that copy is
                    // forwarded. Otherwise the unsent copy, if present, is deleted and the
                    // original is forwarded instead.
                    if (newUniqueListCM != null && newUniqueListCM.getmSeqNO() > 0L) {
                        if (selfIndex) {
                            // Keyed by the original's sequence number so the output keeps the
                            // original order. Two originals with the same number keep only the
                            // later put.
                            needForwardMsgs.put(old.getmSeqNO(), newUniqueListCM);
                        }
                    } else {
                        if (newUniqueListCM != null) {
                            MessageManager.getInstance().delMessageByUniqueId(newUniqueId);
                            shouldForwardMsg = true;
                        }
                        if (newUniqueListCM == null) {
                            shouldForwardMsg = true;
                        }
                        if (selfIndex) {
                            needForwardMsgs.put(old.getmSeqNO(), old);
                        }
                    }
                }
            }
            Log.i(TAG, "dbgt needTransform " + shouldForwardMsg);
            //deal peers
            User user = UserManager.getInstance().getUserMe();
            // Peers resolve in the order own user, contact, group. A name matching none of them
            // gets no slot in indexs.
            if (user.getName().equals(name)) {
                indexs.put(peerIndex, user);
            } else if (UserManager.getInstance().getContacterByUserName(name) != null) {
                indexs.put(peerIndex, UserManager.getInstance().getContacterByUserName(name));
            } else if (GroupManager.getInstance().getGroupBySimpleName(name) != null) {
                indexs.put(peerIndex, GroupManager.getInstance().getGroupBySimpleName(name));
            } else {
                Log.i(TAG, "cant find the name " + name);
            }
        }
        // Fills the shared list from MessageManager, cleared at 1388, with the messages to forward
        // in ascending original sequence order.
        appendSortedMessages(needForwardMsgs, oldMsgs);
        // Probes positions 0 .. count-1, so the result assumes positions start at 0 without gaps.
        // Positions {0,2} give [peer0, null].
        for (int i = 0; i < indexs.keySet().size(); i++) {
            peers.add(indexs.get(Integer.valueOf(i)));
        }
        // The result is {histories, peers, task name}. With no history or no peer it is a
        // one-element array holding null.
        if (histories.size() > 0 && peers.size() > 0) {
            return new Object[]{histories, peers, task};
        }
        Log.debug(TAG, "dbgt some error " + histories.size() + ",peers size :" + peers.size());
        return new Object[1];
    }

    /**
     * Example: keys 30, 10, 20 are appended as the messages for 10, 20, 30.
     */
    private void appendSortedMessages(HashMap<Long, ChatMessage> needForwardMsgs, List<ChatMessage> histories) {
        Log.debug(TAG, "dbgt keyset " + needForwardMsgs.keySet().size());
        List<Long> longs = new ArrayList<>(needForwardMsgs.keySet());
        Log.debug(TAG, "dbgt longs " + longs.size());
        Collections.sort(longs, (number, t1) -> Long.compare(number, t1));
        for (int i = 0; i < longs.size(); i++) {
            Log.debug(TAG, "dbgt old seq " + longs.get(i) + ",uniq:" + needForwardMsgs.get(longs.get(i)).getUniqueId() + ",seq " + needForwardMsgs.get(longs.get(i)).getmSeqNO());
            histories.add(needForwardMsgs.get(longs.get(i)));
        }
    }

    public void deleteDesktopSessions(String s) {
        // Only one delete runs at a time. The flag is cleared in onNext, onComplete and onError.
        if (loadingDesktopSessions) {
            Log.w(TAG, "is loading.");
            return;
        }
        loadingDesktopSessions = true;
        // Any previous subscription is disposed before a new observer replaces it.
        if (desktopSessionObserver != null) {
            desktopSessionObserver.dispose();
        }
        desktopSessionObserver = new RxObserver() {
            @Override
            public void onComplete() {
                Log.i(TAG, "onCompleted");
                MainActivity.this.loadingDesktopSessions = false;
            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                MainActivity.this.loadingDesktopSessions = false;
            }

            @Override
            public void onNext(Object o) {
                onNext((String) o);
            }

            public void onNext(String result) {
                Log.i(TAG, "onNext");
                MainActivity.this.loadingDesktopSessions = false;
                // Only the exact result "success" counts. Anything else shows the failure toast.
                if ("success".equals(result)) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.delete_success));
                    MainActivity.this.queryOnlineDesktopSessions();
                } else {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.delete_failed));
                }
            }
        };
        Observable.create(emitter -> emitDeleteDesktopSessions(s, emitter)).subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(desktopSessionObserver);
    }

    private static void emitDeleteDesktopSessions(String s, ObservableEmitter emitter) {
        emitter.onNext(DesktopSessionManager.getInstance().deleteDesktopSessions(s));
        emitter.onComplete();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnvironmentResult e) {
        presenter.handleLoginResult(e);
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StrCodeResult strCodeResult) {
        presenter.handleLoginResult(new EnvironmentResult(strCodeResult.getCode(), strCodeResult.getStr()));
        // Removed after use so the same result is not handled again on the next registration.
        EventBus.getDefault().removeStickyEvent(strCodeResult);
    }

    @Override
    public void showLoginResultDialog(String loginResult, int code) {
        // Code 1001 offers phone settings, and 1004 offers a new search. The
        // deactivated-with-recovery codes offer recovery. All other codes show one reused dialog
        // that exits the app when dismissed.
        if (code == 1001) {
            getIBaseActivity().showAlertDialog(loginResult, ResourceUtils.getString(context, R.string.go_setting), ResourceUtils.getString(context, R.string.cancel), this::onOpenPhoneSettings, this::onLoginDialogCancel);
        } else if (1004 == code) {
            getIBaseActivity().showAlertDialog(loginResult, ResourceUtils.getString(context, R.string.search_again), ResourceUtils.getString(context, R.string.cancel), this::onSearchAgainConfirm, this::onSearchAgainCancel);
        } else if (EnvironmentResult.isDeactivateAccountWithRecovery(code)) {
            getIBaseActivity().showAlertDialog(loginResult, ResourceUtils.getString(context, R.string.recover_account), ResourceUtils.getString(context, R.string.cancel), this::onLogOutConfirm, this::onRecoverAccount);
        } else {
            if (loginResultDialog == null) {
                loginResultDialog = new AKeyDialog(this);
                loginResultDialog.setCanceledOnTouchOutside(false);
                loginResultDialog.setOnDismissListener(this::onLoginDialogDismiss);
            }
            loginResultDialog.setPositiveButton(ResourceUtils.getString(context, R.string.ensure), (v) -> onDeleteAccountConfirm(code, v));
            loginResultDialog.setTitle(AKApplication.getAppName());
            loginResultDialog.setMessage(loginResult);
            loginResultDialog.show();

            // Closes every other activity so the dialog is shown over the main screen only.
            AKApplication.finishOtherActivityExceptMain();
        }
    }

    private void onSearchAgainConfirm(View v) {
        EventBusUtils.sendEvent(new RestartCheckLoginEvent("restart-check-login-for-XMPP_CERTIFY_ERROR"));
        getIBaseActivity().dismissAlertDialog();
    }

    private void onRecoverAccount(View v) {
        getIBaseActivity().dismissAlertDialog();
        ExitThread exitThread = new ExitThread(this, 8, false, false, true);
        exitThread.setNeedRestart(true);
        exitThread.start();
    }

    private void onLogOutConfirm(View v) {
        AppConfigManager.getInstance().loggedOut = true;
        EventBusUtils.sendEvent(new RestartCheckLoginEvent("restart-check-login-for-log-out"));
        getIBaseActivity().dismissAlertDialog();
    }

    private void onDeleteAccountConfirm(int code, View v) {
        // Only for code 28 is the current account removed from config before the restart.
        if (code == 28) {
            AppConfigManager.getInstance().deleteAccount(AppConfigManager.getInstance().currentAccount);
        }
        ExitThread exitThread = new ExitThread(this, 8, false, true, true);
        exitThread.setNeedRestart(true);
        exitThread.start();
    }

    private void onSearchAgainCancel(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    @Override
    public void dismissLoginResultDialog() {
        if (loginResultDialog != null) {
            loginResultDialog.dismiss();
        }
    }

    @Override
    public void showLoginResultDialogHasDetailErrorInfo(AKLoginException loginException, int connectionLevel) {
        if (loginResultDialog == null) {
            loginResultDialog = new AKeyDialog(this);
            loginResultDialog.setCanceledOnTouchOutside(false);
            loginResultDialog.setOnDismissListener(this::onErrorDialogDismiss);
            loginResultDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), this::onDetailErrorConfirm);
        }

        // Without detail text only a tip is shown. Otherwise the description becomes the title and
        // the detail the message.
        if (TextUtils.isEmpty(AKLoginException.getStr(loginException))) {
            loginResultDialog.setTip(loginException.des);
        } else {
            loginResultDialog.setTitle(loginException.des);
            loginResultDialog.setMessage(AKLoginException.getStr(loginException));
        }
        loginResultDialog.show();

        AKApplication.finishOtherActivityExceptMain();
    }

    private void onErrorDialogDismiss(DialogInterface dialogInterface) {
        new ExitThread(this, 8, false, true, true).start();
    }

    private void onDetailErrorConfirm(View v) {
        ExitThread exitThread = new ExitThread(this, 8, false, true, true);
        exitThread.setNeedRestart(true);
        exitThread.start();
    }

    @Override
    public void showToast(String str) {
        getIBaseActivity().showToast(str);
    }

    @Override
    public void showVerifyDialog(String msg, boolean showError, String dir) {
    }

    @Override
    public void showUpgradeHintDialog(String version) {
        UpdateBean updateBean = UpdateManager.holder.getInstance().getUpdateBeanLiveData().getValue();
        if (updateBean != null && updateBean.getUpgrade() != 0 && !AppConfigManager.getInstance().needHideUpdatePop(updateBean)) {
            updateDialog.init();
        }
    }

    @Override
    public void showReportView(AKLoginException e) {
    }

    @Override
    public void showBindDialog(String alertMsg) {
    }

    private void onUpdateBeanChanged(UpdateBean bean) {
        // A non-zero upgrade value that is not hidden sets the mine_pop_one badge flag. The
        // automatic update dialog is shown at most once per holder flag.
        if (bean != null && bean.getUpgrade() != 0 && !AppConfigManager.getInstance().needHideUpdatePop(bean)) {
            hasNewVersion = true;
            updatePaoPao.setTag(R.id.mine_pop_one, Boolean.TRUE);
            UpdateManager.Holder holder = UpdateManager.holder;
            if (!holder.getInstance().getHasShownAuto()) {
                updateDialog.init();
                holder.getInstance().setHasShownAuto(true);
            }
        } else {
            updatePaoPao.setTag(R.id.mine_pop_one, Boolean.FALSE);
        }
        updateMineBadge();
    }

    private void onNotificationSettingsCancel(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onNotificationSettingsConfirm(View v) {
        getIBaseActivity().dismissAlertDialog();
        startActivity(new Intent(this, MessageNoticeSettingActivity.class));
    }

    /**
     * The notification prompt appears at most once per day. The day is stored before the dialog
     * shows.
     */
    private void checkNotificationPermission() {
        if (!getIBaseActivity().isAllowSendNotification()) {
            long time = DateUtils.getRightTime();
            boolean hadToast = DateUtils.isTheSameDay(time, AppConfigManager.getInstance().getMMKV().getLong("checkNotificationPermission_time", 0L));
            if (hadToast) {
                return;
            }
            AppConfigManager.getInstance().getMMKV().putLong("checkNotificationPermission_time", time);
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.check_notify_hint), ResourceUtils.getString(context, R.string.go_setting), ResourceUtils.getString(context, R.string.cancel), v -> onNotificationSettingsConfirm(v), v -> onNotificationSettingsCancel(v));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EnterpriseForbiddenEvent event) {
        Log.d(TAG, "dbg enterprise type is forbidden");
        AKeyDialog akeyDialog = new AKeyDialog(this);
        akeyDialog.setCanceledOnTouchOutside(false);
        akeyDialog.setMessage(ResourceUtils.getString(context, R.string.forbidden_enterprise));
        akeyDialog.setTitle(ResourceUtils.getString(context, R.string.warning));
        akeyDialog.setPositiveButton(ResourceUtils.getString(context, R.string.cfm_btn), (v) -> onEnterpriseConfirm(event, v));
        akeyDialog.show();
    }

    private void onEnterpriseConfirm(EnterpriseForbiddenEvent forbiddenEvent, View v) {
        Server s2 = forbiddenEvent.getServer();
        // The server from the event is saved before the exit thread starts.
        AppConfigManager.getInstance().setAndSaveServerInfo(s2);
        new ExitThread(this, 8, false, true, true).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    public void refreshMyInfoView() {
        // The drawer views belong to the sliding menu. Without it there is nothing to refresh.
        if (slidingMenu == null) {
            Log.w(TAG, "menu is null,give up refresh my info view");
            return;
        }

        broadcastMessageView = drawerView.findViewById(R.id.tv_broadcast_message);
        findViewById(R.id.tvVipSatellite).setVisibility(View.GONE);
        findViewById(R.id.tvCheckMyPosition).setVisibility(View.GONE);

        currentUser = UserManager.getInstance().getUserMe();
        if (currentUser == null) {
            Log.w(TAG, "getUserMe is null so need not update my info.");
            // Falls back to the locally stored user for the current username. When that is also
            // missing, RefreshFailedEvent is posted.
            currentUser = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().getUsername());
            if (currentUser == null) {
                Log.w(TAG, " dbUser is null so need not update my info.");
                EventBusUtils.sendEvent(new RefreshFailedEvent());
                return;
            }
        }
        Log.i(TAG, "check my binding id:" + currentUser.getBindingID());
        refreshAkeyIdText();
        if (currentUser.getNickName() == null) {
            nickNameText.setVisibility(View.GONE);
        } else {
            String nickName = currentUser.getNickName();
            if (nickNameText != null) {
                nickNameText.setText(nickName);
            } else {
                Log.w(TAG, "my nick name txt is null ,so pls check your code");
            }
            nickNameText.setTextColor(getResources().getColor(R.color.white));
        }

        if (currentUser.getGender() != null) {
            int resId = R.drawable.ic_male_white;
            // Only the Female sex string selects the female icon and background. Any other
            // non-null gender gets the male ones.
            if (currentUser.getGender().equals(Garderex.Sex.Female.toString())) {
                resId = R.drawable.ic_female_white;
                findViewById(R.id.rl_bg).setBackgroundResource(R.drawable.bg_menu_female);
            } else {
                findViewById(R.id.rl_bg).setBackgroundResource(R.drawable.bg_menu_male);
            }
            genderIcon.setImageResource(resId);
        }

        EnterpriseInfo info = EnterpriseManager.getInstance().getCurrentEnterpriseInfo();
        if (info != null && !StringUtils.isEmptyString(info.enterpriseName)) {
            enterpriseNameText.setText(info.enterpriseName);
            enterpriseNameText.setOnClickListener((v) -> showEnterpriseQrCode(info, v));
        }

        Role role = RoleManager.getInstance().getRoleByIdFromDam(currentUser.getUser_role_id());
        TextView shareInviteCode = (TextView) findViewById(R.id.tv_share_invite_code);
        // A missing role leaves invite-code sharing enabled. A role without the right greys it out
        // and disables it.
        if (role != null) {
            boolean isShare = role.isShare_invitation_code();
            if (isShare) {
                shareInviteCode.setEnabled(true);
                shareInviteCode.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
            } else {
                shareInviteCode.setEnabled(false);
                shareInviteCode.setTextColor(getResources().getColor(R.color.grey));
            }
        } else {
            shareInviteCode.setTextColor(getResources().getColor(R.color.slide_menu_light_txt_color));
            shareInviteCode.setEnabled(true);
        }
        if (!isMineTabShown()) {
            shareInviteCode.setVisibility(View.VISIBLE);
        }
        shareInviteCode.setOnClickListener(this::openInviteCode);
        updateGroupSendVisibility(role);

        updateDeviceMenu();
        enterpriseLayout.setVisibility(View.GONE);
        GlideImageManager.getInstance().displayUserAvatar(currentUser, myAvatarView);
        setDlpIcon(isDlpSupported());
    }

    private void showEnterpriseQrCode(EnterpriseInfo info, View v) {
        String discoveryId;
        if (BuildFlavor.isFlavor("boxtalk")) {
            discoveryId = AppConfigManager.getInstance().getDiscoveryId();
        } else {
            discoveryId = info.discoverServerIP;
        }
        Log.i("testname", "name is " + discoveryId);
        GardeRexUtils.startQRCodeActivity(this, "server", discoveryId, null);
    }

    private void openInviteCode(View v) {
        Intent intent = new Intent();
        intent.setClass(context, InviteCodeActivity.class);
        startActivity(intent);
    }

    private void updateDeviceMenu() {
        if (!AppConfigManager.getInstance().isMasterDevice()) {
            masterDeviceLayout.setVisibility(View.GONE);
            // On a non-master device, device screens that are already open are closed as well.
            AKApplication.finishDeviceActivity();
        } else {
            masterDeviceLayout.setVisibility(View.VISIBLE);
        }
    }

    private void updateGroupSendVisibility(Role role) {
        if (role != null) {
            boolean isAllowSendMsgAll = role.isAllow_group_send();
            if (isAllowSendMsgAll) {
                broadcastMessageView.setVisibility(View.VISIBLE);
            } else {
                broadcastMessageView.setVisibility(View.GONE);
            }
        }
    }

    private void refreshAkeyIdText() {
        if (currentUser != null) {
            akeyIdValue = currentUser.getAkeyId();

            if (TextUtils.isEmpty(akeyIdValue)) {
                akeyIdText.setText(ResourceUtils.getString(context, R.string.asimid_not_set));
            } else {
                if (akeyIdValue.length() > 0) {
                    akeyIdText.setText(akeyIdValue);
                }
            }
        }
    }

    private boolean isDlpSupported() {
        return AppConfigManager.getInstance().isSupportDLP();
    }

    private void setDlpIcon(boolean support) {
        if (dlpIcon != null) {
            DLPManger.setUserDLPIcon(dlpIcon, support);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled, and only when some user object, cached or current, is
        // available.
        if (resultCode == Activity.RESULT_OK) {
            User user = null;
            if (currentUser != null) {
                user = currentUser.clone();
            } else if (UserManager.getInstance().getUserMe() != null) {
                user = UserManager.getInstance().getUserMe().clone();
            }
            if (user == null) {
                return;
            }
            switch (requestCode) {
                // Request 52 is started by onAkeyIdClick. The share_asim_id extra additionally
                // shares the new id.
                case 52:
                    refreshAkeyIdText();
                    if (data != null && data.getExtras().getBoolean("share_asim_id")) {
                        ShareUtils shareUtils = new ShareUtils(this, context);
                        shareUtils.startShare(true, data.getExtras().getString("modify_asim_id"));
                    }
                    break;
                // Request 40 expects a passcode extra, which is verified to open security mode.
                case 40: {
                    final String passcodeStr = data.getStringExtra("passcode");
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(), "akey.passcode.secmode", passcodeStr, Garderex.SecurityOperate.OpenSafeMode, this::onSecurityPasscodeResult);
                }
                break;
                default:
                    break;
            }
        }
    }

    private void onSecurityPasscodeResult(int value) {
        switch (value) {
            // 3 means security mode is now on, so a waiting SEND intent is retried. 2 is a network
            // failure, 1 and 4 a passcode failure, and other values are ignored.
            case 3:
                handleIntentAction();
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.sec_mode_running));
                break;
            case 2:
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.security_switch_fail_for_net_err));
                break;
            case 1:
            case 4:
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.setup_passcode_failed));
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!AKApplication.isAppHadLogin()) {
            Log.w(TAG, "is not login");
            return;
        }
        if (finishing) {
            Log.i(TAG, "we will finish main activity so return");
            return;
        }
        String variantLang = GardeRexUtils.getLan();
        String savedLang = AppConfigManager.getInstance().getLanguage();
        Log.i(TAG, "language is " + variantLang + ",current is " + savedLang);
        // A saved language that differs from the current one, with chooseLan 0, triggers the
        // restart below.
        if (!TextUtils.isEmpty(savedLang) && !savedLang.equals(variantLang) && AppConfigManager.getInstance().getChooseLan() == 0) {
            AKeyDialog alertDialog = new AKeyDialog(this);
            ResourceUtils.getString(context, R.string.quit_hint);
            alertDialog.setTip(ResourceUtils.getString(context, R.string.quit_hint));
            alertDialog.setCanceledOnTouchOutside(false);
            alertDialog.show();
            // Restarts the app after a short delay so the new language is applied.
            Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io()).subscribe(new RxObserver() {
                @Override
                public void onError(Throwable e) {
                    super.onError(e);
                }

                @Override
                public void onNext(Object o) {
                    onNext((Long) o);
                }

                public void onNext(Long aLong) {
                    Log.d("dbg", "restart");
                    Intent intent = MainActivity.this.context.getPackageManager().getLaunchIntentForPackage(MainActivity.this.context.getPackageName());
                    if (null != intent) {
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        MainActivity.this.context.startActivity(intent);
                    } else {
                        Log.e(TAG, "restart failed");
                    }
                    BadgeManager.getSingleton().clearBadge(MainActivity.this.context);

                    // The process is killed right after starting the launch intent, so the new
                    // process picks up the saved language.
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            });
        }

        // The first resume follows onCreate, which already refreshed the title bar, so it only
        // checks auto-rate. Later resumes refresh the title bar for mode changes.
        if (firstResume) {
            firstResume = false;
            checkAutoRate();
        } else {
            refreshTitleBar();
        }
        if (presenter != null) {
            presenter.checkLoginStatusAndHintIfNecessary();
        }
        long timesTampNow = DateUtils.getRightTime();
        DailyReportManager.Holder reportHolder = DailyReportManager.holder;
        // Statistics are posted at most once per day. The time is stored before posting.
        if (!DateUtils.isTheSameDay(timesTampNow, reportHolder.getInstance().getReportTime())) {
            Log.d(TAG, "today may not count report, we start report");
            reportHolder.getInstance().setReportTime(DateUtils.getRightTime());
            reportHolder.getInstance().postStatistics();
        }
    }

    /**
     * Rating is withheld until the install is older than the configured time. If the install time
     * cannot be read, rating is allowed.
     */
    private Boolean shouldAutoRate(Long next) {
        boolean should = true;
        try {
            long firstInstallTime = getPackageManager().getPackageInfo(context.getPackageName(), 0).firstInstallTime;
            if (DateUtils.getRightTime() - firstInstallTime <= AKCAppConfiguration.config.toAutoRateTime()) {
                should = false;
            }
        } catch (Exception e) {
        }
        return should;
    }

    private void checkAutoRate() {
        // A negative configured time turns auto-rate off.
        if (!AppConfigManager.getInstance().isHadAutoRate() && AKCAppConfiguration.config.toAutoRateTime() >= 0L) {
            Observable.timer(1L, TimeUnit.SECONDS).map(this::shouldAutoRate).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver() {
                private void logLaunchResult(com.google.android.gms.tasks.Task task) {
                    Log.i(TAG, "launchReviewFlow result is " + task.isSuccessful());
                }

                private void onReviewFlowRequested(ReviewManager manager, com.google.android.gms.tasks.Task task) {
                    Log.i(TAG, "requestReviewFlow result is " + task.isSuccessful());
                    if (task.isSuccessful()) {
                        manager.launchReviewFlow(MainActivity.this, (ReviewInfo) task.getResult()).addOnCompleteListener(task2 -> logLaunchResult(task2));
                        // Marked as done only after the review flow was obtained, so a failed
                        // request is tried again on a later launch.
                        AppConfigManager.getInstance().setHadAutoRate(true);
                    }
                }

                @Override
                public void onNext(Object o) {
                    onNext((Boolean) o);
                }

                public void onNext(Boolean shouldAutoRate) {
                    if (shouldAutoRate) {
                        try {
                            ReviewManager instance = ReviewManagerFactory.create(MainActivity.this);
                            instance.requestReviewFlow().addOnCompleteListener(task2 -> onReviewFlowRequested(instance, task2));
                        } catch (Exception e) {
                        }
                    }
                }
            });
        }
    }

    @Override
    public void finish() {
        // The flag lets onCreate and onResume stop early once finish() has been called.
        finishing = true;
        super.finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back with the menu closed sends the task to the background instead of finishing, except
        // during a call, where the key is only consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK && (slidingMenu == null || !slidingMenu.isMenuShowing())) {
            Log.i("TAG", "key code back");
            if (NoticeManager.getInstance().getmCurrentCallUser() != null) {
                Log.w(TAG, "there is a user is callling.");
                return true;
            }
            moveTaskToBack(true);
            overridePendingTransition(0, 0);

            boolean autoClose = AppConfigManager.getInstance().isSecurityAutoClose();
            // Security mode with auto-close also shows the stop tip when leaving by back.
            if (autoClose && AKeyManager.isSecurity()) {
                new SecureModeOffTask(context, this::showSecModeStopTip, false).exec(new Void[0]);
            }

            return true;
        }
        // Back with the menu open toggles the menu.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (slidingMenu != null) {
                slidingMenu.toggle();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void showSecModeStopTip(boolean secModeStop) {
        if (secModeStop) {
            getIBaseActivity().showToast(R.string.sec_mode_stop);
        }
    }

    @Override
    public boolean isLoginSuccessViewVisible() {
        return true;
    }

    /**
     * Runs off the main thread because updateUserPublicInfo is a blocking request.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(UserPublicInfoEvent userPublicInfoEvent) {
        User oldUser = userPublicInfoEvent.user;
        User user = UserManager.getInstance().getUserMe();
        if (oldUser == null || user == null) {
            Log.w(TAG, "a user is null,old:" + oldUser + ",new :" + user);
            return;
        }
        Garderex.UserPublicSetResponse response = UserManager.getInstance().updateUserPublicInfo(user, userPublicInfoEvent.publicInfo, null);
        // A null response restores the old user and reports failure.
        if (response == null) {
            UserManager.getInstance().setUserMe(oldUser);
            EventBusUtils.sendEvent(new UserPublicSetResultEvent(false, userPublicInfoEvent.publicInfo, null));
        } else {
            EventBusUtils.sendEvent(new UserPublicSetResultEvent(true, userPublicInfoEvent.publicInfo, response));
        }

        try {
            EventBusUtils.sendEvent(new PropertyChangedEvent("update.info"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserPublicSetResultEvent e) {
        if (e == null) {
            return;
        }
        int errorType = e.errorType;
        if (e.success) {
            User user = UserManager.getInstance().getUserMe();
            if (user == null) {
                Log.w(TAG, "user is null cancel");
                return;
            }
            user.setVersionCode(e.info.getVersioncode());
            UserManager.getInstance().setUserMe(user);
            SyncManager.getSingleton().updateSyncInfo("my_public_info", user.getVersionCode());
            refreshMyInfo();
        } else if (errorType == 1) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.update_avatar_fail)));
        } else {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.update_user_me_fail)));
        }
    }

    /**
     * With the mine tab shown, the info lives in MineFragment instead of the drawer.
     */
    private void refreshMyInfo() {
        if (!isMineTabShown()) {
            refreshMyInfoView();
            return;
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.refreshMyInfoView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshHeaderEvent event) {
        refreshTitleBar();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineRefreshEvent event) {
        refreshMyInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OrgChangedEvent orgChangedEvent) {
        if (orgChangedEvent.info == null) {
            Log.w(TAG, "illegal org bean");
            return;
        }
        if (orgChangedEvent.type != OrgChangedEvent.ORG_TYPE) {
            Log.w(TAG, "not my event");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopSessionsRefreshEvent event) {
        queryOnlineDesktopSessions();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered here so it does not outlive the activity. The flag makes
        // this a no-op if it was never registered.
        super.onDestroy();
        if (morePopup != null) {
            morePopup.dismiss();
        }

        unregisterStatusReceiver();
        if (presenter != null) {
            presenter.destroy();
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        // The static reference is cleared so other code stops seeing a destroyed activity.
        activityRef = null;
        if (audioPermissionDialog != null && audioPermissionDialog.isShowing()) {
            audioPermissionDialog.dismiss();
        }
        if (null != viewPager) {
            viewPager.clearOnPageChangeListeners();
        }
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TabsRefreshEvent event) {
        // Rebuilds after 2 s and keeps the current tab.
        setupTabs(true, false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkspaceChangedEvent spaceChangedEvent) {
        boolean open = AppConfigManager.getInstance().isWorkspaceOpen();
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.i(TAG, "WorkspaceChangedEvent failed,adapter is null");
            return;
        }
        List<Fragment> frags = adapter.getFragmentList();
        if (frags == null) {
            return;
        }
        boolean containsWorkSpaceFragment = false;
        for (Fragment f : frags) {
            if (f instanceof WorkspaceFragment) {
                containsWorkSpaceFragment = true;
            }
        }
        // Opening adds the page by rebuilding, which selects position 0. Closing rebuilds, hides
        // the tab and moves one position left. Example: index 2 becomes 1.
        if (open) {
            if (!containsWorkSpaceFragment) {
                refreshTabs();
            }
        } else {
            if (!containsWorkSpaceFragment) {
                return;
            }
            int index = currentTabIndex;
            refreshTabs();

            tabAppLayout.setVisibility(View.GONE);

            if (index >= 1) {
                selectTab(index - 1);
            }
        }
        handleWorkspaceChangedEvent(spaceChangedEvent);
    }

    public void handleLicenseChangedForSessionFragment(BotSupportEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleLicenseChanged(event);
        }
    }

    public void handleWorkspaceChangedEvent(WorkspaceChangedEvent event) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkspaceChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MineInfoAndTitleRefreshEvent e) {
        refreshMyInfo();
        refreshTitleBar();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MenuCaEvent e) {
        if (menuCaLayout == null) {
            Log.w(TAG, "Slide Menu CA Item mMenuCA is null");
            return;
        }
        hideMenuCaItem();
    }

    private void hideMenuCaItem() {
        menuCaLayout.setVisibility(View.GONE);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent s) {
        // The handlers are called directly, so they run synchronously in this order.
        onEventMainThread(new WorkspaceChangedEvent());
        onEventMainThread(new NewsSupportChangedEvent());
        handleLicenseChangedForSessionFragment(s);
        ContactOrgArchFragment frag = getContactFragment();
        if (frag != null) {
            frag.refreshHead();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PublicGroupEvent event) {
        ContactOrgArchFragment c = getContactFragment();
        if (c != null) {
            c.showContactsView();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NewsSupportChangedEvent newaEvent) {
        boolean show = AppConfigManager.getInstance().isSupportNews();
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }
        List<Fragment> frags = adapter.getFragmentList();
        if (frags == null) {
            Log.w(TAG, "adapter is null in support news event");
            return;
        }
        boolean containsNewsFragment = false;
        for (Fragment f : frags) {
            if (f instanceof ArticleListFragment) {
                containsNewsFragment = true;
            }
        }
        int index;
        // Showing news rebuilds and reselects the old position if it is 1 or more. Hiding rebuilds
        // and clamps the position. Example: 5 tabs at index 4 become 4 tabs, with index 3
        // selected.
        if (show) {
            if (!containsNewsFragment) {
                index = currentTabIndex;
                refreshTabs();
                if (index >= 1) {
                    selectTab(index);
                }
            }
        } else {
            if (!containsNewsFragment) {
                return;
            }
            index = currentTabIndex;
            refreshTabs();
            adapter = getTabAdapter();
            if (adapter == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            frags = adapter.getFragmentList();
            if (frags == null) {
                Log.w(TAG, "adapter is null in support news event");
                return;
            }
            if (index >= frags.size()) {
                selectTab(frags.size() - 1);
            }
        }
    }

    final void refreshSessionFragment(String reason) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.prepareSessionData(reason);
        } else {
            Log.w(TAG, "sf is null:" + reason);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SingleSessionRemoteDestroyEvent event) {
        refreshSessionFragment("single-session-remote-destroy-" + event.with);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserTimestampEvent event) {
        refreshSessionFragment(event.with);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionSyncFinishEvent event) {
        refreshSessionFragment("session-sync-finish");
        // The title is reset only while the message tab, position 0, is shown.
        if (currentTabIndex == 0) {
            if (titleText != null) {
                titleText.setText(ResourceUtils.getString(context, R.string.session_title));
                progressView.setVisibility(View.GONE);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BulkRemoteDestroyEvent event) {
        refreshSessionFragment("bulk remote DestroyEvent finish");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NoticeChangedEvent event) {
        refreshSessionFragment("refresh-notice");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionChangedEvent event) {
        refreshSessionFragment("session-changed:" + event.getWith());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        refreshSessionFragment("burn after all read");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GlobalRefreshEvent event) {
        refreshSessionFragment("global-refresh-event,with:" + event.with + ",type" + event.type);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeFeedbackMasterEvent event) {
        refreshSessionFragment("ChangeFeedbackMasterEvent");
        if (getMineFragment() != null) {
            getMineFragment().refreshFeedbackUi();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChangeSupportFeedbackEvent event) {
        refreshSessionFragment("ChangeSupportFeedbackEvent");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SetAllMessageEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSetAllMessageEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CipherDeleteEvent event) {
        Log.debug(TAG, "feedbackpop RefreshMessageEvent");
        IMMessage message = event.message;
        if (message != null && "friendsandmucrooms_notification.complain".equals(message.getType())) {
            NotificationBean notificationBean = event.message.getNotificationBean();
            // The delayed refresh also runs on error. The early return skips the feedback hook for
            // this message.
            if (notificationBean != null && "handled".equals(notificationBean.getContent_type())) {
                // A handled complaint refreshes the sessions with a delay.
                Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose())
                        .subscribe(new RxObserver() {
                            @Override
                            public void onError(Throwable e) {
                                MainActivity.this.refreshSessionFragment("receive-msg");
                            }

                            @Override
                            public void onNext(Object o) {
                                onNext((Long) o);
                            }

                            public void onNext(Long aLong) {
                                MainActivity.this.refreshSessionFragment("receive-msg");
                            }
                        });
                return;
            }
        }
        refreshSessionFragment("receive-msg");
        IMMessage message2 = event.message;
        if (message2 != null && "feedback".equals(message2.getChatType())) {
            onFeedbackHook();
        }
    }

    private void onFeedbackHook() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PullFeedbackSessionFinishEvent e) {
        Log.debug(TAG, "feedbackpop PullFeedbackSessionFinishEvent " + e.getCome());
        onFeedbackHook();
        refreshSessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UnreadCountChangedEvent e) {
        String with = e.getWith();
        Log.i(TAG, "UnreadCountChanged with is :" + with);
        // Events without a peer are ignored.
        if (TextUtils.isEmpty(with)) {
            return;
        }
        SessionFragment sf = getSessionFragment();
        if (sf != null) {
            sf.refreshUnreadByWith(with);
        } else {
            Log.i(TAG, "UnreadCountChanged sessionFragment is null");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PrepareEvent event) {
        refreshSessionFragment("prepare");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRemoteDestroyEvent event) {
        refreshSessionFragment("group-remote-destroy-" + event.groupId + "-" + event.destroyId);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportCustomServiceChangeEvent event) {
        refreshSessionFragment("custrom-service-changed");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NetChangeEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleNetChangeEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineStatusEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSatelliteDeviceConnectStateEvent("satellite-connect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SatelliteDisconnectEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSatelliteDeviceConnectStateEvent("satellite-disconnect");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ComposedGroupAvatarEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleGroupAvatarComposeCompleteEvent(event);
        }
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleComposedGroupAvatarEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionDeleteEvent g) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleSessionDeleteEvent(g);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChannelEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleChannelEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.handleBotEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CustomerBotVisibilityEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.prepareSessionData("ShowOrHideCustomerBotEvent");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupInfoChangedEvent event) {
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleGroupInfoChanged(event);
        }
        refreshSessionFragment("group-changed"); // the chats list names the group by its name
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupRefreshEvent event) {
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleGroupRefreshEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MemberCountEvent event) {
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleGroupRefreshEvent(new GroupRefreshEvent());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoChangedEvent event) {
        Log.i(TAG, "UserInfoChangedEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleUserInfoChangedEvent(event);
        }
        SessionFragment frag = getSessionFragment();
        if (frag != null) {
            frag.onUserInfoChangedEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserChangedEvent event) {
        Log.i(TAG, "AddUserResultEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleAddUserEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LastSeenChangeEvent event) {
        Log.i(TAG, "AllUserLastSeenChangeEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.refreshContact(new ContactRefreshEvent(0));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UserOnlineStatusEvent e) {
        Log.i(TAG, "AllUserLastSeenChangeEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.refreshSingleUserOnlineStatus(e.getName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDeleteEvent event) {
        Log.i(TAG, "UserDeletedEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleUserDeleteEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FriendSyncFinishEvent event) {
        Log.i(TAG, "SyncFriendsFinishEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.handleFriendSyncFinishEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ContactRefreshEvent event) {
        Log.i(TAG, "RefreshContactsEvent");
        ContactOrgArchFragment contactOrgArchFragment = getContactFragment();
        if (contactOrgArchFragment != null) {
            contactOrgArchFragment.refreshContact(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityChangedEvent event) {
        LazyBaseFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleSecurityChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(WorkflowChangedEvent event) {
        WorkspaceFragment workspaceFragment = getWorkspaceFragment();
        if (workspaceFragment != null) {
            workspaceFragment.handleWorkflowChangedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PlaceholderEvent event) {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDeletedEvent2 event) {
        refreshMyInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MineInfoEvent event) {
        refreshMyInfo();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BadgeCountEvent event) {
        if (event.getCount() > 0) {
            showMineBadgeCount(event.getCount());
        } else {
            clearMinePopBadge();
        }
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.showReqFromOtherBox();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopStatusEvent event) {
        onLoginViewHook();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FcmTokenEvent f) {
        // Does nothing for the push type compared here. The first token event fetches on the io
        // scheduler, and later ones register directly.
        if ("huawei".equals(AKApplication.getPushType())) {
            return;
        }
        if (f.isFirst()) {
            Observable.just("").map(this::fetchFcmToken)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe();
        } else {
            registerForGooglePush();
        }
    }

    private Object fetchFcmToken(String token) {
        Log.i(TAG, "start get fcm token");
        getSystemProperty();
        registerForGooglePush();
        return token;
    }

    public void registerForGooglePush() {
    }

    public void queryOnlineDesktopSessions() {
    }

    // Reads the device locale and the vendor ROM version with getprop; returns true only for an unknown vendor inside China.
    public boolean getSystemProperty() {
        AppConfigManager instance = AppConfigManager.getInstance();
        BufferedReader bufferedReader = null;
        String k = "";
        String newLine;
        int k1 = -1;
        boolean j;
        boolean ok = false;
        // Maps the real push type to a slot 0..4. Any other value leaves k1 at -1 and falls to the
        // default branch.
        switch (AKApplication.getRealPushType()) {
            case "huawei":
                k1 = 0;
                break;
            case "xiaomi":
                k1 = 1;
                break;
            case "oppo":
                k1 = 2;
                break;
            case "vivo":
                k1 = 3;
                break;
            case "meizu":
                k1 = 4;
                break;
            default:
                break;
        }
        // For each slot this fixes k, a system property to read (empty means none), and newLine, a
        // preset ROM marker. j is true only for the default, unrecognised push type.
        switch (k1) {
            case 0: {
                newLine = "hw";
                j = false;
                break;
            }
            case 1: {
                k = "ro.miui.ui.version.name";
                newLine = null;
                j = false;
                break;
            }
            case 2: {
                // Within the same push type, the property name depends on whether the brand string
                // contains the literal checked here.
                if (Build.BRAND.toLowerCase().contains("oneplus")) {
                    k = "ro.build.version.oplusrom";
                } else {
                    k = "ro.build.version.opporom";
                }
                newLine = null;
                j = false;
                break;
            }
            case 3: {
                k = "ro.vivo.os.version";
                newLine = null;
                j = false;
                break;
            }
            case 4: {
                newLine = "flyme";
                j = false;
                break;
            }
            default:
                newLine = null;
                j = true;
                break;
        }
        Log.i(TAG, "KEY_CURRENT_FALG is " + k);
        try {
            // ro.product.locale is a tag such as "zh-CN". Lowercased to "zh-cn" it starts with
            // "zh" and ends with "cn", so n is true. "en-US" gives false.
            Process process1 = Runtime.getRuntime().exec("getprop ro.product.locale");
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process1.getInputStream()), 1024);
            String city = bufferedReader.readLine();
            // The ROM property is only queried when slot 1, 2 or 3 set a key. Slots 0 and 4 keep
            // their preset marker.
            if (k.length() > 0) {
                bufferedReader.close();
                Process process = Runtime.getRuntime().exec("getprop " + k);
                bufferedReader = new BufferedReader(
                        new InputStreamReader(process.getInputStream()), 1024);
                newLine = bufferedReader.readLine();
            }
            boolean n = false;
            if (city != null) {
                city = city.toLowerCase();
                Log.i(TAG, "rom is " + newLine + ",location is " + city + "," + j);
                n = city.startsWith("zh") && city.endsWith("cn");
            }
            boolean result = true;
            // A known locale outside that region disables vendor push. The one exception is a
            // found ROM value together with the push type compared on the next branch.
            if (city != null && !n) {
                if (TextUtils.isEmpty(newLine)) {
                    instance.useVendorPush = false;
                } else if (!"vivo".equals(AKApplication.getPushType())) {
                    instance.useVendorPush = false;
                }
                result = false;
            } else {
                // vendorRomDetected is set only for a known vendor slot with a non-empty ROM value
                // and a readable locale.
                if (city != null && !TextUtils.isEmpty(newLine) && !j) {
                    instance.vendorRomDetected = true;
                }
                // A missing locale always yields false, whatever the vendor.
                if (city == null || !j) {
                    result = false;
                }
            }
            ok = result;
            bufferedReader.close();
        } catch (IOException ex) {
            // On an IOException the result stays false and the flags set so far are kept.
            Log.e(TAG, "Unable to read sysprop " + k, ex);
        } finally {
            if (bufferedReader != null) {
                try {
                    bufferedReader.close();
                } catch (IOException e) {
                    Log.e(TAG, "Exception while closing InputStream", e);
                }
            }
        }
        return ok;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncPullingEvent event) {
        if (currentTabIndex == 0) {
            if (titleText != null) {
                titleText.setText(ResourceUtils.getString(context, R.string.pulling));
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncConnectingEvent event) {
        if (currentTabIndex == 0 && titleText != null) {
            progressView.setVisibility(View.VISIBLE);
            titleText.setText(ResourceUtils.getString(context, R.string.connecting));
        }
    }

    /**
     * Delivered on a background thread, so the tab switch is posted to the UI thread. With no
     * contacts fragment, position 0 is used.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(OpenContactsFragmentEvent event) {
        Log.i(TAG, "OpenContactsFragmentEvent");
        TabsPagerAdapter adapter1 = getTabAdapter();
        if (adapter1 == null) {
            Log.w(TAG, "OpenContactsFragmentEvent adapter is null do not response for OpenContactsFragmentEvent");
            return;
        }
        List<Fragment> frags = adapter1.getFragmentList();
        Log.i(TAG, "OpenContactsFragmentEvent " + frags.size());
        int index = 0;
        for (int i = 0; i < frags.size(); i++) {
            Fragment frag = frags.get(i);
            if (frag instanceof ContactOrgArchFragment) {
                Log.i(TAG, "OpenContactsFragmentEvent " + i);
                index = i;
                break;
            }
        }
        int finalIndex = index;
        Log.i(TAG, "OpenContactsFragmentEvent " + finalIndex);
        runOnUiThread(() -> {
            selectTabIndex(finalIndex);
        });
    }

    private void selectTabIndex(int finalIndex) {
        selectTab(finalIndex);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SystemFraudTipEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onSystemFraudTipEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FindBoxFailedEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onFindBoxFailedEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DesktopPresenceEvent event) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            sessionFragment.onRefreshDeskTopStatusEvent(event);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyVisibilityEvent event) {
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.onRoleChangedEvent();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AppThemeChangedEvent e) {
        int mode = AppConfigManager.getInstance().getAppThemeMode();
        // 0 follows the system, 2 forces night, and any other value forces day.
        switch (mode) {
            case 0:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM);
                break;
            case 2:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
                break;
            default:
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
                break;
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ServerChangedEvent e) {
        // Removed first, so the early returns below do not leave the event to be replayed.
        EventBus.getDefault().removeStickyEvent(e);

        Server server = AppConfigManager.getInstance().getServer();
        if (server != null && AKCAppConfiguration.config.hideForPutAway(server.getEnterpriseId())) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // On TIRAMISU and later the audio prompt is offered once. The flag defaults to true
            // and is cleared before the dialog shows.
            boolean b = AppConfigManager.getInstance().getMMKV().getBoolean("android.permission.READ_MEDIA_AUDIO", true);
            if (!b) {
                return;
            }
            AppConfigManager.getInstance().getMMKV().putBoolean("android.permission.READ_MEDIA_AUDIO", false);
            audioPermissionDialog = new AKeyDialog(this);
            audioPermissionDialog.setTip(ResourceUtils.getString(context, R.string.request_audio_permission_main));
            audioPermissionDialog.setPositiveButton(ResourceUtils.getString(context, R.string.go_apply), this::onAudioPermissionConfirm);
            audioPermissionDialog.setNegativeButton(ResourceUtils.getString(context, R.string.dont_need), this::onAudioPermissionCancel);
            audioPermissionDialog.show();
        }
    }

    private void onAudioPermissionCancel(View v) {
        audioPermissionDialog.dismiss();
    }

    private void onAudioPermissionConfirm(View v) {
        GardeRexUtils.handlePermissionDenied(getIBaseActivity(), "", "android.permission.READ_MEDIA_AUDIO", false);
        getIBaseActivity().getRxPermissions().request("android.permission.READ_MEDIA_AUDIO").observeOn(Schedulers.io()).as(bindAutoDispose())
                .subscribe(new AudioEventSubscriber(this));
        audioPermissionDialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SettingsEvent e) {
        updatePaoPao.setTag(R.id.mine_pop_one, Boolean.FALSE);
        updateMineBadge();
        MineFragment mineFragment = getMineFragment();
        if (mineFragment != null) {
            mineFragment.hideVersion();
        }
    }

    private void clearMinePopBadge() {
        updatePaoPao.setTag(R.id.mine_pop_two, Boolean.FALSE);
        updateMineBadge();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ActivityRecreateEvent activityRecreateEvent) {
        recreate();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionFoldersChangedEvent e) {
        SessionFragment sessionFragment = getSessionFragment();
        if (sessionFragment != null) {
            String folderId = sessionFragment.currentFolderId();
            sessionFragment.refreshUserFolder();
            // Session data is reloaded only when the open folder is among the changed ones.
            if (e.getSet().contains(folderId)) {
                sessionFragment.prepareSessionData("change_user_folder");
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(DlpSupportChangedEvent e) {
        setDlpIcon(e.getSupport());
    }

    private void onBeepSearchClick(View v) {
        GardeRexUtils.startSearchActivity(this, "global_search", false);
    }

    private void handleOutsideIntent(Intent intent) {
        if (intent != null) {
            Log.i(TAG, "handle other intent:" + intent);
            GardeRexUtils.handleOutsideIntent(intent, this);
        } else {
            Log.i(TAG, "outside action is null");
        }
    }

    public void handleIntentAction() {
        boolean login = AKApplication.isAppHadLogin();
        if (pendingIntent != null) {
            String action = pendingIntent.getAction();
            // Without a login, the intent goes to the launcher, both by event and by starting it,
            // and this screen finishes.
            if (!login) {
                LauncherEvent launcherEvent = new LauncherEvent();
                launcherEvent.intent = pendingIntent;
                launcherEvent.targetClass = AKeyLauncherActivity.class;
                EventBusUtils.sendEvent(launcherEvent);
                GardeRexUtils.startLauncherActivityIntent(pendingIntent, this);
                finish();
                return;
            }
            Log.i(TAG, "action is:" + action);
            if ("android.intent.action.SEND".equals(action)) {
                // Sharing needs security mode. pendingIntent is kept so a later successful mode
                // switch retries it.
                if (!AKeyManager.isSecurity()) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.before_share_you_should_open_sec_mode));
                    return;
                }
                handleOutsideIntent(pendingIntent);

                pendingIntent = null;
            } else if ("android.intent.action.VIEW".equals(action)) {
                // The browser flag is true for every lock mode except 3.
                boolean mode = AppConfigManager.getInstance().getLockMode() != 3;

                GardeRexUtils.handleBrowserOpenEvent(pendingIntent, mode, this);

                pendingIntent = null;
            } else if ("me.chatbot.ak_share_action".equals(action)) {
                JSONObject intentObj = null;
                String str = GardeRexUtils.parseOuterActionData(pendingIntent);
                try {
                    intentObj = JSON.parseObject(str);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Unparsable share data is dropped silently. The handled flag makes repeated
                // emissions act once.
                if (intentObj != null) {
                    String appId = intentObj.getString("ak_share_app_id");
                    MessageManager.getInstance().queryThirdAppInfo(appId).subscribeOn(Schedulers.io())
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new RxObserver() {
                                boolean handled;

                                @Override
                                public void onNext(@NonNull Object o) {
                                    onNext((ThirdAppInfo) o);
                                }

                                public void onNext(@NonNull ThirdAppInfo appInfo) {
                                    Log.i(TAG, "check app info:" + appInfo);
                                    if (handled) {
                                        Log.w(TAG, "ignore this");
                                        return;
                                    }
                                    GardeRexUtils.handleAKShareIntent(MainActivity.this.pendingIntent, MainActivity.this);
                                    handled = true;
                                }
                            });
                }
            } else if ("voip_group".equals(pendingIntent.getStringExtra("purpose"))) {
                String caller = pendingIntent.getStringExtra("caller");
                String callSd = pendingIntent.getStringExtra("callStr");
                String callPurpose = pendingIntent.getStringExtra("callPurpose");
                int type = pendingIntent.getIntExtra("type", -1);
                VoIpManager.getInstance().queryMCUMember(callSd).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(new RxObserver() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                Log.i(TAG, "queryMCUMember failed,e is " + e.getMessage());
                            }

                            @Override
                            public void onNext(Object o) {
                                onNext((ArrayList) o);
                            }

                            public void onNext(ArrayList<String> strings) {
                                // An empty member list means the conference no longer exists, so a
                                // toast is shown instead of the call screen.
                                if (strings.size() > 0) {
                                    Log.i(TAG, "queryMCUMember is " + strings);
                                    VoIpManager.getInstance().startCallActivity(caller, callSd, callPurpose, type);
                                } else {
                                    MainActivity activity = MainActivity.this;
                                    activity.showToast(ResourceUtils.getString(activity.getBaseContext(), R.string.voip_conf_gone));
                                    Log.i(TAG, "queryMCUMember is empty");
                                }
                            }
                        });
            } else {
                Log.i(TAG, "no voip_group");
                IntentManager.getSingleton().checkAVPushIntent();
                // The pending voip message check is skipped while the call screen is on top.
                if (!(AKApplication.getTopActivity() instanceof CallActivity)) {
                    MessageManager.getInstance().chechkCurrentVoipMessage(this);
                }
            }
        } else {
            // With no intent, the launcher is started only when there is neither a login nor a
            // connection.
            if (!login && XMPPConnectionManager.ConnectionHolder.getInstance().getConnection() == null) {
                GardeRexUtils.startLauncherActivityIntent(pendingIntent, this);
                finish();
                return;
            }
            Log.w(TAG, "main intent is null1");
        }
    }

    private void broadcastUnreadCount() {
        if (jwmxTabMsg != null) {
            jwmxTabMsg.setBadgeNumber(unreadCount);
        }
        Intent intent1 = new Intent(HiBoardActions.UNREAD_BROADCAST);
        intent1.putExtra("unreadmsg", unreadCount);
        sendBroadcast(intent1);
        Log.i(TAG, "jwmx updateJWMXUnReadMessages unreadMsgNum " + unreadCount);
    }

    private void updateJwmxTimeLine(Intent intent) {
        int fcUnreadMessages = intent.getIntExtra("fc_unreadmsg", 0);
        Log.i(TAG, "jwmx updateJWMXTimeLine unRead " + fcUnreadMessages);
        if (jwmxTabE != null) {
            jwmxTabE.setBadgeNumber(fcUnreadMessages);
        }
    }

    private void selectTabView(View view) {
        // The mine tab is part of the selection group only while it is shown. Exactly the given
        // view ends up selected.
        ArrayList<View> allLayouts = isMineTabShown() ? new ArrayList<View>(Arrays.asList(tabMessage, tabFortune, tabMall, tabContacts, tabNews, tabApp, tabMe, tabMine)) :
                new ArrayList<View>(Arrays.asList(tabMessage, tabFortune, tabMall, tabContacts, tabNews, tabApp, tabMe));
        for (View v : allLayouts) {
            if (v == view) {
                view.setSelected(true);
            } else {
                v.setSelected(false);
            }
        }
    }

    private void restoreTabs(List<Fragment> frags) {
        Fragment sf = null;
        NewContactFragment cf = null;
        MineFragment mf = null;
        for (Fragment f : frags) {
            if (f instanceof SessionFragment) {
                sf = ((SessionFragment) f);
            } else if (f instanceof NewContactFragment) {
                cf = ((NewContactFragment) f);
            } else if (f instanceof MineFragment) {
                mf = ((MineFragment) f);
            }
        }
        // Only SessionFragment and MineFragment instances from before recreation are reused. The
        // other pages are new.
        if (sf == null) {
            sf = new SessionFragment();
        }
        if (cf == null) {
            new NewContactFragment();
        }
        ArrayList<Fragment> fragsNew = new ArrayList<Fragment>();
        fragsNew.add(sf);
        Log.debug("SessionFragment", "addFragmentTab " + sf.hashCode());

        fragsNew.add(new ContactOrgArchFragment());
        if (AppConfigManager.getInstance().isSupportNews()) {
            fragsNew.add(new ArticleListFragment());
            tabNewsLayout.setVisibility(View.VISIBLE);
        } else {
            tabNewsLayout.setVisibility(View.GONE);
        }
        if (isMineTabShown()) {
            fragsNew.add(mf == null ? new MineFragment() : mf);
        }
        if (AppConfigManager.getInstance().isWorkspaceOpen()) {
            // The workspace page is always inserted at position 2. With news on: [session,
            // contacts, workspace, news, mine].
            fragsNew.add(2, new WorkspaceFragment());
            updateWorkspaceTitle();
            ViewGroup tabs = (ViewGroup) findViewById(R.id.main_navigator_bottom_bar);
            tabAppLayout.setVisibility(View.VISIBLE);
        } else {
            tabAppLayout.setVisibility(View.GONE);
        }

        viewPager = (NonSwipeableViewPager) findViewById(R.id.fragment_container);
        // A limit of 10 keeps every page alive, so the fragment lookups always find live
        // instances.
        viewPager.setOffscreenPageLimit(10);
        viewPager.setSwipe(false);
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), fragsNew);

        viewPager.setAdapter(adapter);
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabPageChangeListener(fragsNew));
        if (adapter.getCount() > 0) {
            // currentTabIndex starts at -1, so a fresh restore selects 0.
            selectTab(Math.max(currentTabIndex, 0));
        }
    }

    private void refreshTabs() {
        setupTabs(false, false);
    }

    private void setupTabs(boolean delay, boolean byIntent) {
        if (delay) {
            // The delayed path waits 2 s and then rebuilds with byIntent, which keeps the current
            // tab.
            Observable<Long> ob = Observable.timer(2L, TimeUnit.SECONDS, Schedulers.io());
            ob.observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver() {
                @Override
                public void onNext(Object o) {
                    onNext((Long) o);
                }

                public void onNext(Long aLong) {
                    MainActivity.this.setupTabs(false, true);
                }
            });
            return;
        }
        // The old pager contents are cleared before new fragment instances are created.
        removeOldFragments();
        ArrayList<Fragment> fragsNew = new ArrayList<Fragment>();
        Fragment sf = new SessionFragment();
        fragsNew.add(sf);
        Log.debug("SessionFragment", "addFragmentTab " + sf.hashCode());
        fragsNew.add(new ContactOrgArchFragment());
        if (AppConfigManager.getInstance().isSupportNews()) {
            fragsNew.add(new ArticleListFragment());
            tabNewsLayout.setVisibility(View.VISIBLE);
        } else {
            tabNewsLayout.setVisibility(View.GONE);
        }
        if (isMineTabShown()) {
            fragsNew.add(new MineFragment());
        }
        if (AppConfigManager.getInstance().isWorkspaceOpen()) {
            fragsNew.add(2, new WorkspaceFragment());
            updateWorkspaceTitle();
            ViewGroup tabs = (ViewGroup) findViewById(R.id.main_navigator_bottom_bar);
            tabAppLayout.setVisibility(View.VISIBLE);
        } else {
            tabAppLayout.setVisibility(View.GONE);
        }

        viewPager = (NonSwipeableViewPager) findViewById(R.id.fragment_container);
        viewPager.setOffscreenPageLimit(10);
        viewPager.setSwipe(false);
        TabsPagerAdapter adapter = new TabsPagerAdapter(getSupportFragmentManager(), fragsNew);

        viewPager.setAdapter(adapter);
        viewPager.clearOnPageChangeListeners();
        viewPager.addOnPageChangeListener(new TabPageChangeListener(fragsNew));
        if (adapter.getCount() > 0) {
            // A direct rebuild goes back to the first tab.
            selectTab(byIntent ? Math.max(currentTabIndex, 0) : 0);
        }
    }

    private void updateWorkspaceTitle() {
        String workspaceName = AppConfigManager.getInstance().getWorkspaceName(this);
        ((TextView) tabApp).setText(workspaceName);
    }

    private class TabPageChangeListener implements ViewPager.OnPageChangeListener {
        private final ArrayList mFragments;

        public TabPageChangeListener(ArrayList<Fragment> fragments) {
            this.mFragments = fragments;
        }

        @Override
        public void onPageSelected(int position) {
            // The search bar shows only on the session and contacts pages, and an out-of-range
            // position hides it.
            if (mFragments.size() <= position) {
                Log.e(TAG, "out of bounds,index is " + position + ",size is " + mFragments.size());
                beepSearch.setVisibility(View.GONE);
            } else if (!(mFragments.get(position) instanceof SessionFragment) && !(mFragments.get(position) instanceof ContactOrgArchFragment)) {
                beepSearch.setVisibility(View.GONE);
            } else {
                beepSearch.setVisibility(View.VISIBLE);
            }
            selectTab(position);
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    }

    private void selectTab(int index) {
        viewPager.setCurrentItem(index, false);
        // doChange must receive the old index before currentTabIndex is updated.
        doChange(currentTabIndex, index);
        currentTabIndex = index;
    }

    @Nullable
    public TabsPagerAdapter getTabAdapter() {
        // Null until the tabs are built, so callers check for it.
        if (viewPager == null) {
            Log.w(TAG, "view pager is null");
            return null;
        }
        TabsPagerAdapter adapter = (TabsPagerAdapter) viewPager.getAdapter();
        return adapter;
    }

    public ContactOrgArchFragment getContactFragment() {
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            for (Fragment fragment : adapter.getFragmentList()) {
                if (fragment instanceof ContactOrgArchFragment) {
                    return (ContactOrgArchFragment) fragment;
                }
            }
        }
        return null;
    }

    public MineFragment getMineFragment() {
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            for (Fragment fragment : adapter.getFragmentList()) {
                if (fragment instanceof MineFragment) {
                    return (MineFragment) fragment;
                }
            }
        }
        return null;
    }

    public NewContactFragment getNewContactFragment() {
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            for (Fragment fragment : adapter.getFragmentList()) {
                if (fragment instanceof NewContactFragment) {
                    return (NewContactFragment) fragment;
                }
            }
        }
        return null;
    }

    public SessionFragment getSessionFragment() {
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            for (Fragment fragment : adapter.getFragmentList()) {
                if (fragment instanceof SessionFragment) {
                    return (SessionFragment) fragment;
                }
            }
        }
        return null;
    }

    public WorkspaceFragment getWorkspaceFragment() {
        TabsPagerAdapter adapter = getTabAdapter();
        if (adapter != null) {
            for (Fragment fragment : adapter.getFragmentList()) {
                if (fragment instanceof WorkspaceFragment) {
                    return (WorkspaceFragment) fragment;
                }
            }
        }
        return null;
    }

    private boolean removeOldFragments() {
        if (getTabAdapter() != null) {
            if (getTabAdapter().getFragmentList() != null) {
                getTabAdapter().getFragmentList().clear();
            }
        }

        if (null != viewPager) {
            viewPager.clearOnPageChangeListeners();
        }

        List<Fragment> fragments = getSupportFragmentManager().getFragments();

        if (!fragments.isEmpty()) {
            for (Fragment f : fragments) {
                Log.w(TAG, "we will remove old fragment:" + f + ",code:" + f.hashCode());
                getSupportFragmentManager().beginTransaction().remove(f).commitNowAllowingStateLoss();
            }
            Log.i(TAG, "this for check whether fragment count is 0");
            return true;
        } else {
            Log.w(TAG, "there is nothing old fragment");
            return false;
        }
    }

    public void setMessagePaoPao(int unreadMsgNum) {
        if (messagePaoPao == null) {
            new Exception("check-your-code-pls").printStackTrace();
            return;
        }
        // Old style caps the text at "99+": 120 shows "99+", 42 shows "42". The new style uses
        // AKTools.
        if (unreadMsgNum > 0) {
            Log.d(TAG, "total unread message " + unreadMsgNum);
            String msg = GardeRexUtils.useOldLoadMsg() ? unreadMsgNum > 99 ? "99+" : unreadMsgNum + StringUtils.getEmptyStr() : AKTools.getUnreadNum(unreadMsgNum);
            messagePaoPao.setText(msg);
            messagePaoPao.setVisibility(View.VISIBLE);
        } else {
            messagePaoPao.setVisibility(View.GONE);
        }
        // Stored so HiBoard requests and buttons use the latest count, then broadcast.
        unreadCount = unreadMsgNum;
        broadcastUnreadCount();
    }

    private void updateMineBadge() {
        Object pop1 = updatePaoPao.getTag(R.id.mine_pop_one);
        Object pop2 = updatePaoPao.getTag(R.id.mine_pop_two);
        Object pop3 = updatePaoPao.getTag(R.id.mine_pop_three);
        // Any of the three tag flags shows the badge. Text is cleared here and set afterwards by
        // showMineBadgeCount.
        boolean showPop = (pop1 != null && (Boolean) pop1) || (pop2 != null && (Boolean) pop2) || (pop3 != null && (Boolean) pop3);
        updatePaoPao.setVisibility(showPop ? View.VISIBLE : View.GONE);
        updatePaoPao.setText("");
    }

    private void showMineBadgeCount(int otherBadgeUnReadCount) {
        updatePaoPao.setTag(R.id.mine_pop_two, Boolean.TRUE);
        updateMineBadge();
        updatePaoPao.setText(String.valueOf(otherBadgeUnReadCount));
    }

    @Override
    public void doChange(int oldIndex, int newIndex) {
        // Every switch first shows the title bar again. The mall branch hides it afterwards.
        showTitleBar();
        TabsPagerAdapter adapter = getTabAdapter();
        Fragment f = null;
        if (adapter != null) {
            f = adapter.getItem(newIndex);
        }
        progressView.setVisibility(View.GONE);
        if (f instanceof SessionFragment) {
            selectTabView(tabMessage);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.session_title));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideSearchIcon();
            // Login status 1 shows connecting and 2 shows pulling, both with the spinner.
            int currentStatus = AppConfigManager.getInstance().getLoginStatus();
            if (currentStatus == 1) {
                progressView.setVisibility(View.VISIBLE);
                titleText.setText(ResourceUtils.getString(context, R.string.connecting));
            } else if (currentStatus == 2) {
                progressView.setVisibility(View.VISIBLE);
                titleText.setText(ResourceUtils.getString(context, R.string.pulling));
            } else {
                progressView.setVisibility(View.GONE);
                titleText.setText(ResourceUtils.getString(this, R.string.session_title));
            }
        } else if (f instanceof ContactOrgArchFragment) {
            selectTabView(tabContacts);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.navi_contacts));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideSearchIcon();
            // The contact list is refreshed only the first time its tab is shown.
            if (firstResumeContacts) {
                ((ContactOrgArchFragment) f).refreshContact(new ContactRefreshEvent(0));
                firstResumeContacts = false;
            }
        } else if (f instanceof NewContactFragment) {
            selectTabView(tabContacts);
            hideTitleBar();
            hideSearchIcon();
            if (AKCAppConfiguration.config.contacts_status_refresh()) {
                UserManager.getInstance().queryALlFriendsLastSeen(null);
            }
        } else if (f instanceof MineFragment) {
            selectTabView(tabMine);
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.text_slide_menu_my));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (f instanceof ArticleListFragment) {
            selectTabView(tabNews);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.news));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (f instanceof WorkspaceFragment) {
            selectTabView(tabApp);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            String name = AppConfigManager.getInstance().getWorkspaceName(this);
            titleText.setText(name);
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
        } else if (f instanceof FortuneFragment) {
            selectTabView(tabFortune);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.my_fortune));
            moreButton.setVisibility(View.INVISIBLE);
            topRightText.setText(ResourceUtils.getString(this, R.string.points_details));
            topRightText.setVisibility(View.VISIBLE);
        } else if (f instanceof ShoppingMallFragment) {
            selectTabView(tabMall);
            hideSearchIcon();
            titleText.setGravity(Gravity.CENTER);
            titleText.setText(ResourceUtils.getString(this, R.string.points_mall));
            moreButton.setVisibility(View.VISIBLE);
            topRightText.setVisibility(View.GONE);
            hideTitleBar();
        }
    }

    private void onAkeyIdClick(View v) {
        User me = UserManager.getInstance().getUserMe();
        String id = null;
        if (me != null) {
            id = me.getAkeyId();
        } else {
            Log.e(TAG, "click my AK id but me is null");
            return;
        }
        // The editor opens only when no id is set yet. Its result comes back as request 52.
        if (id == null || id.length() <= 0) {
            Intent intent = new Intent(context, ModifyAsimIdActivity.class);
            intent.putExtra("user_jid", UserManager.getInstance().getUserMe().getJID());
            startActivityForResult(intent, 52);
        }
    }

    private void saveFlutterUserName() {
        // The "flutter." key prefix and this file name are what Flutter's shared_preferences
        // plugin reads.
        getSharedPreferences("FlutterSharedPreferences", MODE_PRIVATE).edit().putString("flutter.axt_calculator_name", UserManager.getMyStrJid()).apply();
    }
}
