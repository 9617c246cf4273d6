/*
 * Lets the signed-in user view and change privacy options: receipt switches, phone number
 * visibility and lookup, ID lookup, a screenshot option, last-seen display, a night lock schedule,
 * the app lock mode, blocked users and a security code. init and initLockViews read current values
 * from AppConfigManager, UserManager, RoleManager and BiometricSettings into the views before any
 * listener is attached. The switch listeners send changes through a PropertySetThread, a
 * ServerSwitchTask, an UpdateUserTask or an Rx call off the main thread, and several failure paths
 * put the switch back or refresh the open sub-page. Sub-pages are fragments placed in one shared
 * container; their fields are non-null only while shown, and closeFragment clears them. EventBus
 * handlers, registered in onCreate and unregistered in onDestroy, repaint switches and open
 * fragments when values change elsewhere.
 */
package ak.im.ui.activity.settings;

import ak.event.DefineXmppErrorException;
import app.im.R;
import ak.im.module.AKStrException;
import ak.im.module.AppAction;
import ak.im.module.BlockData;
import ak.im.module.NightLockData;
import ak.im.module.Role;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.sdk.manager.RoleManager;
import ak.im.ui.activity.SwipeBackActivity;
import ak.im.ui.activity.IBaseActivity;
import im.ui.view.MenuDialog;
import im.ui.view.LockMenuAdapter;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;

import app.blocklist.SecurityCodeFragment;
import app.blocklist.SleepTimeFragment;
import app.blocklist.BlockedUsersFragment;
import app.blocklist.LastSeenFragment;

import app.event.BiometricEvent;
import app.event.PropertyChangedEvent;
import app.event.OptionChangedEvent;
import app.event.LastSeenUpdateEvent;
import app.event.PassiveEvent;
import app.event.ShowPhoneChangedEvent;
import app.event.AkeyIdChangedEvent;
import app.event.CopyVisibilityEvent;
import app.event.LastSeenRefreshEvent;
import app.event.SecurityCodeChangedEvent;
import app.event.ToastEvents;
import app.event.SearchPhoneChangedEvent;
import app.event.NightLockChangedEvent;
import app.event.BlockUsersChangedEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import host.ActivityHost;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.util.TimeRangeFormatter;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

import app.task.ServerSwitchTask;

/**
 * 本类是隐私设置页面
 */
public class PrivacySettingActivity extends SwipeBackActivity implements ActivityHost {

    private static final String TAG = "PrivacySettingActivity";

    private SharedPreferences prefs;
    /**
     * Holds the user object last fetched from UserManager by onShowPhoneChanged or
     * updateReceiptsSwitch; both refetch it instead of relying on an earlier value.
     */
    private User currentUser;

    private AKSwitchBtn readReceiptsSwitch;//是否发送已读回执
    private AKSwitchBtn destroyReceiptsSwitch;//是否发送阅后即焚回执
    private AKSwitchBtn showReceiptsSwitch;//是否发送show回执

    private AKSwitchBtn showPhoneSwitch;
    private TextView showPhoneText;
    private TextView searchPhoneText;//查找用户通过电话的文字显示
    private LinearLayout showPhoneLayout;//显示电话控制布局

    private AKSwitchBtn screenshotSwitch;//截屏惩罚

    TextView lastSeenStatusText;

    private AKSwitchBtn searchPhoneSwitch;// 是否允许查找asim通过电话号
    private AKSwitchBtn searchAsimSwitch;// 是否允许查找asim
    private TextView searchAsimText;
    private TextView akeyIdText;//显示打开或者关闭
    private TextView receiptsText;//是否可关闭回执文字说明

    /**
     * Shared host for every sub-page fragment; made visible when one is opened and hidden again in
     * closeFragment for the four fragment types it knows.
     */
    private View fragmentContainer;
    private TextView titleBack;

    private View workLockButton;
    /**
     * Non-null only while the night lock page is open; the night lock result handlers and
     * NightLockChangedEvent check it before refreshing or closing the page.
     */
    private SleepTimeFragment workLockFragment;
    private TextView nightBlockHint;
    private TextView workLockText;
    /**
     * Set while the security code page is shown; BiometricEvent refreshes it and
     * SecurityCodeChangedEvent closes it once the user's code switch is off.
     */
    SecurityCodeFragment faceIdFragment = null;
    TextView appLockModeText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title feature has to be requested before setContentView adds content, so this
        // call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_settings_activity);
        // Paired with the unregister call in onDestroy; the handlers below read view fields that
        // init fills on the next line.
        EventBusUtils.register(this);
        init();
        // Lock rows are set up separately and are skipped entirely when account blocking is not
        // supported.
        initLockViews();
    }

    @Override
    public void onDestroy() {
        if (lockDialog != null) {
            lockDialog.dismiss();
        }
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    private void init() {
        fragmentContainer = findViewById(R.id.fragment_container);
        TextView titleText = findViewById(R.id.title_by_oem);
        titleText.setText(AppConfigManager.isAsim() ? R.string.add_asim_me : R.string.add_count_me);
        prefs = getSharedPreferences("asim_im_settings_pref", Context.MODE_PRIVATE);
        titleBack = findViewById(R.id.tv_title_back);
        titleBack.setOnClickListener(v -> onBackClicked(v));
        searchAsimText = findViewById(R.id.search_asim_btn_me_box);
        akeyIdText = findViewById(R.id.content);
        // Needs both searchAsimText and akeyIdText, so it must follow the two lookups just above.
        updateAkeyIdText();
        readReceiptsSwitch = findViewById(R.id.common_msg_recepits_toggle_btn);
        receiptsText = findViewById(R.id.txtMsg);
        // Loads the state and enabled flag from the user's role before the listener is attached on
        // the next line, so the initial value cannot reach onReadReceiptsChanged.
        updateReceiptsSwitch();
        readReceiptsSwitch.setOnCheckedChangeListener((button, isChecked) -> onReadReceiptsChanged(button, isChecked));
        destroyReceiptsSwitch = findViewById(R.id.read_burn_msg_recepits_toggle_btn);
        // Every switch below is given its stored value first and its listener second, for the same
        // reason.
        destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyDestroySwitch());
        destroyReceiptsSwitch.setOnCheckedChangeListener((button, isChecked) -> onDestroyReceiptsChanged(button, isChecked));
        showReceiptsSwitch = findViewById(R.id.show_recepits_toggle_btn);
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyShowSwitch());
        showReceiptsSwitch.setOnCheckedChangeListener((button, isChecked) -> onShowReceiptsChanged(button, isChecked));
        showPhoneLayout = findViewById(R.id.show_phone_switch_layout);
        showPhoneSwitch = findViewById(R.id.show_phone_switch_btn);
        showPhoneText = (TextView) findViewById(R.id.show_phone_switch_txt);
        searchPhoneText = (TextView) findViewById(R.id.search_user_phone_txt);
        // Needs showPhoneText, found just above, because it also greys the label when the switch
        // is disabled.
        updateShowPhoneSwitch();
        showPhoneSwitch.setOnCheckedChangeListener((button, isChecked) -> onShowPhoneChanged(button, isChecked));
        searchAsimSwitch = findViewById(R.id.search_asim_btn_me);
        searchAsimSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchAsimId());
        searchAsimSwitch.setOnCheckedChangeListener((button, isChecked) -> onSearchAsimChanged(button, isChecked));
        searchPhoneSwitch = findViewById(R.id.search_phone_btn_me);
        // Same order as the phone switch: searchPhoneText must exist first because the label
        // colour follows the enabled flag.
        updateSearchPhoneSwitch();
        searchPhoneSwitch.setOnCheckedChangeListener((button, isChecked) -> onSearchPhoneChanged(button, isChecked));
        screenshotSwitch = findViewById(R.id.signalchat_screenshot_toggle_btn);
        screenshotSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isScreenShotPunish());
        screenshotSwitch.setOnCheckedChangeListener((button, isChecked) -> onScreenshotPunishChanged(button, isChecked));
        findViewById(R.id.msgReceipts).setVisibility(View.VISIBLE);
        View llScreenPunish = findViewById(R.id.llScreenPunish);
        // The screenshot row is shown only when isOldServer returns true for this version
        // constant; otherwise it is removed from the layout.
        if (AppConfigManager.getInstance().isOldServer(BroadcastActions.SCREEN_PUNISH_SERVER_VERSION)) {
            llScreenPunish.setVisibility(View.VISIBLE);
        } else {
            llScreenPunish.setVisibility(View.GONE);
        }
        findViewById(R.id.btn_show_status_user).setOnClickListener(v -> onLastSeenClicked(v));
        lastSeenStatusText = findViewById(R.id.txt_show_status_user);
        workLockButton = findViewById(R.id.btn_user_work_lock);
        workLockButton.setOnClickListener(v -> onWorkLockClicked(v));
        nightBlockHint = findViewById(R.id.txt_user_night_block_hint);
        workLockText = findViewById(R.id.txt_user_work_lock);
        // Both labels are filled after all their views are found; updateNightLockText also decides
        // whether the work lock row is shown at all.
        updateLastSeenText();
        updateNightLockText();
    }

    private void onBackClicked(View v) {
        finish();
    }

    /**
     * 修改是否显示给好友点击事件
     */
    private void onShowPhoneChanged(CompoundButton button, boolean isChecked) {
        // In off-server mode nothing is sent; only a dialog is shown and the method returns.
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return;
        }

        // Fetches the current user each time and writes the flag as the string "true" or "false";
        // this happens before the permission check below, so the local object changes even when no
        // request is sent.
        currentUser = UserManager.getInstance().getUserMe();
        if (showPhoneSwitch.isChecked())
            currentUser.setShowPhoneNumber("true");
        else
            currentUser.setShowPhoneNumber("false");
        // The update is sent only when the user may choose this option; UpdateUserTask flips both
        // the user field and the switch back if the server call fails.
        if (AppConfigManager.getInstance().isAllowShowNumberToFriendByUser()) {
            UpdateUserTask updateUserTask = new UpdateUserTask(currentUser, SIGNALCHAT_CALL);
            updateUserTask.execute(new String[]{"update.info"});
            GardeRexUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_40, "" + showPhoneSwitch.isChecked(), 0L);
        }
    }

    /**
     * Selects, inside UpdateUserTask, which field key is sent and which field and switch are
     * reverted on failure.
     */
    protected static final int SIGNALCHAT_CALL = 1;
    protected static final int SCREENSHOT_PUNISH = 2;

    /**
     * 修改是否发送已读回执的点击事件
     */
    private void onReadReceiptsChanged(CompoundButton button, boolean isChecked) {
        // Stores the new value locally first, then asks the server on a worker thread;
        // refreshReadReceipts runs on the UI thread only when the server reply is not "success".
        BiometricSettings.Companion.getInstance().setPrivacySwitch(isChecked, "sendRecvReadReceipts");
        Callback callback = this::refreshReadReceipts;
        new PropertySetThread(callback, "sendRecvReadReceipts").start();
    }

    private void refreshReadReceipts() {
        // Shows the inverse of the stored flag through the NoEvent setter, then writes the shown
        // value back through BiometricSettings so both agree. For example, a stored true leaves
        // the switch unchecked and stores false.
        readReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
        BiometricSettings.Companion.getInstance().setPrivacySwitch(readReceiptsSwitch.isChecked(), "sendRecvReadReceipts");
    }

    /**
     * 修改是否发送阅后即焚回执
     */
    private void onDestroyReceiptsChanged(CompoundButton button, boolean isChecked) {
        // Same pattern as read receipts: local store first, then the server call, with
        // refreshDestroyReceipts run only for a reply other than "success".
        BiometricSettings.Companion.getInstance().setPrivacySwitch(isChecked, "sendDestroyReceipts");
        Callback callback = this::refreshDestroyReceipts;
        new PropertySetThread(callback, "sendDestroyReceipts").start();
    }

    private void refreshDestroyReceipts() {
        // Inverse of the stored flag, as in refreshReadReceipts; a stored false shows a checked
        // switch and saves true.
        boolean recvDestroySwitch = !AppConfigManager.getInstance().getPrivacyDestroySwitch();
        destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(recvDestroySwitch);
        BiometricSettings.Companion.getInstance().setPrivacySwitch(destroyReceiptsSwitch.isChecked(), "sendDestroyReceipts");
    }

    /**
     * 修改是否显示show回执
     */
    private void onShowReceiptsChanged(CompoundButton button, boolean isChecked) {
        // Reads showReceiptsSwitch.isChecked() instead of the isChecked argument used by the two
        // handlers above.
        BiometricSettings.Companion.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
        Callback callback = this::refreshShowReceipts;
        PropertySetThread th = new PropertySetThread(callback, "showReceiptsLabel");
        th.start();
    }

    private void refreshShowReceipts() {
        // Same inverse-and-save step as the other two refresh methods, using the show receipts
        // flag.
        showReceiptsSwitch.setCheckedImmediatelyNoEvent(!AppConfigManager.getInstance().getPrivacyShowSwitch());
        BiometricSettings.Companion.getInstance().setPrivacySwitch(showReceiptsSwitch.isChecked(), "showReceiptsLabel");
    }

    /**
     * 修改是否允许查找asim
     */
    private void onSearchAsimChanged(CompoundButton button, boolean isChecked) {
        // Maps the switch to "on" or "off"; the empty starting value is always overwritten.
        String searchAsimIdFlag = "";
        if (searchAsimSwitch.isChecked())
            searchAsimIdFlag = "on";
        else
            searchAsimIdFlag = "off";

        // The false argument here and true in onSearchPhoneChanged are the only difference between
        // the two task calls; the switch is handed to the task through setCurrBtn.
        ServerSwitchTask serverSwitchTask = new ServerSwitchTask(UserManager.getInstance().getUserMe().getJID(),
                searchAsimIdFlag, false, context);
        serverSwitchTask.setCurrBtn(searchAsimSwitch);
        serverSwitchTask.execute();
    }

    /**
     * 修改是否允许通过电话号查找
     */
    private void onSearchPhoneChanged(CompoundButton button, boolean isChecked) {
        String searchPhoneFlag = "";
        if (searchPhoneSwitch.isChecked())
            searchPhoneFlag = "on";
        else
            searchPhoneFlag = "off";
        ServerSwitchTask serverSwitchTask = new ServerSwitchTask(UserManager.getInstance().getUserMe().getJID(), searchPhoneFlag, true, context);
        serverSwitchTask.setCurrBtn(searchPhoneSwitch);
        serverSwitchTask.execute();

        // Logged right after the task starts, before its result is known, with the value the
        // listener received.
        GardeRexUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_41, "" + isChecked, 0L);
    }

    /**
     * 修改是否截屏惩罚
     */
    private void onScreenshotPunishChanged(CompoundButton button, boolean isChecked) {

        // Writes the new value onto the current user object before the background update; on
        // failure UpdateUserTask flips it and the switch back. There is no off-server check here,
        // unlike onShowPhoneChanged.
        User user = UserManager.getInstance().getUserMe();
        if (screenshotSwitch.isChecked())
            user.setScreenShotPunish(true);
        else
            user.setScreenShotPunish(false);
        UpdateUserTask updateUserTask = new UpdateUserTask(user, SCREENSHOT_PUNISH);
        updateUserTask.execute(new String[]{"update.info"});

        // Logs the value now held on the user object, which matches the switch at this point.
        GardeRexUtils.logNormalAppAction(false, "", AppAction.APP_ACTION_42, "" + user.isScreenShotPunish(), 0L);
    }

    private void onLastSeenClicked(View v) {
        // When the last-seen option is off in config, only a toast is shown and the page is not
        // opened.
        if (!AppConfigManager.getInstance().getLastSeenBean().getLastSeen()) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.lng_deactivate_account_auto_set_error_alert)));
            return;
        }
        // The container is shown first; replace then swaps out any fragment already in it, so one
        // sub-page is attached there at a time.
        fragmentContainer.setVisibility(View.VISIBLE);

        lastSeenFragment = new LastSeenFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, lastSeenFragment)
                .commit();
    }

    private void onWorkLockClicked(View v) {
        fragmentContainer.setVisibility(View.VISIBLE);

        // Same flow as the last-seen page, with no config check before opening.
        workLockFragment = new SleepTimeFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, workLockFragment)
                .commit();
    }

    /**
     * Set while the last-seen page is open and cleared in closeFragment; both last-seen events
     * refresh it when present.
     */
    LastSeenFragment lastSeenFragment;

    public int onlineStatus() {
        // Maps the stored value to a label: 1 gives opt2, 2 gives opt3, and any other value, such
        // as 0, gives opt1.
        int last = AppConfigManager.getInstance().valueForLastSeen();
        return last == 1 ? R.string.lng_userlastseen_setting_opt2 : last == 2 ? R.string.lng_userlastseen_setting_opt3 : R.string.lng_userlastseen_setting_opt1;
    }

    public void updateMyLastSeenSetting(Garderex.UserLastSeenOption option) {
        // Off-server mode returns before any progress dialog is shown.
        if (AppConfigManager.getInstance().isOffServerModel()) {
            GardeRexUtils.showServerOffDialog(this);
            return;
        }

        // The progress dialog is dismissed in both onNext and onError.
        getIBaseActivity().showPGDialog(ResourceUtils.getString(this, R.string.loading));
        HashMap<Integer, Object> updateMap = new HashMap<>();
        // Key 37 carries the chosen option; the map goes as is to updateUserPublicInfoWithRX,
        // which runs on the io scheduler with results observed on the main thread.
        updateMap.put(37, option);
        UserManager.getInstance().updateUserPublicInfoWithRX(updateMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new RxObserver<Garderex.UserPublicSetResponse>() {
                    @Override
                    public void onNext(Garderex.UserPublicSetResponse response) {
                        getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        // Starts from a generic failure string; the two known exception types
                        // replace it with their own description.
                        String errorString = ResourceUtils.getString(PrivacySettingActivity.this.context, R.string.add_new_user_failure);
                        if (e instanceof AKStrException) {
                            errorString = ((AKStrException) e).des;
                        } else if (e instanceof DefineXmppErrorException) {
                            errorString = ((DefineXmppErrorException) e).getDes();
                        }
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(errorString));
                    }
                });
    }

    /**
     * Set while the block list page is open; BlockUsersChangedEvent refreshes it and closeFragment
     * clears it.
     */
    BlockedUsersFragment blockListFragment = null;

    /**
     * Removes the fragment, then clears the matching field and hides the container; a fragment of
     * any other type is removed, but the container stays visible and no field changes.
     */
    @Override
    public void closeFragment(Fragment f) {
        getSupportFragmentManager().beginTransaction().remove(f).commit();
        if (f instanceof BlockedUsersFragment) {
            blockListFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        } else if (f instanceof LastSeenFragment) {
            lastSeenFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        } else if (f instanceof SleepTimeFragment) {
            workLockFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        } else if (f instanceof SecurityCodeFragment) {
            faceIdFragment = null;
            fragmentContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Supplies this activity's IBaseActivity for the ActivityHost interface.
     */
    @Override
    public IBaseActivity getIBase() {
        return this.getIBaseActivity();
    }

    /**
     * Opens the block list page the same way as the other sub-pages, keeping the new fragment in
     * blockListFragment.
     */
    private void onBlockClicked(View v) {
        fragmentContainer.setVisibility(View.VISIBLE);

        blockListFragment = new BlockedUsersFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, blockListFragment)
                .commit();
    }

    /**
     * Stays null when initLockViews returns early, which updateSecurityCodeVisibility checks
     * before touching it.
     */
    private View securityCodeLayout = null;

    private void onSecurityCodeClicked(View v) {
        fragmentContainer.setVisibility(View.VISIBLE);

        faceIdFragment = new SecurityCodeFragment();
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.fragment_container, faceIdFragment)
                .commit();
    }

    /**
     * 初始化锁相关的UI模块
     */
    private void initLockViews() {
        // Without account block support none of the lock rows get listeners, and the security code
        // row keeps its layout visibility.
        if (!AKCAppConfiguration.INSTANCE.supportAccountBlock())
            return;
        findViewById(R.id.app_lock_line).setOnClickListener(v -> onAppLockClicked(v));
        appLockModeText = findViewById(R.id.app_lock_mode_now_text);
        View btnBlock = findViewById(R.id.btn_block);
        btnBlock.setVisibility(View.VISIBLE);
        btnBlock.setOnClickListener(v -> onBlockClicked(v));

        securityCodeLayout = findViewById(R.id.layout_security_code);
        securityCodeLayout.setOnClickListener(v->onSecurityCodeClicked(v));
        // Called only after securityCodeLayout is assigned, so the row's first visibility comes
        // from the current settings.
        updateSecurityCodeVisibility();
    }

    /**
     * The user's own value is shown and editable only when both config flags are true; otherwise
     * the switch shows the system flag and is disabled. For example, showNumber true and allowShow
     * false gives a checked, disabled switch with a grey label.
     */
    private void updateShowPhoneSwitch() {
        boolean showNumberBySystem = AppConfigManager.getInstance().isShowNumberToFriendBySystem();
        boolean allowShowBySystem = AppConfigManager.getInstance().isAllowShowNumberToFriendByUser();
        Log.d(TAG, "showNumber:" + showNumberBySystem + "   allowShow:" + allowShowBySystem);
        if (showNumberBySystem && allowShowBySystem) {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(UserManager.getInstance().getUserMe().isShowPhoneNumber());
            showPhoneSwitch.setEnabled(true);
        } else {
            showPhoneSwitch.setCheckedImmediatelyNoEvent(showNumberBySystem);
            showPhoneSwitch.setEnabled(false);
        }
        if (showPhoneSwitch.isEnabled())
            showPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        else
            showPhoneText.setTextColor(getResources().getColor(R.color.grey));
    }

    /**
     * Callback for brokeUserNightClock in off-server mode: return code 0 closes the full-window
     * dialog and the night lock page, while a null response or any other code refreshes the open
     * page. The empty string returned carries no result.
     */
    private String handleNightLockResponse(Garderex.UserNightLockSetResponse response) {
        if (response == null) {
            if (workLockFragment != null)
                workLockFragment.refreshData();
        } else if (response.getResult().getReturnCode() == 0) {

            getIBaseActivity().dismissFullWindowDialog();
            if (workLockFragment != null)
                closeFragment(workLockFragment);
        } else {

            if (workLockFragment != null)
                workLockFragment.refreshData();
        }
        return "";
    }

    /**
     * Callback for the security code dialog: true closes the full-window dialog and the page,
     * false refreshes the page; the input is returned unchanged.
     */
    private Boolean handleNightLockResult(Boolean result) {
        if (result) {
            getIBaseActivity().dismissFullWindowDialog();
            if (workLockFragment != null)
                closeFragment(workLockFragment);
        } else {

            if (workLockFragment != null)
                workLockFragment.refreshData();
        }
        return result;
    }

    /**
     * In off-server mode a change is handled locally only when the user's night lock type is 1,
     * through the security code dialog if both the config and the user switch allow it, else
     * through brokeUserNightClock; any other type gets the server-off dialog. Online, the change
     * goes through setUserNightClock and nightLockCallback.
     */
    @Override
    public void changeNightData(String nightData, boolean enable) {
        if (AppConfigManager.getInstance().isOffServerModel()) {
            if (UserManager.getInstance().getUserNightLockData().getType() == 1) {
                if (AppConfigManager.getInstance().supportSecurityCode() && BiometricSettings.Companion.getInstance().isUserSecurityCodeSwitch()) {
                    // The enable flag and night data travel to the dialog as a Pair, and
                    // handleNightLockResult receives its outcome.
                    GardeRexUtils.showSecurityCodeDialog(this, 4, this::handleNightLockResult, new Pair<>(enable, nightData));
                } else {
                    GardeRexUtils.brokeUserNightClock(this, this::handleNightLockResponse, nightData, enable);
                }
            } else
                GardeRexUtils.showServerOffDialog(context);
            return;
        }

        // The waiting dialog is dismissed first thing in both callbacks of nightLockCallback.
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting));
        UserManager.getInstance().setUserNightClock(enable, nightData, "")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(nightLockCallback);
    }

    /**
     * One observer instance is shared by every online changeNightData call. Return code 0 closes
     * the full-window dialog and the night lock page; any other code refreshes the open page and
     * toasts the server's description.
     */
    RxObserver<Garderex.UserNightLockSetResponse> nightLockCallback = new RxObserver<Garderex.UserNightLockSetResponse>() {
        @Override
        public void onNext(Garderex.UserNightLockSetResponse response) {
            getIBaseActivity().dismissPGDialog();
            if (response.getResult().getReturnCode() == 0) {
                getIBaseActivity().dismissFullWindowDialog();
                if (workLockFragment != null)
                    closeFragment(workLockFragment);
            } else {

                if (workLockFragment != null)
                    workLockFragment.refreshData();

                EventBusUtils.sendEvent(ToastEvents.newToastEvent(response.getResult().getDescription()));
            }
        }

        @Override
        public void onError(Throwable it) {
            // On an error the open page is refreshed, the message is logged and a generic error
            // toast is posted.
            getIBaseActivity().dismissPGDialog();
            if (workLockFragment != null)
                workLockFragment.refreshData();
            Log.e(TAG, "changeNightData error is " + it.getMessage());
            EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(PrivacySettingActivity.this.context));
        }
    };

    /**
     * 根据服务端开关是否显示查找
     */
    private void updateAkeyIdText() {
        // Both text views always end up with the same open or close label. When isAkeyIdSwitch
        // returns null the local getSearchAsimId value decides; otherwise the string must equal
        // "true" exactly to give the open label, so "TRUE" or "1" gives close.
        AppConfigManager manager = AppConfigManager.getInstance();
        String searchAsimIdFlag = "";
        if (manager.isAkeyIdSwitch() == null) {
            akeyIdText.setText(manager.getSearchAsimId() ? ResourceUtils.getString(context, R.string.server_open) : ResourceUtils.getString(context, R.string.server_close));
            searchAsimIdFlag = manager.getSearchAsimId() ? ResourceUtils.getString(context, R.string.server_open) : ResourceUtils.getString(context, R.string.server_close);
        } else {
            searchAsimIdFlag = manager.isAkeyIdSwitch().equals("true") ? ResourceUtils.getString(context, R.string.server_open) : ResourceUtils.getString(context, R.string.server_close);
        }
        if (manager.isAkeyIdSwitch() != null)
            akeyIdText.setText(manager.isAkeyIdSwitch().equals("true") ? ResourceUtils.getString(context, R.string.server_open) : ResourceUtils.getString(context, R.string.server_close));
        searchAsimText.setText(searchAsimIdFlag);
    }


    /**
     * 根据角色权限更新回执开关状态
     */
    private void updateReceiptsSwitch() {
        // Refetches the user and looks up its role; when the role allows closing receipts the
        // stored value is shown and editable, otherwise the switch is forced on and disabled.
        currentUser = UserManager.getInstance().getUserMe();
        Role role = RoleManager.getInstance().getRoleById(currentUser.getUser_role_id());
        if (role != null) {
            Log.d(TAG, "switch is " + role.isAllow_close_receipt());
            if (role.isAllow_close_receipt()) {
                readReceiptsSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch());
                readReceiptsSwitch.setEnabled(true);
            } else {
                readReceiptsSwitch.setCheckedImmediatelyNoEvent(true);
                readReceiptsSwitch.setEnabled(false);
            }
        } else {
            // Without a role the switch keeps its current state and enabled flag, and only the
            // label colour below is recomputed from that flag.
            Log.d(TAG, "role is null ,id is " + currentUser.getUser_role_id());
        }

        if (readReceiptsSwitch.isEnabled())
            receiptsText.setTextColor(getResources().getColor(R.color.darkgray));
        else
            receiptsText.setTextColor(getResources().getColor(R.color.grey));
    }

    /**
     * Registered in onResume and unregistered in onPause, so the title colours follow security
     * mode changes only while the page is in front; other actions are ignored.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_SECURITY_MODE_CHANGED.equals(action)) {
                updateTitleColor();
            }
        }
    };

    private void updateLastSeenText() {
        lastSeenStatusText.setText(ResourceUtils.getString(context, onlineStatus()));
    }

    /**
     * Picks security or normal colours for the title bar and the back button's background from
     * AKeyManager.isSecurity().
     */
    private void updateTitleColor() {
        View titleBar = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every resume because onPause unregisters it; updateTitleColor also runs
        // here so a mode change made while paused is shown.
        IntentFilter appLockFilter = new IntentFilter();
        appLockFilter.addAction(BroadcastActions.ACTION_SECURITY_MODE_CHANGED);
        GardeRexUtils.registerNewReceiver(this, actionReceiver, appLockFilter);
        updateTitleColor();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paired with the registration in onResume.
        unregisterReceiver(actionReceiver);
    }

    /**
     * The work lock row appears only when the global night lock type is 0. Inside it, a user type
     * equal to UNL_OFF shows the off label and the hint; any other type shows the user's time
     * range, formatted with the user's time zone, and hides the hint.
     */
    private void updateNightLockText() {
        if (AppConfigManager.getInstance().getGlobalNightLockData().getType() == 0) {
            workLockButton.setVisibility(View.VISIBLE);
            NightLockData data = UserManager.getInstance().getUserNightLockData();
            if (data.getType() == Garderex.UserNightLockType.UNL_OFF.getNumber()) {
                workLockText.setText(ResourceUtils.getString(this, R.string.lng_setting_nicklock_unl_off));
                nightBlockHint.setVisibility(View.VISIBLE);
            } else {
                String text = TimeRangeFormatter.INSTANCE.convertTimeRange(data.getTz(), data.getTime());
                workLockText.setText(ResourceUtils.getString(this, R.string.lng_setting_nicklock_unl_periodic, text));
                nightBlockHint.setVisibility(View.GONE);
            }
        } else
            workLockButton.setVisibility(View.GONE);
    }

    /**
     * Refreshes the face ID state only while the security code page is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BiometricEvent event) {
        if (faceIdFragment != null)
            faceIdFragment.refreshFaceIdUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SecurityCodeChangedEvent event) {
        // Row visibility is updated first; if the user's code switch is now off, the open security
        // code page is closed as well.
        updateSecurityCodeVisibility();
        if (!BiometricSettings.Companion.getInstance().isUserSecurityCodeSwitch() && faceIdFragment != null)
            closeFragment(faceIdFragment);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowPhoneChangedEvent event) {
        updateShowPhoneSwitch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AkeyIdChangedEvent event) {
        updateAkeyIdText();
    }

    /**
     * This event is handled as a role change: the receipt switch and its label are recomputed from
     * the user's role.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyVisibilityEvent event) {
        Log.d(TAG, "role is changed,update the UI");
        updateReceiptsSwitch();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SearchPhoneChangedEvent event) {
        updateSearchPhoneSwitch();
    }

    /**
     * The open block list is refreshed only when the manager's smallVersion is strictly greater
     * than the fragment's, so 5 against 4 refreshes while 4 against 4 does not. Nothing happens
     * without an open page or when its data is null.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BlockUsersChangedEvent event) {
        Log.i(TAG, "BlockUsersChangedEvent");
        if (blockListFragment != null) {
            BlockData data = blockListFragment.getBlockData();
            if (data != null) {
                BlockData currentData = UserManager.getInstance().getBlockData();
                Log.i(TAG, "blockListFragment blockData version :" + data.getSmallVersion() + ",data is " + currentData.getSmallVersion());
                if (currentData.getSmallVersion() > data.getSmallVersion()) {
                    blockListFragment.refreshData();
                }
            } else {
                Log.i(TAG, "blockListFragment blockData is null");
            }
        } else {
            Log.i(TAG, "blockListFragment is null");
        }
    }

    /**
     * This handler and the LastSeenRefreshEvent one below do the same work: relabel the row and
     * refresh the page if it is open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LastSeenUpdateEvent event) {
        updateLastSeenText();
        if (lastSeenFragment != null)
            lastSeenFragment.refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NightLockChangedEvent event) {
        updateNightLockText();
        if (workLockFragment != null)
            workLockFragment.refreshData();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LastSeenRefreshEvent event) {
        updateLastSeenText();
        if (lastSeenFragment != null)
            lastSeenFragment.refreshData();
    }

    /**
     * Option numbers 1 to 7 choose which switch is set to the event's state, through the NoEvent
     * setter; any other number is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OptionChangedEvent event) {
        switch (event.getmOption()) {
            case 1:
                readReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 2:
                destroyReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 3:
                showPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 4:
                showReceiptsSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 5:
                searchAsimSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 6:
                searchPhoneSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
            case 7:
                screenshotSwitch.setCheckedImmediatelyNoEvent(event.ismOptionState());
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PassiveEvent event) {

    }

    /**
     * Work that PropertySetThread posts to the UI thread after a server reply other than
     * "success".
     */
    public interface Callback {
        public void doSomething();
    }

    /**
     * Worker thread that pushes one named property to the server through UserManager, then reports
     * any failure text as a toast.
     */
    public class PropertySetThread extends Thread {
        private String propertyKey;
        private Callback callback;

        public PropertySetThread(Callback fun, String key) {
            this.callback = fun;
            this.propertyKey = key;
        }

        @Override
        public void run() {
            super.run();
            String ss = null;

            // A "success" reply ends the thread here, so the callback runs only for other replies,
            // including a null or empty one or a null key.
            if (propertyKey != null) {
                ss = UserManager.getInstance().setMyPropertiesToServer(propertyKey);
                if ("success".equals(ss))
                    return;
            }
            // For a non-empty reply, JSON with a non-empty description toasts that description,
            // and text that fails to parse is toasted as is; parsed JSON without a description
            // shows nothing.
            if (!TextUtils.isEmpty(ss)) {
                JSONObject jsonObject = null;
                try {
                    jsonObject = JSON.parseObject(ss);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (jsonObject != null) {
                    String des = jsonObject.getString("description");
                    if (!TextUtils.isEmpty(des)) {
                        EventBusUtils.sendEvent(new ToastEvents(des));
                    }
                } else {
                    EventBusUtils.sendEvent(new ToastEvents(ss));
                }
            }
            // The callback touches views, so it is posted to the UI thread through the enclosing
            // activity.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    callback.doSomething();
                }
            });
        }
    }

    /**
     * 根据服务端开关更新通过电话号查找开关状态
     */
    private void updateSearchPhoneSwitch() {
        // Same rule as updateShowPhoneSwitch: the stored search value is editable only when both
        // flags are true. For example, searchUser false and allowSearch true gives an unchecked,
        // disabled switch with a grey label.
        boolean searchUserBySystem = AppConfigManager.getInstance().isSearchUserByPhoneSystem();
        boolean allowSearchBySystem = AppConfigManager.getInstance().isAllowSearchUserByPhoneDefined();
        Log.d(TAG, "searchUser:" + searchUserBySystem + "   allowSearch:" + allowSearchBySystem);
        if (searchUserBySystem && allowSearchBySystem) {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().getSearchPhoneNum());
            searchPhoneSwitch.setEnabled(true);
        } else {
            searchPhoneSwitch.setCheckedImmediatelyNoEvent(searchUserBySystem);
            searchPhoneSwitch.setEnabled(false);
        }
        if (searchPhoneSwitch.isEnabled())
            searchPhoneText.setTextColor(getResources().getColor(R.color.darkgray));
        else
            searchPhoneText.setTextColor(getResources().getColor(R.color.grey));
    }

    /**
     * applockbutton click listener
     */
    private void onAppLockClicked(View v) {
        showLockMenu();
    }

    private AKeyDialog lockDialog = null;

    /**
     * Builds a three-entry menu in the fixed order pattern, close, cancel; a tapped position
     * therefore maps straight to one of those types.
     */
    private void showLockMenu() {
        MenuDialog dialog = new MenuDialog(this);
        List<LockMenuAdapter.LockMenuItem> data = new ArrayList<>();
        String patternMode = ResourceUtils.getString(context, R.string.app_lock_pattern);
        String closeMode = ResourceUtils.getString(context, R.string.app_lock_close);
        String cancelText = ResourceUtils.getString(context, R.string.cancel);
        data.add(new LockMenuAdapter.LockMenuItem(LockMenuAdapter.LockMenuItem.TYPE_PATTERN, patternMode));
        data.add(new LockMenuAdapter.LockMenuItem(LockMenuAdapter.LockMenuItem.TYPE_CLOSE, closeMode));
        data.add(new LockMenuAdapter.LockMenuItem(LockMenuAdapter.LockMenuItem.TYPE_CANCEL, cancelText));
        dialog.setAdapter(new LockMenuAdapter(data, this));
        dialog.setOnItemClickListener((parent, view, position, id) ->
                onLockMenuItemClicked(data, dialog, parent, view, position, id));
        dialog.show();
    }

    /**
     * Maps the tapped type to a mode: default gives 0, pattern gives 1, cancel only dismisses, and
     * any other type, which in this menu is close, gives 3. For example, tapping position 1 finds
     * TYPE_CLOSE and applies mode 3.
     */
    private void onLockMenuItemClicked(List<LockMenuAdapter.LockMenuItem> data,
                                       MenuDialog dialog, AdapterView<?> parent, View view, int position,
                                       long id) {
        int mode;
        int type = data.get(position).type;
        if (type == LockMenuAdapter.LockMenuItem.TYPE_DEFAULT)
            mode = 0;
        else if (type == LockMenuAdapter.LockMenuItem.TYPE_PATTERN)
            mode = 1;
        else if (type == LockMenuAdapter.LockMenuItem.TYPE_CANCEL) {
            dialog.dismiss();
            return;
        } else
            mode = 3;
        // The mode is applied before the dialog is dismissed.
        applyLockMode(mode);
        dialog.dismiss();
    }

    private void applyLockMode(int mode) {
        // When mode 1 is requested and startModifiedLock returns false, the pattern setup screen
        // is opened.
        boolean isUseSecret = AKeyManager.getInstance().startModifiedLock(mode, this);
        Log.i(TAG, "isStart " + isUseSecret);
        if (mode == 1 && !isUseSecret) {
            AKeyManager.startSetPatternActivity(this);
        }
    }

    private void updateSecurityCodeVisibility() {
        if (securityCodeLayout == null)
            return;

        // The row is visible only when the user's code switch and the config support are both
        // true.
        int visible = BiometricSettings.Companion.getInstance().isUserSecurityCodeSwitch() && AppConfigManager.getInstance().supportSecurityCode() ? View.VISIBLE : View.GONE;
        securityCodeLayout.setVisibility(visible);
    }

    /**
     * Background update of one user field chosen by updateType; runUpdate runs on the worker
     * thread and onUpdateFinished on the main thread.
     */
    public class UpdateUserTask extends AsyncTask {
        private User user;

        private int updateType;

        public UpdateUserTask(User user, int updateType) {
            this.user = user;
            this.updateType = updateType;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Object doInBackground(Object... params) {

            // Both callers pass a String array, so the cast holds; its first element is later
            // posted in PropertyChangedEvent.
            return runUpdate((String[]) params);
        }

        protected Boolean runUpdate(String... params) {
            // The key sent depends on updateType: SIGNALCHAT_CALL sends 16 and SCREENSHOT_PUNISH
            // sends 19; any other type sends nothing and ends as a failure.
            Thread.currentThread().setName("update-user-me");
            Garderex.UserPublicSetResponse userPublicSetResponse = null;
            if (SIGNALCHAT_CALL == updateType)
                userPublicSetResponse = UserManager.getInstance().updateUserPublicInfo(user, 16, null);
            else if (SCREENSHOT_PUNISH == updateType)
                userPublicSetResponse = UserManager.getInstance().updateUserPublicInfo(user, 19, null);
            if (userPublicSetResponse == null) {
                Log.w(TAG, "set failed return");
                return false;
            }
            // On a non-null response the locally edited user becomes the stored current user
            // before the change event is posted.
            UserManager.getInstance().setUserMe(user);
            Log.i(TAG, "user me :" + user.toString());

            try {
                // A failure while posting the event is swallowed and still counts as success,
                // since the server response was already received.
                EventBus.getDefault().post(new PropertyChangedEvent(params[0]));
            } catch (Exception e) {

                return true;
            }
            return true;

        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread, so the switches can be reset here.
            onUpdateFinished((Boolean) o);
        }

        protected void onUpdateFinished(Boolean result) {
            super.onPostExecute(result);

            // On failure the field is flipped back and the switch shown with the restored value.
            // For example, turning show phone on stores "true"; a failed request reads true,
            // stores "false" and unchecks the switch.
            if (!result) {
                getIBaseActivity().showToast(R.string.add_new_user_failure);
                if (SIGNALCHAT_CALL == updateType) {
                    boolean value = user.isShowPhoneNumber();
                    user.setShowPhoneNumber("" + !value);
                    showPhoneSwitch.setCheckedImmediatelyNoEvent(!value);
                } else if (SCREENSHOT_PUNISH == updateType) {
                    boolean value = user.isScreenShotPunish();
                    user.setScreenShotPunish(!value);
                    screenshotSwitch.setCheckedImmediatelyNoEvent(!value);
                }
                return;
            }
            Log.w(TAG, "other br,type:" + updateType);
        }
    }
}
