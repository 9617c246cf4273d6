/*
 * Runs the in-call screen for one-to-one audio or video calls and for conference calls, reading
 * call state from the single current SipCall held by VoIpManager. onCreate derives the call kind
 * from the start_purpose extra and the current call, binds views, then refreshUI fills names,
 * avatars and the control bar. Later changes arrive as EventBus events and pjsip CallInfo updates
 * routed through updateCallState. Hang-up, timeout and error paths set normalFinish,
 * isTerminateCall and isInviteTimeout, which onDestroy reads to either end the SIP session or keep
 * the call behind a floating window. Most buttons share the one-second checkClick debounce.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.UserListActivity;
import im.ui.view.CircleImageView;
import im.ui.view.RippleBackgroundView;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.DensityUtil;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ScreenUtils;
import ak.smack.ClearMsgStanza;
import ak.view.AKeyDialog;

import android.Manifest;
import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import app.resources.BinaryUtils;

import display.DisplayNameUtil;

import event.CallNotFoundEvent;
import event.FinishCallByTipsEvent;
import event.FinishConferenceEvent;
import event.HandsfreeResetEvent;
import event.MemberRemovedEvent;
import event.MuteLocalEvent;
import event.NormalFinishEvent;
import event.RefreshUIForConferenceEvent;
import app.event.ToastEvents;
import event.ToastMessageEvent;

import callback.Invokable;

import rx.RxObserver;

import anim.ViewAnimationTarget;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.VideoWindowHandle;

/**
 * 语音/视频通话界面
 * The type Call activity.
 */
public class CallActivity extends ActivitySupport implements TextureView.SurfaceTextureListener, CallSensorManager.ProximityDirector {

    /**
     * Extra key and reason values carried by the ACTION_CLOSE_SYSTEM_DIALOGS broadcast; mHomeClick
     * reads the reason under this key and acts only when it equals the home-key value.
     */
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";

    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private String TAG = "VOIP-" + CallActivity.class.getSimpleName();
    /**
     * The Constant showFloat.
     */
    public static String showFloat = "showFloat";
    /**
     * True for a one-to-one call, false for a conference. It is set in onCreate from the purpose
     * and the current call. It then picks the timer and handsfree views, the control-bar layout,
     * the hang-up method in forceStopSipSession and which account's capture device gets rotated.
     * onNewIntent does not recompute it.
     */
    private boolean isP2PCall = false;
    /**
     * Video flag from call_type_key, fixed in onCreate. It chooses the timer view in initView and
     * the invite type in sendVoIPInvite, while the live video state is read from
     * SipCall.isOutputVideo everywhere else.
     */
    private boolean isVideo = false;
    private RelativeLayout mRootView;
    private TextView mTitleTxt;
    private CircleImageView mAvatar;
    /**
     * Proximity wake lock created in initVariables. onProximityTrackingChanged acquires it when
     * the sensor reports near, and onStop releases it.
     */
    private PowerManager localPowerManager = null;
    private PowerManager.WakeLock localWakeLock = null;

    private TextView mTimerTxt;
    /**
     * When true, onDestroy ends the SIP session through terminateSipSession; when false it opens
     * the floating call window instead. Set by hungupCall and by the invite timeout, cleared by
     * colapsoClick.
     */
    private boolean isTerminateCall = false;
    /**
     * Forwarded as an argument to the VoIpManager hang-up calls in forceStopSipSession; hungupCall
     * and the invite timeout both set it to true before stopping.
     */
    private boolean isInviteTimeout = false;
    /**
     * Observer of the pending invite timer, non-null only while a timeout is armed.
     * cancelInviteTimeoutTask disposes it and clears the field, and startInviteTimeout relies on
     * that to keep at most one timer.
     */
    private RxObserver mConferenceInviteTimeOutSub;
    /**
     * Returned by shouldActivateProximity to the proximity manager; true from onStart until
     * onStop.
     */
    private boolean isNeedDetectSensor = false;
    private RippleBackgroundView mRippleView;
    private TextView mNicknameTxt;
    private TextureView mRemoteSurface;
    private TextureView mPreviewSurface;
    /**
     * Child position in mRootView at which the shrunk surface is re-added after a window swap,
     * which sets its drawing order among the root's children.
     */
    private int mSmallWindowViewIndex = 1;

    /**
     * Drives the local camera preview into mPreviewSurface. It is created lazily in
     * refreshPreviewVideo for one-to-one video, and dropped after setting videoPreviewActive to
     * false when video output stops.
     */
    private VideoPreviewHandler previewHandler;
    private TextView mVideoCallees;
    private ImageView mVideoManageBtn;
    TextView mStateTextView;
    private String mPurpose;
    private CallSensorManager proximityManager;
    /**
     * Set at the end of the first refreshViewAfterAccept, so the timer view is switched on and
     * registered only once, however many connect-type state updates arrive.
     */
    private boolean isConfirmed = false;
    /**
     * Raised by finish() and reset in onCreate. refreshUI checks it first, so refreshes triggered
     * by late events after finish() are skipped.
     */
    private boolean inFinishing = false;
    /**
     * Home 键广播
     */
    private BroadcastReceiver mHomeClick = new BroadcastReceiver() {

        // The reason extra separates a home press from other system-dialog closes. On home, the
        // call carries on in the floating window when the overlay permission is granted. Otherwise
        // a snack bar links to the overlay settings page and nothing else happens.
        @Override
        public void onReceive(Context context, Intent intent) {
            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
            Log.w(TAG, "home clicked, reason: " + reason);
            if (TextUtils.isEmpty(reason)) {
                return;
            }
            if (SYSTEM_DIALOG_REASON_HOME_KEY.equals(reason)) {
                if (!getIBaseActivity().ownFloatWindowPermission()) {
                    getIBaseActivity().showSnackBar(ResourceUtils.getString(context, R.string.permission_deny_float_window),
                            ResourceUtils.getString(context, R.string.go_setting), (v) -> {
                                getIBaseActivity().gotoFloatingWindowSettings();
                            });
                } else {
                    VoIpManager.getInstance().displayCallFloatWindow();
                }
            }
        }
    };

    /**
     * Read from the showFloat extra in onCreate, default true. When false, the collapse button is
     * hidden and onKeyDown swallows the back key, so neither the button nor back collapses the
     * screen.
     */
    private boolean showFloatButton = true;

    private View floatButton;

    /**
     * Last display rotation applied to the camera. -1 matches none of the Surface.ROTATION_*
     * values (0 to 3), so the first orientation check always goes through.
     */
    private int lastRotation = -1;

    /**
     * Shown when the conference owner hangs up or gets a kick-owner event. The dialog and its
     * listeners are inflated only on the first call and reused after that. The first button leaves
     * alone, posting a Leave update to the conference list. The second kicks every other member
     * and then hangs up. The third just closes the dialog.
     */
    private void confCallerQuitSelection(SipCall call) {
        if (dialog == null) {
            View layout = LayoutInflater.from(context).inflate(R.layout.dialog_for_audio_conf, null);
            dialog =  new AKeyDialog(this);
            dialog.setView(layout).setViewWidth(236).setCanceledOnTouchOutside(true); dialog.show();
            layout.findViewById(R.id.btn_1).setOnClickListener(view -> {
                Log.w(TAG , "normal quit the conference.");
                VoIpManager.getInstance().updateConferenceList(call.akeyCallId,  AppConfigManager.getInstance().getUsername(), Garderex.McuActionType.Leave);
                normalHangupCall(call);
                getIBaseActivity().dismissAlertDialog();
            });
            layout.findViewById(R.id.btn_2).setOnClickListener(view -> {
                Log.w(TAG , "stop the entire conference");
                stopConference();
                normalHangupCall(call);
                getIBaseActivity().dismissAlertDialog();
            });
            layout.findViewById(R.id.btn_3).setOnClickListener(view -> {
                dialog.dismiss();
            });
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog.show();
            }
        });
    }

    /**
     * Debounce shared by the mute, handsfree, camera, accept, collapse and window-swap taps. Only
     * accepted taps update mClickTime, so the window is measured from the last accepted tap. Taps
     * at 5000, 5600 and 6100 ms give true, false, true: the gap of 600 ms is under 1000, but the
     * gap of 1100 ms is not.
     */
    private boolean checkClick() {
        long currentTimeMillis = System.currentTimeMillis();
        if (currentTimeMillis - mClickTime < 1000l) {
            return false;
        }
        mClickTime = currentTimeMillis;
        return true;
    }

    private long mClickTime = 0l;
    /**
     * Set when FinishConferenceEvent ends an unanswered conference. updateCallState then skips its
     * own finish on disconnect, so the no-answer dialog stays up until the user closes it.
     */
    private boolean stopFinish = false;

    /**
     * Kicks every party of the current call except the caller, one request per member name. It
     * dereferences the current call directly, so it must only run while a call exists.
     */
    private void stopConference() {
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        List<CallParty> mCallPartyList = currentCall.callees;
        for (CallParty individual : mCallPartyList) {
            if (individual.isCaller()) {
                continue;
            }
            VoIpManager.getInstance().kickMemberOnSipConferenceStop(individual.name);
        }
    }

    /**
     * Runs once, one second later on an IO thread, and sends a ClearMsgStanza over the XMPP
     * connection. It gives up quietly if the screen is already finishing or there is no
     * connection; any exception is only printed.
     */
    private void clearConferenceRecord() {
        Observable.timer(1, TimeUnit.SECONDS).subscribeOn(Schedulers.io()).subscribe(new RxObserver<Long>() {
            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
            }

            @Override
            public void onNext(Long aLong) {
                try {
                    Log.i(TAG, "do clearConferenceRecord " + isFinishing());
                    if (isFinishing()) {
                        return;
                    }
                    ClearMsgStanza clearStanza = new ClearMsgStanza();
                    XMPPConnection connection = XMPPConnectionManager.ConnectionHolder.getInstance().getConnection();
                    if (connection == null) {
                        Log.w(TAG, "lwxcall not connect to server in clear all msg");
                        return;
                    }
                    connection.sendStanza(clearStanza);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Used by onDestroy when the call was hung up or timed out. The force stop runs only when
     * VoIpManager has no current call, so an invite that never produced a call object is still
     * cancelled. The invite timer is cancelled in every case.
     */
    private void terminateSipSession() {
        if (VoIpManager.getInstance().getmCurrentCall() == null) {
            forceStopSipSession(mCalleeUsername, false);
        }
        cancelInviteTimeoutTask();

    }

    /**
     * Set by AKSipCallEvent type 8. While it is false, FinishConferenceEvent treats the conference
     * as unanswered and stops it.
     */
    boolean hadOneJoined = false;
    private AKeyDialog dialog;
    /**
     * Marks an intentional end. onDestroy opens the floating window for a call with no SipCall
     * only when this is false, that is, when the screen closed for some other reason.
     */
    private boolean normalFinish = false;
    private String mCallerUsername;
    private String mCalleeUsername;

    /**
     * One-to-one calls go through hungUpNewSipCall and conferences through hungUpSipCall, both
     * passing the timeout flag and whether the incoming invite needs no reply. Setting
     * normalFinish before finish() keeps onDestroy from reopening the call as a floating window.
     */
    private void forceStopSipSession(String calleeUsername, boolean needNotResponseIncomingIQ) {
        if (isP2PCall) {
            VoIpManager.getInstance().hungUpNewSipCall(calleeUsername, isInviteTimeout, needNotResponseIncomingIQ);
        } else {
            VoIpManager.getInstance().hungUpSipCall(calleeUsername, isInviteTimeout, needNotResponseIncomingIQ);
        }
        normalFinish = true;
        finish();
    }

    /**
     * Disposes the invite timer if it is still live and always nulls the field, so a later
     * startInviteTimeout sees no timer armed.
     */
    private void cancelInviteTimeoutTask() {
        if (mConferenceInviteTimeOutSub != null && !mConferenceInviteTimeOutSub.isDisposed()) {
            mConferenceInviteTimeOutSub.dispose();
        }
        mConferenceInviteTimeOutSub = null;
    }


    /**
     * inFinishing is set before super.finish(), so any refresh queued during teardown bails out.
     * Passing 0,0 to overridePendingTransition removes the exit animation.
     */
    @Override
    public void finish() {
        Log.w(TAG, "will be finished.");
        inFinishing = true;
        super.finish();
        overridePendingTransition(0, 0);
    }

    /**
     * Order matters here. The title feature must be requested before any content is set. EventBus
     * registration comes before the UI refresh. initView, initVariables and refreshUI must run in
     * that order, because refreshUI needs the usernames and views the first two prepare.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        BinaryUtils.maybeStopOtherMusic(this);

        Log.i(TAG, "check ak-call " + hashCode());
        AKApplication.closeCallActivity();

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        doNotRefreshTitle = true;
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        EventBus.getDefault().register(this);
        super.onCreate(savedInstanceState);

        // From Android 12 (API S), BLUETOOTH_CONNECT is a runtime permission. Bluetooth is
        // initialised right away when the permission is held, after the request when the user
        // grants it, and also when the request errors out, but not when the user refuses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            int bluetoothConnect = checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
            if (bluetoothConnect != PackageManager.PERMISSION_GRANTED) {
                getIBaseActivity().getRxPermissions().request(Manifest.permission.BLUETOOTH_CONNECT).subscribe(new RxObserver<Boolean>() {
                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        getIBaseActivity().initBluetooth();
                        Log.i(TAG, "Bluetooth failed " + e.getMessage());
                    }

                    @Override
                    public void onNext(Boolean aBoolean) {
                        Log.i(TAG, "Bluetooth permission is $it");
                        if (aBoolean) {
                            getIBaseActivity().initBluetooth();
                        }
                    }
                });
            } else {
                getIBaseActivity().initBluetooth();
            }
        } else {
            getIBaseActivity().initBluetooth();
        }

        Log.i(TAG, "check ak-call2");
        // 注册home键广播
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		// The home-key receiver is registered here and unregistered first thing in onDestroy.
		GardeRexUtils.registerNewReceiver(this, mHomeClick, intentFilter);
        Window window = getWindow();
        // Lets the call screen appear over the lock screen, wake the display and keep it on, with
        // a translucent status bar.
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);

        setContentView(R.layout.activity_call);

        // Purposes handled below: three one-to-one purposes (call, incoming, push incoming) and
        // voip_restore_call_ui. The restore purpose reopens an existing call and finishes at once
        // if that call is missing or no longer valid.
        mPurpose = getIntent().getStringExtra("start_purpose");
        Log.i(TAG, "call purpose " + mPurpose);
        inFinishing = false;
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        boolean onlyCareForTurn = false;
        if ("voip_p2p_call".equals(mPurpose) || "voip_p2p_incoming".equals(mPurpose) || "voip_p2p_push_incoming".equals(mPurpose)) {
            isP2PCall = true;
        } else if ("voip_restore_call_ui".equals(mPurpose)) {
            onlyCareForTurn = true;
            if (currentCall == null || !currentCall.isCallValid()) {
                Log.w(TAG, "call is null restore your sister");
                normalFinish = true;
                finish();
                return;
            }
            isP2PCall = !currentCall.isConference;
        }

        // Any existing non-conference call forces one-to-one mode, overriding whatever the purpose
        // implied.
        if (currentCall != null && !currentCall.isConference) {
            isP2PCall = true;
        }

        showFloatButton = getIntent().getBooleanExtra(showFloat, true);
        int callType = getIntent().getIntExtra("call_type_key", -1);

        // call_type_key 1 or a missing extra (-1) means audio, and any other value means video;
        // for example, 2 gives isVideo true.
        isVideo = (callType == 1 || callType == -1) ? false : true;
        initView();
        initVariables();
        Log.i(TAG, "will refresh ui in oncreate " + mCalleeUsername + "," + isP2PCall + ",purpose is " + mPurpose);
        // refreshUI returns true when it has finished the screen, so the rest of setup must not
        // run. That happens when the screen is already finishing, or for an incoming one-to-one
        // call whose caller profile is unknown.
        boolean reFinish = refreshUI();
        if (reFinish) {
            return;
         }

        // With no call object yet, a push-incoming screen or one restored from a null call just
        // waits for the call to arrive. Any other one-to-one launch is an outgoing call and sends
        // the invite here. An existing call shows the float-invite text instead.
        if (isP2PCall) {
            if (currentCall == null) {
                if ("voip_p2p_push_incoming".equals(mPurpose) || getIntent().getBooleanExtra("restore_from_null_call", false)) {
                    updateStateText(ResourceUtils.getString(context, R.string.waiting_answer) + "...");
                } else {
                    sendVoIPInvite(isVideo, mCalleeUsername);
                }
            } else {
                updateStateText(ResourceUtils.getString(context, R.string.invite_voip_float));
            }
        } else {
            mStateTextView.setVisibility(View.GONE);
        }

        // Restoring an existing call skips the invite timeout, since the restore purpose only
        // reopens the UI.
        if (!onlyCareForTurn) {
            startInviteTimeout();
        }

        // A conference call schedules clearConferenceRecord once per screen creation.
        if (currentCall != null && currentCall.isConference) {
            clearConferenceRecord();
        }

        // need_auto_accept answers straight away. acceptCall ignores its view argument, so null is
        // allowed, though the answer still goes through the click debounce and the audio
        // permission check.
        boolean autoAccept = getIntent().getBooleanExtra("need_auto_accept", false);
        if (autoAccept) {
            acceptCall(null);
        }
        AKApplication.clearAllNotices();
    }

    /**
     * Usernames come from the live call when there is one, otherwise from the call_er_key and
     * call_ee_key extras. refreshUI and the hang-up paths rely on them being set by this method.
     */
    private void initVariables() {
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        if (currentCall == null) {
            mCallerUsername = getIntent().getStringExtra("call_er_key");
            mCalleeUsername = getIntent().getStringExtra("call_ee_key");
        } else {
            mCallerUsername = currentCall.getCallUsername();
            mCalleeUsername = currentCall.getCalleeUsername();
        }
        proximityManager = new CallSensorManager(this, this);
        // 使用 PowerManager 管理屏幕亮灭
        localPowerManager = (PowerManager) getSystemService(POWER_SERVICE);
        // PROXIMITY_SCREEN_OFF_WAKE_LOCK turns the screen off while held and the proximity sensor
        // reports something near.
        localWakeLock = this.localPowerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, AKApplication.getAsimPackageName());
    }

    private ImageView handsfreeBtn;
    private TextView handsfressTxt;
    private View hangupView;
    private View loudspeakerView;
    private View mAccept;
    private View mInviteMemberView;
    private View conferenceLayout;
    private View conferenceHangupView;
    private View mHandsfreeView;
    private View mMuteView;
    private View conferenceBarLayout;
    private RecyclerView mRecyclerAudioMember;
    private RecyclerAdapter mAudioMemberAdapter;
    private View buttonMute;
    private View logoView;
    /**
     * Binds views and picks between two layout variants. The top timer is used only for one-to-one
     * audio and the bottom one otherwise; one-to-one calls and conferences also have separate
     * handsfree controls. Must run after isP2PCall and isVideo are set in onCreate. Both handsfree
     * views start selected.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        mRootView = (RelativeLayout) findViewById(R.id.root_view);
        conferenceHangupView = findViewById(R.id.conference_hangup);
        mRecyclerAudioMember = findViewById(R.id.rv_audio_member);

        mTitleTxt = (TextView) findViewById(R.id.voip_title_txt);
        mStateTextView = (TextView) findViewById(R.id.tv_voip_state);


        mRemoteSurface = (TextureView) findViewById(R.id.surfaceIncomingVideo);
        mPreviewSurface = (TextureView) findViewById(R.id.surfacePreviewCapture);
        mRemoteSurface.setSurfaceTextureListener(this);

        // Each surface gets its own MoveTouchListener. The listener consumes the release after a
        // drag, so the click listener below fires only for taps.
        mPreviewSurface.setOnTouchListener(new MoveTouchListener());
        mRemoteSurface.setOnTouchListener(new MoveTouchListener());

        // Both surfaces share videoViewClick, which tells the full-screen surface from the small
        // one by its width.
        mPreviewSurface.setOnClickListener(this::videoViewClick);
        mRemoteSurface.setOnClickListener(this::videoViewClick);

        mVideoManageBtn = (ImageView) findViewById(R.id.video_conf_mg_img_btn);
        mVideoManageBtn.setOnClickListener((v) -> {
            startActivity(new Intent(CallActivity.this, SipConferenceManageActivity.class));
        });

        mNicknameTxt = (TextView) findViewById(R.id.nickname_txt);
        mVideoCallees = (TextView) findViewById(R.id.video_callees_txt);
        mAvatar = (CircleImageView) findViewById(R.id.caller_avatar);
        mRippleView = (RippleBackgroundView) findViewById(R.id.ripple_view);
        mRippleView.startRippleAnimation();
        mInviteMemberView = findViewById(R.id.voip_invite_view);
        mHandsfreeView = findViewById(R.id.voip_handsfree_view);
        mMuteView = findViewById(R.id.btn_mute);

        if (isP2PCall && !isVideo) {
            mTimerTxt = (TextView) findViewById(R.id.timer_txt);
        } else {
            mTimerTxt = (TextView) findViewById(R.id.bottom_timer_txt);
        }
        if (isP2PCall) {
            handsfressTxt = (TextView) findViewById(R.id.button_loudspeaker_txt);
            handsfreeBtn = (ImageView) findViewById(R.id.button_loudspeaker_img);
        } else {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }

        handsfreeBtn.setSelected(true);

        handsfressTxt.setSelected(true);

        conferenceLayout = findViewById(R.id.invite_layout);

        floatButton = findViewById(R.id.show_float);
        floatButton.setOnClickListener((v) -> {
            colapsoClick(v);
        });

        buttonMute = findViewById(R.id.button_mute);
        loudspeakerView = findViewById(R.id.button_loudspeaker);
        hangupView = findViewById(R.id.buttonHangup);
        mAccept = findViewById(R.id.buttonAccept);
        conferenceBarLayout = findViewById(R.id.conference_bar_layout);

        if (!showFloatButton) {
            floatButton.setVisibility(View.GONE);
        }
        logoView = findViewById(R.id.logo_view);
    }

    /**
     * Refreshes names, avatars, title and control bar for the current call. It returns true only
     * when the screen has finished or is finishing, so callers stop. The conference branch needs
     * isP2PCall false and a conference call; everything else goes through the one-to-one branch,
     * including a missing call.
     */
    private boolean refreshUI() {
        if (inFinishing) {
            Log.w(TAG, "will finish soon, do not need to refresh UI.");
            return true;
        }
        // pjsip only accepts calls from threads registered with its library, so this runs before
        // the CallInfo and video window access further down.
        VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        // Stays true only for a push-incoming screen with no call yet; refreshControlBar(true)
        // then also hides hang-up and mute.
        boolean needCloseSelf = true;
        if (!isP2PCall && currentCall != null && currentCall.isConference) {
            conferenceLayout.setVisibility(View.VISIBLE);
            String groupSimpleName = currentCall.simpleGroupName;
            Group groupBySimpleName = null;
            // Avatar and name are chosen in this order: the call's group if it resolves, else the
            // caller's profile when someone else started the conference, else the user's own
            // profile.
            if (!TextUtils.isEmpty(groupSimpleName)) {
                groupBySimpleName = GroupManager.getInstance().getGroupBySimpleName(groupSimpleName);
            }
            if (groupBySimpleName != null) {
                GlideImageManager.getInstance().displayGroupAvatar(groupBySimpleName, mAvatar);
                mNicknameTxt.setText(groupBySimpleName.getNickName());
            } else if (!AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
                User userInfoByName = UserManager.getInstance().getUserInfoByName(mCallerUsername);
                if (userInfoByName != null) {
                    mNicknameTxt.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userInfoByName));
                } else {
                    mNicknameTxt.setText("");
                }
                GlideImageManager.getInstance().displayUserAvatar(mCallerUsername, mAvatar);
            } else {
                User userMe = UserManager.getInstance().getUserMe();
                GlideImageManager.getInstance().displayUserAvatar(userMe, mAvatar);
                mNicknameTxt.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userMe));
            }

            Log.i(TAG, "is not p2p sip call");
            String myCallerUsername = currentCall.getCallUsername();
            // Members who did not start the conference see the subject and the callee list, and
            // keep an invite timeout. The starter instead gets the list and the hint hidden.
            if (!AppConfigManager.getInstance().getUsername().equals(myCallerUsername)) {


                mTitleTxt.setText(ResourceUtils.getString(context, R.string.conf_sub_xx, currentCall.subject));
                StringBuilder builder = new StringBuilder();
                ArrayList<CallParty> calleeList = currentCall.callees;
                // The header line is added only when the list is non-empty.
                if (calleeList.size() > 0) {
                    builder.append(ResourceUtils.getString(context, R.string.callees_x));
                    builder.append("\n");
                }
                // 主叫方排在最前
                for (CallParty individual : calleeList) {
                    // The first pass writes the caller with the x_caller format, and the second
                    // pass appends every other member on its own line. For callees A (caller), B
                    // and C, the text is the header, then A formatted as caller, then B and C.
                    if (myCallerUsername.equals(individual.name) ) {
                        builder.append(String.format(ResourceUtils.getString(context, R.string.x_caller), individual.nick));
                    }
                }
                for (CallParty individual : calleeList) {
                    Log.i(TAG, "we get video conf member nick" + individual.nick);
                    if (!myCallerUsername.equals(individual.name)) {
                        builder.append("\n");
                        builder.append(individual.nick);
                    }
                }

                SpannableString spannableStr = new SpannableString(builder.toString());
                // Only the header characters get the #ccffffff tint, which is white with an alpha
                // of 0xcc. Member lines keep the view's own colour.
                spannableStr.setSpan(new ForegroundColorSpan(Color.parseColor("#ccffffff")), 0, ResourceUtils.getString(context, R.string.callees_x).length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
                mVideoCallees.setText(spannableStr);
                // startInviteTimeout cancels any earlier timer first, so calling it again here
                // does not arm two.
                startInviteTimeout();

                mVideoManageBtn.setVisibility(View.GONE);

            } else {
                mVideoCallees.setVisibility(View.GONE);
                findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
                VoIpManager.getInstance().isSupportVideoMcu();
            }
            needCloseSelf = false;
        } else {
            conferenceLayout.setVisibility(View.GONE);
            Log.i(TAG, "is p2p sip call");
            // As caller, a missing callee name is taken from the call; otherwise the call's caller
            // name is overwritten with mCallerUsername. correctCalledName then normalises the
            // callee name before the profile lookup.
            if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
                if (mCalleeUsername == null) {
                    if (currentCall != null) mCalleeUsername = currentCall.getCalleeUsername();
                } else {
                    if (currentCall != null) currentCall.setCallUsername(mCallerUsername);
                }
                correctCalledName();
                User userInfoByName = UserManager.getInstance().getUserInfoByName(mCalleeUsername);
                GlideImageManager.getInstance().displayUserAvatar(userInfoByName, mAvatar);
                mNicknameTxt.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userInfoByName));
            } else {

                correctCalledName();
                User userInfoByName = UserManager.getInstance().getUserInfoByName(mCallerUsername);
                // An incoming one-to-one call whose caller has no local profile is dropped: the
                // screen finishes, and true tells onCreate to stop.
                if (userInfoByName == null) {
                    mNicknameTxt.setText("");
                    normalFinish = true;
                    finish();
                    Log.w(TAG, "illegal caller info stop ui");
                    return true;
                } else {
                    mNicknameTxt.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userInfoByName));
                }
                GlideImageManager.getInstance().displayUserAvatar(mCallerUsername, mAvatar);
            }
            mVideoManageBtn.setVisibility(View.GONE);
            mVideoCallees.setVisibility(View.GONE);
            findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
            // The caller never sees the accept button.
            if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
                handleAcceptBtnInvisible();
            }
            // A push incoming with no call yet shows neither hang-up nor accept until the call
            // object exists. Because of the && order, hasMedia is queried only for a push purpose
            // with a non-null call.
            if ("voip_p2p_push_incoming".equals(mPurpose) && currentCall == null) {
                hangupView.setVisibility(View.GONE);
                mAccept.setVisibility(View.GONE);
            } else {
                if ("voip_p2p_push_incoming".equals(mPurpose) && currentCall.hasMedia()) {
                    hangupView.setVisibility(View.VISIBLE);
                    mAccept.setVisibility(View.VISIBLE);
                }
                // Every case except push-without-call keeps the full control bar.
                needCloseSelf = false;
            }

        }



        refreshControlBar(needCloseSelf);

        // Only a valid call with media gets its state replayed. If a video window is registered,
        // the camera orientation is also re-applied through onConfigurationChanged. Without media,
        // the timer stays hidden until refreshViewAfterAccept shows it.
        if (currentCall != null && currentCall.isCallValid() && currentCall.hasMedia()) {
            Log.i(TAG, "call is not null and has media");
            if (currentCall.vidWin != null) {
                onConfigurationChanged(getResources().getConfiguration());
            }
            try {
                // getInfo can throw from the native layer, so the state replay is wrapped and
                // failures are only printed.
                CallInfo callInfo = currentCall.getInfo();
                if (callInfo != null) {
                    updateCallState(callInfo);
                } else {
                    Log.w(TAG, "call info is null");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mTimerTxt.setVisibility(View.GONE);
            Log.i(TAG, "call is null or has not media:" + currentCall);
        }


        findViewById(R.id.ll_ep_call).setVisibility(View.GONE);

        AKeyManager.isSecurity();
        mRootView.setBackgroundResource(R.drawable.bg_call);
        return false;
    }

    /**
     * Opens the user picker in voip_invite mode, limited to the call's group when it has one.
     * Without a current call, nothing opens.
     */
    public void inviteClick(View view) {
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        if (currentCall != null) {
            Intent intent = new Intent(CallActivity.this, UserListActivity.class);
            intent.putExtra("purpose", "voip_invite");
            String simpleGroupName = currentCall.simpleGroupName;
            if (!TextUtils.isEmpty(simpleGroupName)) {
                intent.putExtra("aim_group", simpleGroupName);
            }
            startActivity(intent);
        } else {
            Log.w(TAG , "current call is null");
        }
    }

    private void handleAcceptBtnInvisible() {
        mAccept.setVisibility(View.GONE);
    }

    /**
     * Maps the display rotation to the capture orientation value passed to pjsip: 0° to 4, 90° to
     * 1, 180° to 2, 270° to 3, and an unknown value leaves 0. It sets this on the default capture
     * device of the one-to-one account, or of the MCU account for conferences. Nothing happens
     * while VoIpManager.ep is null or the matching account is missing.
     */
    private void handleOrientationChanged(int rotation) {

        // Repeated configuration callbacks with an unchanged rotation return here, so the native
        // call runs only on a real change.
        if (lastRotation == rotation) {
            return;
        }
        lastRotation = rotation;


        int deviceRotation = 0;
        Log.i(TAG, "Device orientation changed: " + rotation);
        // 屏幕旋转方向转换为采集方向
        switch (rotation) {
            case Surface.ROTATION_0:
                deviceRotation = 4;
                break;
            case Surface.ROTATION_90:
                deviceRotation = 1;
                break;
            case Surface.ROTATION_180:
                deviceRotation = 2;
                break;
            case Surface.ROTATION_270:
                deviceRotation = 3;
                break;
            default:
                break;
        }

        if (VoIpManager.ep != null && VoIpManager.getInstance().getmAccount() != null && isP2PCall) {
            try {
                int pjsipCaptureDevId = VoIpManager.getInstance().getmAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
                VoIpManager.ep.vidDevManager().setCaptureOrient(pjsipCaptureDevId, deviceRotation, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (VoIpManager.ep != null && VoIpManager.getInstance().getmMcuAccount() != null && !isP2PCall) {
            try {
                int pjsipCaptureDevId = VoIpManager.getInstance().getmMcuAccount().cfg.getVideoConfig().getDefaultCaptureDevice();
                VoIpManager.ep.vidDevManager().setCaptureOrient(pjsipCaptureDevId, deviceRotation, true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Proximity tracking runs only while the screen is visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        isNeedDetectSensor = true;
        proximityManager.startTracking();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Both surfaces are hidden when the screen stops, and the proximity manager is released.
        // The wake lock is switched to non-reference-counted before release, so a single release
        // frees it however many times it was acquired.
        isNeedDetectSensor = false;
        mPreviewSurface.setVisibility(View.GONE);
        mRemoteSurface.setVisibility(View.GONE);
        proximityManager.stopTracking();

        // 释放资源
        proximityManager.release(0);
        localWakeLock.setReferenceCounted(false);
        localWakeLock.release();
    }

    /**
     * The receiver and the bus are dropped before the call is handled. A hang-up or timeout ends
     * the session. Otherwise a still-valid call continues in the floating window. A screen closed
     * with no call and without normalFinish, such as one with an invite still waiting, reopens as
     * a floating window built from the saved usernames and purpose. Both window paths need the
     * overlay permission.
     */
    @Override
    protected void onDestroy() {
        unregisterReceiver(mHomeClick);

        EventBus.getDefault().unregister(this);
        super.onDestroy();
        Log.w(TAG, "destroy and terminate call: " + isTerminateCall + "," + mPurpose);

        if (isTerminateCall) {
            terminateSipSession();
        } else {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null && call.isCallValid()) {
                boolean hasPermission = getIBaseActivity().ownFloatWindowPermission();
                if (hasPermission) {
                    VoIpManager.getInstance().displayCallFloatWindow();
                } else {
                    Log.w(TAG, "permission denied for float window");
                }
            }
            if (call == null && !normalFinish) {
                boolean hasPermission = getIBaseActivity().ownFloatWindowPermission();
                if (hasPermission) {
                    VoIpManager.getInstance().displayCallFloatWindow(mCallerUsername, mCalleeUsername, mPurpose);
                } else {
                    Log.w(TAG, "permission denied for float window");
                }
            }
        }
        getIBaseActivity().destroyBlue();

    }

    /**
     * Mute click.
     *
     * @param view the view
     */
    public void muteClick(View view) {
        // Flips the current local mute state through VoIpManager, then redraws both mute controls
        // from the call's new state.
        if (checkClick()) {
            SipCall sipCal1 = VoIpManager.getInstance().getmCurrentCall();
            if (sipCal1 == null) {
                Log.w(TAG, "empty call");
                return;
            }
            boolean isMute = sipCal1.isLocalMute();
            VoIpManager.getInstance().setVoIPIsMute(!isMute);
            refreshMuteView();
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Leaves the call running and closes the screen. Setting isTerminateCall to false makes
     * onDestroy open the floating window instead of hanging up. Without the overlay permission,
     * only a hint is shown and the screen stays.
     */
    public void colapsoClick(View v) {
        Log.w(TAG, "collapse clicked.");
        boolean ownFloatWindowPermission = getIBaseActivity().ownFloatWindowPermission();
        if (!ownFloatWindowPermission) {
            getIBaseActivity().showFloatWindowLimitHint();
            return;
        }
        boolean checkClick = checkClick();
        if (checkClick) {
            Log.w(TAG, "collapse to finish.");
            isTerminateCall = false;
            finish();
        }
    }


    /**
     * Hungup call.
     *
     * @param view the view
     */
    public void hungupCall(View view) {
        // voiceCallId is filled from VoIpManager's waiting call only when there is no current
        // call, so the second event log below is sent only in that case.
        String voiceCallId = "";
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        Log.i(TAG, "hung up manually ， call is " + (sipCall == null));


        try {
            // A call without media is logged with e=2, with t marking conference or not. A
            // conference also fires a member query whose result is not awaited.
            if (sipCall != null && !sipCall.hasMedia()) {
                boolean isConference = sipCall.isConference;
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("t", isConference ? "1" : "0");
                        put("e", "2");
                        put("username", sipCall.getCallUsername());
                        put("id", sipCall.akeyCallId);
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());
                if (isConference) {
                    VoIpManager.getInstance().queryMcuMember(sipCall.akeyCallId, false).subscribeOn(Schedulers.io()).subscribe();
                }
            } else {
                // e defaults to 7 and becomes 8 when someone else started the call.
                String eventDes = "7";
                String usernameAlk = "";
                boolean isConferenceAlk = false;
                if (sipCall != null) {
                    isConferenceAlk = sipCall.isConference;
                    usernameAlk = sipCall.getCallUsername();
                    if (!AppConfigManager.getInstance().getUsername().equals(usernameAlk)) {
                        eventDes = "8";
                    }
                } else {
                    usernameAlk = AppConfigManager.getInstance().getUsername();
                    VoIpManager.WaitingCallerPartInfo waitingCallerPartInfo = VoIpManager.getInstance().getmWaitingCall();

                    if (waitingCallerPartInfo != null) {
                        voiceCallId = waitingCallerPartInfo.id;
                    }
                }

                if (!TextUtils.isEmpty(voiceCallId)) {
                    boolean isConference = isConferenceAlk;
                    String e = eventDes;
                    String username = usernameAlk;
                    String id = voiceCallId;

                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("t", isConference ? "1" : "0");
                            put("e", e);
                            put("username", username);
                            put("id", id);
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }



        // Both flags are set before any hang-up path, so onDestroy terminates the session. The
        // conference starter gets the quit-or-stop dialog. Everyone else posts a Leave entry when
        // a call exists and hangs up directly.
        isTerminateCall = true;
        isInviteTimeout = true;
        if (sipCall != null && sipCall.isConference && AppConfigManager.getInstance().getUsername().equals(sipCall.getCaller())) {
            Log.i(TAG, "I am the conference caller.");
            confCallerQuitSelection(sipCall);
        } else {
            if (sipCall != null) {
                VoIpManager.getInstance().updateConferenceList(sipCall.akeyCallId, AppConfigManager.getInstance().getUsername(), Garderex.McuActionType.Leave);
            }
            normalHangupCall(sipCall);
        }
    }

    /**
     * needNotResponseIncomingIQ is true only for the callee side when isStartTimer and isAcked are
     * both false. The flag goes through forceStopSipSession to the VoIpManager hang-up call,
     * always with mCalleeUsername as the target.
     */
    private void normalHangupCall(SipCall sipCall) {
        boolean needNotResponseIncomingIQ = false;
        if (sipCall != null) {
            Log.w(TAG, "normal hang up call: " + sipCall.getId() + ", callee " + sipCall.isCallee() + ", acked " + sipCall.isAcked() + ", started " + sipCall.isStartTimer());
            if (!sipCall.isStartTimer() && sipCall.isCallee() && !sipCall.isAcked()) {
                needNotResponseIncomingIQ = true;
            }
        }
        normalFinish = true;
        forceStopSipSession(mCalleeUsername, needNotResponseIncomingIQ);
    }

    /**
     * Handsfree view click.
     *
     * @param view the view
     */
    public void handsfreeViewClick(View view) {
        // A true audio mode from the base activity blocks the toggle entirely.
        boolean currentAudioMode = getIBaseActivity().getCurrentAudioMode();
        Log.d(TAG, "current mode is:" + currentAudioMode);
        if (currentAudioMode) {
            Log.d(TAG, "current mode is forbidden");
            return;
        }
        boolean checkClick = checkClick();
        if (checkClick) {
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            // With no call, the button state is toggled locally and passed to VoIpManager.test.
            // With a call, loudspeaker mode switches only once the call's state text equals
            // STATE_CONFIRMED, and any exception from getInfo is swallowed.
            if (currentCall == null) {
                boolean selected = handsfreeBtn.isSelected();
                handsfreeBtn.setSelected(!selected);
                handsfressTxt.setSelected(!selected);
                VoIpManager.getInstance().test(!selected);
                Log.w(TAG, "nothing call");
                return;
            }
            try {
                CallInfo callInfo = currentCall.getInfo();
                // 只有通话已确认时才切换免提
                if (VoIpManager.STATE_CONFIRMED.equals(callInfo.getStateText())) {
                    currentCall.setLoudspeakerMode(!currentCall.isLoudspeaker());
                    refreshHandsfreeView();
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Duration in milliseconds of the window-swap animation.
     */
    private int videoWindowAnimTime = 1000;

    /**
     * A tap on the full-screen surface (wider than half the screen) toggles the control bar, and a
     * tap on the small one swaps the two. On a 1080 px screen the threshold is 540 px, so a 1080
     * px view toggles the bar and a 120 dp thumbnail swaps.
     */
    public void videoViewClick(View view) {
        // 点击全屏视图时切换控制条，不切换窗口大小
        if (view.getWidth() > (mScreenWidth >> 1)) {
            if (isControlBarVisible) {
                hideControlBar(false);
            } else {
                displayControlBar();
            }
            return;
        }

        // Only the swap is debounced; control-bar toggles are not.
        if (!checkClick()) {
            return;
        }

        Log.i(TAG, "do video click window");

        int previewWidth = mPreviewSurface.getWidth();
        int remoteWidth = mRemoteSurface.getWidth();
        int[] formatArray;

        // The wider surface is currently full screen, so the other, smaller one is grown. Here the
        // preview grows; the else branch mirrors this with the remote surface.
        if (remoteWidth > previewWidth) {
            // 预览窗口放大为全屏，远端窗口缩小

            RelativeLayout.LayoutParams layoutParamsPre = (RelativeLayout.LayoutParams) mPreviewSurface.getLayoutParams();
            Log.i(TAG, "1-l:" + layoutParamsPre.width + ",h:" + layoutParamsPre.height + ",left:" + mPreviewSurface.getLeft() + ",top:" + mPreviewSurface.getTop() + ",right:" + mPreviewSurface.getRight() + ",bottom:" + mPreviewSurface.getBottom() + "，v-w:" + mPreviewSurface.getWidth() + ",v-h:" + mPreviewSurface.getHeight());
            // ObjectAnimator drives ViewAnimationTarget through setters named after the property
            // strings below. It animates width and height up to the screen size minus the status
            // bar, the bottom margin down to 0, and X and Y to the top-left corner.
            final ViewAnimationTarget bsb = new ViewAnimationTarget(mPreviewSurface);
            final int xParamsPre = mPreviewSurface.getWidth();
            final int xParamsLarge = mScreenWidth;
            final int yParamsPre = mPreviewSurface.getHeight();
            final int yParamsLarge = getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight();
            PropertyValuesHolder pwh = PropertyValuesHolder.ofInt("width", xParamsPre, xParamsLarge);
            PropertyValuesHolder phh = PropertyValuesHolder.ofInt("height", yParamsPre, yParamsLarge);
            formatArray = new int[]{layoutParamsPre.bottomMargin, 0};
            PropertyValuesHolder pmb = PropertyValuesHolder.ofInt("marginBottom", formatArray);
            PropertyValuesHolder pmr = PropertyValuesHolder.ofFloat("XMustBePositive", mPreviewSurface.getX(), 0);
            PropertyValuesHolder pxY = PropertyValuesHolder.ofFloat("YMustBePositive", mPreviewSurface.getY(), 0);
            ObjectAnimator set = ObjectAnimator.ofPropertyValuesHolder(bsb, pxY, pmr, pmb, pwh, phh);
            set.setDuration(videoWindowAnimTime);
            set.setInterpolator(new DecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Log.i(TAG, "before anim start check x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY());
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    Log.i(TAG, "after anim end check x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY());
                    // Once the preview covers the screen, the remote surface is detached and
                    // re-added at mSmallWindowViewIndex. It gets 120x160 dp layout params in the
                    // bottom-right corner, 200 dp above the bottom. The grown preview gets fixed
                    // full-screen params, so later layouts keep its size.
                    mRootView.removeView(mRemoteSurface);


                    // removeView has just cleared the parent, so this holds whenever the removal
                    // succeeded.
                    if (mRemoteSurface.getParent() == null) {
                        mRootView.addView(mRemoteSurface, mSmallWindowViewIndex);
                        mRemoteSurface.setVisibility(View.VISIBLE);

                        RelativeLayout.LayoutParams layoutParamsSmall = new RelativeLayout.LayoutParams(DensityUtil.dip2px(120), DensityUtil.dip2px(160));
                        layoutParamsSmall.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParamsSmall.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        layoutParamsSmall.setMargins(0, 0, 0, DensityUtil.dip2px(200));
                        mRemoteSurface.setLayoutParams(layoutParamsSmall);
                        RelativeLayout.LayoutParams layoutParamsLarge = new RelativeLayout.LayoutParams(mScreenWidth, getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                        layoutParamsLarge.setMargins(0, 0, 0, 0);
                        mPreviewSurface.setLayoutParams(layoutParamsLarge);
                        Log.i(TAG, "check-1 big view left:" + mPreviewSurface.getLeft() + ",top:" + mPreviewSurface.getTop() + ",x:" + mPreviewSurface.getX() + ",y:" + mPreviewSurface.getY() + ",w:" + mPreviewSurface.getWidth() + ",h:" + mPreviewSurface.getHeight());
                    }
                }

                // A cancelled swap is restarted with a clone on the same target, so the swap still
                // reaches the final layout.
                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.i(TAG, "anim cancel-1");
                    ObjectAnimator anim = set.clone();
                    anim.setTarget(bsb);
                    anim.start();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    Log.i(TAG, "anim-1 re");
                }
            });
            set.start();
        } else {
            // 远端窗口放大为全屏，预览窗口缩小

            RelativeLayout.LayoutParams layoutParamsPre = (RelativeLayout.LayoutParams) mRemoteSurface.getLayoutParams();
            Log.i(TAG, "2-l:" + layoutParamsPre.width + ",h:" + layoutParamsPre.height + ",left:" + mRemoteSurface.getLeft() + ",top:" + mRemoteSurface.getTop() + ",right:" + mRemoteSurface.getRight() + ",bottom:" + mRemoteSurface.getBottom() + "，v-w:" + mRemoteSurface.getWidth() + ",v-h:" + mRemoteSurface.getHeight());
            final ViewAnimationTarget bsb = new ViewAnimationTarget(mRemoteSurface);
            final int xParamsPre = mRemoteSurface.getWidth();
            final int xParamsLarge = mScreenWidth;
            final int yParamsPre = mRemoteSurface.getHeight();
            final int yParamsLarge = getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight();


            PropertyValuesHolder pwh = PropertyValuesHolder.ofInt("width", xParamsPre, xParamsLarge);
            PropertyValuesHolder phh = PropertyValuesHolder.ofInt("height", yParamsPre, yParamsLarge);
            formatArray = new int[]{layoutParamsPre.bottomMargin, 0};
            PropertyValuesHolder pmb = PropertyValuesHolder.ofInt("marginBottom", formatArray);
            PropertyValuesHolder pmr = PropertyValuesHolder.ofFloat("XMustBePositive", mRemoteSurface.getX(), 0);
            PropertyValuesHolder pxY = PropertyValuesHolder.ofFloat("YMustBePositive", mRemoteSurface.getY(), 0);
            ObjectAnimator set = ObjectAnimator.ofPropertyValuesHolder(bsb, pxY, pmr, pmb,  pwh, phh);
            set.setDuration(videoWindowAnimTime);
            // Same animation for the remote surface, with an accelerate-decelerate curve instead
            // of decelerate.
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    Log.i(TAG, "anim-2 start");
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // Mirror of the first branch: the preview becomes the 120x160 dp bottom-right
                    // thumbnail, and the remote surface gets full-screen params.
                    mRootView.removeView(mPreviewSurface);
                    if (mPreviewSurface.getParent() == null) {
                        mRootView.addView(mPreviewSurface, mSmallWindowViewIndex);

                        RelativeLayout.LayoutParams layoutParamsSmall = new RelativeLayout.LayoutParams(DensityUtil.dip2px(120), DensityUtil.dip2px(160));
                        layoutParamsSmall.setMargins(0, 0, 0, DensityUtil.dip2px(200));
                        layoutParamsSmall.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        layoutParamsSmall.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        mPreviewSurface.setLayoutParams(layoutParamsSmall);
                        mPreviewSurface.setVisibility(View.VISIBLE);
                        RelativeLayout.LayoutParams layoutParamsLarge = new RelativeLayout.LayoutParams(mScreenWidth, getIBaseActivity().getScreenHeight() - getIBaseActivity().getStatusBarHeight());
                        layoutParamsLarge.setMargins(0, 0, 0, 0);
                        mRemoteSurface.setLayoutParams(layoutParamsLarge);
                        Log.i(TAG, "check-2 big view left:" + mRemoteSurface.getLeft() + ",top:" + mRemoteSurface.getTop() + ",x:" + mRemoteSurface.getX() + "," +
                                "y:" + mRemoteSurface.getY() + ",w:" + mRemoteSurface.getWidth() + ",h:" + mRemoteSurface.getHeight());
                    }
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    Log.i(TAG, "anim cancel-2");
                    ObjectAnimator anim = set.clone();
                    anim.setTarget(bsb);
                    anim.start();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                    Log.i(TAG, "anim-2 re");
                }
            });
            set.start();
        }
    }

    /**
     * Lets a small video window be dragged around the screen. Movement is applied step by step
     * from the previous move event and clamped to the screen minus the status bar. The release is
     * consumed only when the finger ends more than THRESHOLD pixels from where it went down, which
     * suppresses the click.
     */
    private static class MoveTouchListener implements View.OnTouchListener {
        int THRESHOLD = 20;
        float firstX;
        float firstY;

        float diffX;
        float diffY;

        int lastX;
        int lastY;

        /**
         * Screen size is sampled once, when the listener is created; later rotations do not update
         * it.
         */
        int windowWidth = ScreenUtils.screenWidth();
        int windowHeight = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight(ContextBroadcaster.get());

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // Full-screen windows (wider than half the screen) are never moved, and their touches
            // go on to the click handler.
            if (v.getWidth() > (windowWidth >> 1)) {
                return false;// 大窗口不可移动
            }
            boolean consumed = false;
            int action = event.getAction();
            switch (action) {
                case MotionEvent.ACTION_DOWN:
                    firstX = event.getRawX();
                    firstY = event.getRawY();

                    // lastX and lastY keep the down position for the tap-versus-drag test, while
                    // firstX and firstY move with each event.
                    lastX = (int) firstX;
                    lastY = (int) firstY;
                    consumed = false;
                    break;
                case MotionEvent.ACTION_MOVE:
                    diffX = event.getRawX() - firstX;
                    diffY = event.getRawY() - firstY;

                    float x = v.getX() + diffX;
                    float y = v.getY() + diffY;

                    // Clamping example: with a 1080 px window and a 360 px view, x = 800 becomes
                    // 720, and x = -30 becomes 0. The same rule applies vertically against
                    // windowHeight.
                    if (x + v.getWidth() > windowWidth && x > 0) {
                        x = windowWidth - v.getWidth();
                    } else if (x < 0) {
                        x = 0;
                    }

                    if (y + v.getHeight() > windowHeight && y > 0) {
                        y = windowHeight - v.getHeight();
                    } else if (y < 0) {
                        y = 0;
                    }

                    v.setX(x);
                    v.setY(y);
                    v.requestLayout();
                    // Resetting the reference point makes the next difference relative to this
                    // event, not to the first touch.
                    firstX = event.getRawX();
                    firstY = event.getRawY();

                    consumed = false;
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // 移动超过阈值时消费事件，不当作点击
                    int x2 = (int) event.getRawX();
                    int y2 = (int) event.getRawY();
                    // Example: down at (100,100) and up at (115,130) gives dy = 30, above 20, so
                    // the event is consumed and no click fires. Up at (110,110) stays a tap.
                    if (Math.abs(x2 - lastX) > THRESHOLD || Math.abs(y2 - lastY) > THRESHOLD) {
                        consumed = true;
                    }
                    break;
                default:
                    break;
            }
            // DOWN and MOVE always return false, so the view still sees the gesture for click
            // detection.
            return consumed;
        }
    }


    /**
     * 重置免提按钮状态
     *
     * @param event the event
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HandsfreeResetEvent event) {
        // Falls back to the conference handsfree ids when the fields were never bound, then shows
        // the button as not selected.
        if (handsfreeBtn == null) {
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }

        if (handsfressTxt == null) {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
        }

        handsfreeBtn.setSelected(false);
        handsfressTxt.setSelected(false);
    }

    /**
     * Video camera on off switch.
     *
     * @param view the view
     */
    public void videoCameraOnOffSwitch(View view) {
        // Toggles whether the local camera is sent, based on the call's current output state, then
        // redraws the camera label and background.
        if (checkClick()) {
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            if (currentCall == null) {
                Log.w(TAG, "nothing call");
                return;
            }
            VoIpManager.getInstance().setVoIPIsOutPutVideo(!currentCall.isOutputVideo());
            refreshVideoCameraView();
        }
    }

    /**
     * Accept call.
     *
     * @param view the view
     */
    @SuppressLint("CheckResult")
    public void acceptCall(View view) {
        // Answers the current call. The event log, the acceptInfo pair of call id and uptime, and
        // an early member query for a conference without media all run before the debounce check.
        // They therefore happen even for a rejected double tap.
        Log.debug(TAG, "acceptCall start");
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall != null) {
            try {
                boolean isConference = sipCall.isConference;
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                    {
                        put("t", isConference ? "1" : "0");
                        put("e", "1");
                        put("username", sipCall.getCallUsername());
                        put("id", sipCall.akeyCallId);
                    }
                }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());

                VoIpManager.getInstance().acceptInfo = new Pair<>(sipCall.akeyCallId, SystemClock.uptimeMillis());


                if (isConference && !sipCall.hasMedia()) {
                    VoIpManager.getInstance().queryMcuMember(sipCall.akeyCallId, false).subscribeOn(Schedulers.io()).subscribe();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The answer step, run at once when RECORD_AUDIO is held or later after a grant. It
        // returns its input unchanged.
        Invokable action = s -> {
            SipCall sipCall1 = VoIpManager.getInstance().getmCurrentCall();
            if (sipCall1 == null) {
                Log.w(TAG, "call is null");
                return s;
            }

            // 非会议直接接听
            if (!sipCall1.isConference) {
                // One-to-one calls are answered straight away with acceptNewSipCall.
                VoIpManager.getInstance().acceptNewSipCall();
                handleAcceptBtnInvisible();
                return s;
            }
            // 会议先查询已进入的成员
            Log.i(TAG, "there is a conference call we need get member");
            // A conference is joined only if the MCU reports members. An empty or null list means
            // it has ended, and an alert offers to hang up. Otherwise the user's own party is
            // marked in the room, statuses are refreshed from the list, and acceptSipCall joins. A
            // query error finishes the screen.
            Observable<ArrayList<String>> observable = VoIpManager.getInstance().queryMCUMember();
            RxObserver<ArrayList<String>> observer = new RxObserver<ArrayList<String>>() {

                @Override
                public void onError(Throwable e) {
                    normalFinish = true;
                    finish();
                }

                @Override
                public void onNext(ArrayList<String> arrayStr) {
                    Log.i(TAG, "query entered members: " + arrayStr);
                    if (arrayStr == null || arrayStr.size() == 0) {
                        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_sipmcu_ended), ResourceUtils.getString(context, R.string.ensure), v -> normalHangupCall(sipCall1), true);
                        return;
                    }
                    SipCall call = VoIpManager.getInstance().getmCurrentCall();
                    if (call != null) {
                        call.getCallParty(AppConfigManager.getInstance().getUsername()).setInRoom(true);
                        call.refreshConferenceStatus(arrayStr);
                    }

                    VoIpManager.getInstance().acceptSipCall();
                    handleAcceptBtnInvisible();
                }
            };
            // The query runs on IO, is handled on the main thread, and is disposed with the
            // screen's lifecycle through bindAutoDispose.
            observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(observer);
            return s;
        };
        if (checkClick()) {
            Log.debug(TAG, "acceptCall check");
            final String permission = Manifest.permission.RECORD_AUDIO;
            if (GardeRexUtils.judgeThePermission(permission)) {
                Log.debug(TAG, "acceptCall do");
                action.invoke("");
            } else {
                String message = ResourceUtils.getString(context, R.string.boxtalk_request_audio, AKApplication.getAppName());
                // handlePermissionDenied reports whether to ask again; if it returns false,
                // nothing more happens here. The MMKV entry for the permission is set to false
                // before the request. A grant runs the answer step; a refusal ends the call
                // without replying to the incoming invite and finishes.
                boolean showSettinghHint = GardeRexUtils.handlePermissionDenied(getIBaseActivity(), message, permission, true);
                Log.debug(TAG, "acceptCall handlePermissionDenied " + showSettinghHint);
                if (showSettinghHint) {
                    AppConfigManager.getInstance().getMMKV().putBoolean(permission, false);
                    getIBaseActivity().getRxPermissions().request(permission).subscribe((isSuccess) -> {
                        if (isSuccess){
                            action.invoke("");
                        }else {
                            forceStopSipSession(mCalleeUsername, true);
                            finish();
                        }
                    });
                }
            }
        }
    }

    /**
     * Switches the screen to the connected layout, called on connect-type state changes.
     * Conference audio shows the member grid, and the invite UI and timer are torn down. Video
     * windows are attached or detached to match the call's video output. The first time through,
     * the call timer is registered and started.
     */
    private void refreshViewAfterAccept() {

        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();

        if (currentCall != null && currentCall.isConference) {
            mTitleTxt.setText(currentCall.subject);
            if (!currentCall.isOutputVideo()) {
                // The adapter is created only once and updated through refreshData afterwards, but
                // the long-click listener below is reassigned on every call.
                if (mAudioMemberAdapter == null) {
                    ArrayList<CallParty> calleeList = currentCall.getCallPartyInConference(true);
                    mAudioMemberAdapter = new RecyclerAdapter(CallActivity.this, calleeList);
                }
                // 长按成员弹出静音/挂断菜单
                mAudioMemberAdapter.mLongClick = (v) -> {
                    // The item tag set in onBindViewHolder carries the CallParty, and members
                    // without a local profile get no menu. The menu offers mute or unmute,
                    // labelled from the member's audio state when opened, plus kick.
                    Object object = v.getTag();
                    if (object instanceof CallParty) {
                        CallParty callParty = (CallParty) object;
                        User userInfoByName = UserManager.getInstance().getUserInfoByName(callParty.name);
                        if (userInfoByName != null) {
                            AKeyDialog confDialog = new AKeyDialog(this);
                            LinearLayout menusLayout = new LinearLayout(this);
                            int itemH = DensityUtil.dip2px(48);
                            menusLayout.setOrientation(LinearLayout.VERTICAL);
                            TextView actionTextView = new TextView(this);
                            boolean memberOutputSwitchAudio = callParty.isOutAudio();
                            if (memberOutputSwitchAudio) {
                                actionTextView.setText(ResourceUtils.getString(context, R.string.voip_mute));
                            } else {
                                actionTextView.setText(ResourceUtils.getString(context, R.string.voip_cancel_mute));
                            }
                            actionTextView.setBackgroundResource(R.drawable.btn_rect_white_selector);
                            actionTextView.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                            actionTextView.setHeight(itemH);
                            actionTextView.setPadding(DensityUtil.dip2px(15), 0, 0, 0);
                            GardeRexUtils.setTextColor(actionTextView, R.color.gray);
                            actionTextView.setOnClickListener((v1) -> {
                                confDialog.dismiss();
                                // The local flag is flipped first, and its new value is sent to
                                // VoIpManager for that member.
                                callParty.setOutAudio(!memberOutputSwitchAudio);
                                VoIpManager.getInstance().ctrlConferenceMemberAudioOutputSwitch(userInfoByName.getName(), callParty.isOutAudio());
                            });
                            TextView hungupTxt = new TextView(this);
                            hungupTxt.setPadding(DensityUtil.dip2px(15), 0, 0, 0);
                            hungupTxt.setBackgroundResource(R.drawable.btn_rect_white_selector);
                            hungupTxt.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
                            hungupTxt.setText(ResourceUtils.getString(context, R.string.voip_hungup));
                            hungupTxt.setHeight(itemH);
                            hungupTxt.setOnClickListener((v12) -> {
                                confDialog.dismiss();
                                // kick member
                                VoIpManager.getInstance().kickMemberFormSipConference(userInfoByName.getName());
                                mAudioMemberAdapter.notifyDataSetChanged();
                            });
                            GardeRexUtils.setTextColor(hungupTxt, R.color.gray);
                            menusLayout.addView(actionTextView);
                            menusLayout.addView(hungupTxt);
                            confDialog.setCanceledOnTouchOutside(true);
                            confDialog.setPositiveButton(ResourceUtils.getString(context, R.string.ensure), (v2) -> {
                                confDialog.dismiss();
                            });
                            confDialog.setContentView(menusLayout);
                            confDialog.show();
                        }
                    }
                    return true;
                };
                mRecyclerAudioMember.setAdapter(mAudioMemberAdapter);
                // Members are laid out four per row.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
                mRecyclerAudioMember.setLayoutManager(gridLayoutManager);
                mRecyclerAudioMember.setVisibility(View.VISIBLE);
            } else {
                Log.i(TAG, "hide member-2");
                mRecyclerAudioMember.setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "hide member-1");
            mRecyclerAudioMember.setVisibility(View.GONE);
        }
        conferenceLayout.setVisibility(View.GONE);
        // After connecting, the invite timeout no longer applies.
        cancelInviteTimeoutTask();
        findViewById(R.id.invite_hint_tv).setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);
        boolean needCloseSelf = false;
        refreshControlBar(needCloseSelf);
        // With outgoing video, the remote window is made visible and bound only when it was
        // hidden, so repeated calls do not rebind it. Without video, the preview handler is
        // dropped and the remote window detached.
        boolean isOutputVideo = currentCall != null && currentCall.isOutputVideo();
        if (isOutputVideo) {
            if (mRemoteSurface.getVisibility() == View.GONE) {
                mRemoteSurface.setVisibility(View.VISIBLE);
                refreshVideoWindow();
            }
        } else if (currentCall != null) {
            if (previewHandler != null) {
                previewHandler.videoPreviewActive = false;
                mPreviewSurface.setVisibility(View.GONE);
                previewHandler = null;
            }
            hideRemoteVideoWindow();
        }
        refreshAvatarAndNickAfterAccept();
        refreshVideoCameraView();
        if (currentCall != null) {
            // Re-applies the call's current loudspeaker value before the button is synced to it.
            currentCall.setLoudspeaker(currentCall.isLoudspeaker());
            refreshHandsfreeView();
        }

        // First pass only: switch from the state text to the timer and hand the timer view to
        // VoIpManager. The timer is started unless the call already started it, for example when
        // this screen is reopened for a running call.
        if (!isConfirmed) {
            mTimerTxt.setVisibility(View.VISIBLE);
            mStateTextView.setVisibility(View.GONE);
            VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
            if (currentCall != null && !currentCall.isStartTimer()) {
                currentCall.setStartTimer(true);
                VoIpManager.getInstance().startTimer();
            }
        }
        isConfirmed = true;

        displayControlBar();
        // Lets the proximity manager re-evaluate its mode now that the call is connected.
        proximityManager.updateProximitySensorMode();
    }

    /**
     * Syncs both mute controls, the one-to-one button and the conference button, to the call's
     * local mute state. When muted they are selected and labelled with the cancel-mute text.
     */
    private void refreshMuteView() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Log.w(TAG, "nothing call");
            return;
        }
        boolean isMute = sipCall.isLocalMute();
        TextView muteTxt = (TextView) findViewById(R.id.button_mute_txt);
        ImageView muteIg = (ImageView) findViewById(R.id.button_mute_img);
        TextView muteMidTxt = (TextView) findViewById(R.id.mute_txt);
        ImageView muteMidIg = (ImageView) findViewById(R.id.mute_btn);

        muteIg.setSelected(isMute);
        muteTxt.setSelected(isMute);
        muteMidIg.setSelected(isMute);
        muteMidTxt.setSelected(isMute);

        muteTxt.setText(isMute ? getString(R.string.voip_cancel_mute) : getString(R.string.voip_mute));
        muteMidTxt.setText(isMute ? getString(R.string.voip_cancel_mute) : getString(R.string.voip_mute));

        Log.i(TAG, "refreshMuteView: isMute——" + isMute);
    }

    /**
     * Syncs the handsfree button and label to the call's loudspeaker state, binding the conference
     * ids if the fields are still unset.
     */
    private void refreshHandsfreeView() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Log.w(TAG, "nothing call");
            return;
        }

        boolean loudspeaker = sipCall.isLoudspeaker();

        if (handsfressTxt == null) {
            handsfressTxt = (TextView) findViewById(R.id.handsfree_txt);
        }

        if (handsfreeBtn == null) {
            handsfreeBtn = (ImageView) findViewById(R.id.handsfree_btn);
        }

        handsfreeBtn.setSelected(loudspeaker);
        handsfressTxt.setSelected(loudspeaker);
    }

    /**
     * Turns the root background black while sending video, using getColor(int) on API 23 and later
     * and the resources lookup before that. It also marks the camera label selected to match the
     * output state.
     */
    private void refreshVideoCameraView() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Log.w(TAG, "nothing call");
            return;
        }

        boolean isOutPutVideo = sipCall.isOutputVideo();
        TextView videoTxt = (TextView) findViewById(R.id.voip_camera_txt);

        final int blackColor = R.color.black;
        if (isOutPutVideo) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mRootView.setBackgroundColor(getColor(blackColor));
            } else {
                mRootView.setBackgroundColor(getResources().getColor(blackColor));
            }
        }
        videoTxt.setSelected(isOutPutVideo);
    }

    /**
     * Ends the ripple animation and hides the avatar and name block for video calls and for audio
     * conferences, where the member grid is used. One-to-one audio keeps the block.
     */
    private void refreshAvatarAndNickAfterAccept() {
        mRippleView.stopRippleAnimation();
        mRippleView.setVisibility(View.GONE);
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        if (currentCall != null && currentCall.isOutputVideo()) {
            findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
        } else if (currentCall != null && currentCall.isConference && !currentCall.isOutputVideo()) {
            findViewById(R.id.avatar_nick_layout).setVisibility(View.GONE);
        }
    }

    private boolean isControlBarVisible = true;

    /**
     * When the bar is visible, this only schedules the auto-hide. Otherwise the bar slides in from
     * the bottom only when its top sits exactly at the screen height. For example, on a 2340 px
     * screen a 300 px bar moves from Y 2340 to 2040. The state text is then swapped for the timer,
     * and the auto-hide is scheduled.
     */
    private void displayControlBar() {
        if (isControlBarVisible) {
            hideControlBar(true);
            return;
        }
        View view = findViewById(R.id.voip_control_bar);

        if (view == null) {
            Log.w(TAG, "empty view");
            return;
        }
        float y = view.getY();

        int statusBarH = 0;
        int screenH = getIBaseActivity().getScreenHeight() ;

        // 控制条已移出屏幕时才做显示动画
        boolean isSame = screenH == y;
        Log.i(TAG, "before display control bar check y:" + y + ",screen-h:" + screenH + ",status bar height:" + statusBarH + ",is equal:" + isSame);
        if (isSame) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Y", new float[]{(float) screenH, (float) (screenH - view.getHeight())});
            animator.setDuration(500);
            animator.start();
            mStateTextView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.VISIBLE);
        }

        hideControlBar(true);
    }

    @SuppressLint("CheckResult")
    private void hideControlBar(boolean slient) {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.isOutputVideo()) {
            isControlBarVisible = true;
            // bindAutoDispose drops the pending timer with the screen's lifecycle, and each call
            // schedules its own timer.
            Observable.timer(slient ? 3 : 0, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe((time) -> {
                View view = findViewById(R.id.voip_control_bar);
                if (view == null) {
                    Log.w(TAG, "illegal view ");
                    return;
                }
                if (!isControlBarVisible) {
                    return;
                }
                if (call != null && !call.isOutputVideo()) {
                    return;
                }
                ObjectAnimator animator = ObjectAnimator.ofFloat(view, "Y", new float[]{view.getY(), getIBaseActivity().getScreenHeight()});
                animator.setDuration(500);
                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        isControlBarVisible = true;
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        isControlBarVisible = false;
                        if (!call.isOutputVideo()) {
                            displayControlBar();
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        isControlBarVisible = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {
                    }
                });
                animator.start();
                mTimerTxt.setVisibility(View.GONE);
            });
        } else {
            Log.i(TAG, "null or is audio so do not hide it");
        }
    }

    /**
     * Local preview exists only for one-to-one calls with outgoing video. In any other state, an
     * existing handler is deactivated, its surface hidden and the handler dropped, so a later
     * video start creates a fresh one.
     */
    public void refreshPreviewVideo() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall == null) {
            Log.w(TAG, "current video is null do not display preview video view");
            return;
        }
        // 只有一对一视频才显示本地预览
        if (!sipCall.isConference && sipCall.isOutputVideo()) {
            if (previewHandler == null) {
                previewHandler = new VideoPreviewHandler(sipCall, mPreviewSurface);
            }
            previewHandler.videoPreviewActive = true;
            if (mPreviewSurface.getVisibility() == View.GONE) {
                mPreviewSurface.setVisibility(View.VISIBLE);
            }
            Log.i(TAG, "display preview video view");
        } else {
            if (previewHandler != null) {
                previewHandler.videoPreviewActive = false;
                if (mPreviewSurface.getVisibility() == View.VISIBLE) {
                    mPreviewSurface.setVisibility(View.GONE);
                }
                previewHandler = null;
            }
            Log.w(TAG, "illegal status ,do not display preview video view ");
        }
    }

    /**
     * Attaches the remote TextureView's surface as the pjsip window of the call's video. If the
     * texture is not ready yet, nothing is bound here, and onSurfaceTextureAvailable calls back in
     * later. Without video, both surfaces are hidden. The preview is refreshed in every case.
     */
    private void refreshVideoWindow() {
        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall != null && sipCall.vidWin != null && sipCall.isOutputVideo()) {
            TextureView textureView = mRemoteSurface;
            Log.i(TAG, "let remote view visible");
            if (textureView.getSurfaceTexture() != null) {
                VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
                VideoWindowHandle videoWindowHandle = new VideoWindowHandle();
                // A new Surface wraps the current SurfaceTexture on each bind, and setWindow
                // failures from native code are logged and ignored.
                videoWindowHandle.getHandle().setWindow(new Surface(textureView.getSurfaceTexture()));
                try {
                    sipCall.vidWin.setWindow(videoWindowHandle);
                } catch (Exception e) {
                    Log.w(TAG, "set vid window exception");
                    e.printStackTrace();
                }
            }
        } else if (sipCall != null && !sipCall.isOutputVideo()) {
            Log.i(TAG, "let remote view gone");
            if (mRemoteSurface.getVisibility() == View.VISIBLE) {
                mRemoteSurface.setVisibility(View.GONE);
            }
            if (mPreviewSurface.getVisibility() == View.VISIBLE) {
                mPreviewSurface.setVisibility(View.GONE);
            }
        } else {
            Log.i(TAG, "for some reason remote video do not display:" + sipCall);
        }

        refreshPreviewVideo();
    }

    /**
     * Hide remote video window.
     */
    private void hideRemoteVideoWindow() {
        // Hides the remote surface and hands pjsip a null window, so rendering no longer targets a
        // surface that is going away.
        mRemoteSurface.setVisibility(View.GONE);
        VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.vidWin != null) {
            VoIpManager.getInstance().makeSureCurrentThreadIsRegisteredInPjSip();
            VideoWindowHandle videoWindowHandle = new VideoWindowHandle();
            videoWindowHandle.getHandle().setWindow(null);
            try {
                call.vidWin.setWindow(videoWindowHandle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Ends a conference nobody joined. stopFinish keeps the disconnect state from closing the
     * screen early, every member is kicked and the call is hung up. The no-answer dialog finishes
     * the screen when confirmed or dismissed. Once any member has joined, the event is ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishConferenceEvent finishConfEvent) {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && call.isConference && !hadOneJoined) {
            stopFinish = true;
            normalFinish = true;
            stopConference();
            VoIpManager.getInstance().hungUpSipCall(mCalleeUsername, isInviteTimeout, false);
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.lng_sipmcu_noanswer), ResourceUtils.getString(context, R.string.ok), (v) -> {
                finish();
            }, true, (t) -> {
                finish();
            });
        } else {
            Log.i(TAG, "FinishConferenceEvent call is null or not conference");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back to the foreground always hides the floating window.
        VoIpManager.getInstance().hideCallFloatWindow();

        // The adapter exists only after a conference has connected. If the call vanished while the
        // screen was away, a toast is posted and the session is stopped.
        if (mAudioMemberAdapter != null) {
            SipCall call = VoIpManager.getInstance().getmCurrentCall();
            if (call != null) {
                mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.voip_conf_gone)));
                forceStopSipSession(mCalleeUsername, false);
            }
        }

    }

    /**
     * Also called directly from refreshUI. The rotation comes from the default display, not from
     * newConfig.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        final int rotation = wm.getDefaultDisplay().getRotation();
        handleOrientationChanged(rotation);
    }

    @Override
    public boolean shouldActivateProximity() {
        return isNeedDetectSensor;
    }

    /**
     * Without a current call, readings are only logged. Near acquires the wake lock once, and the
     * isHeld check keeps repeated near readings from stacking acquisitions.
     */
    @Override
    public void onProximityTrackingChanged(boolean isNear) {
        SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
        if (currentCall == null) {
            Log.w(TAG, "current call is null");
        } else if (isNear) {
            if (localWakeLock.isHeld()) {
                return;
            }
            localWakeLock.acquire();
        } else {
            if (localWakeLock.isHeld()) {
                return;
            }
            localWakeLock.setReferenceCounted(false);
            localWakeLock.release();
        }
    }

    /**
     * Handsfree and mute show for the caller, or for anyone once the call has media. Invite shows
     * only for a conference with media whose caller is this user. The logo hides in conferences.
     * newRefreshControlBar then sets the main buttons.
     */
    private void refreshControlBar(boolean needOnlyCloseButton) {
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (AppConfigManager.getInstance().getUsername().equals(mCallerUsername)) {
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
        } else {
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
        }
        if (call != null) {
            // 只有会议主叫方接通后才能邀请成员
            if (call.isConference && call.hasMedia() && AppConfigManager.getInstance().getUsername().equals(call.getCallUsername())) {
                mInviteMemberView.setVisibility(View.VISIBLE);
            } else {
                mInviteMemberView.setVisibility(View.GONE);
            }
            if (call.hasMedia()) {
                mHandsfreeView.setVisibility(View.VISIBLE);
                mMuteView.setVisibility(View.VISIBLE);
            }
            if (call.isConference) {
                logoView.setVisibility(View.GONE);
            }
        } else {
            mInviteMemberView.setVisibility(View.GONE);
        }
        newRefreshControlBar(needOnlyCloseButton);
    }

    /**
     * Sets the bottom buttons from call kind, role and media. One-to-one: the caller gets hang-up,
     * mute and speaker, the callee gets accept and hang-up, and media gives everyone hang-up, mute
     * and speaker. Conference: the caller gets the conference bar and members get accept and
     * hang-up; with media, both get the conference bar and its hang-up. needOnlyCloseButton then
     * hides hang-up and mute on top of all that.
     */
    private void newRefreshControlBar(final boolean needOnlyCloseButton) {
        SipCall call1 = VoIpManager.getInstance().getmCurrentCall();
        final boolean isCaller = AppConfigManager.getInstance().getUsername().equals(mCallerUsername);

        // 通话是否已建立媒体连接
        boolean telephoneConference = call1 != null && call1.hasMedia();

        // The conference bar and its hang-up start hidden and are re-shown only by the branches
        // below.
        conferenceBarLayout.setVisibility(View.GONE);
        conferenceHangupView.setVisibility(View.GONE);
        if (isP2PCall) {
            if (isCaller) {
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.VISIBLE);

                buttonMute.setVisibility(View.VISIBLE);
                loudspeakerView.setVisibility(View.VISIBLE);
            } else {
                mAccept.setVisibility(View.VISIBLE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
            }
            if (telephoneConference) {
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.VISIBLE);
                loudspeakerView.setVisibility(View.VISIBLE);
            }

        } else {
            if (isCaller) {
                conferenceBarLayout.setVisibility(View.VISIBLE);
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.GONE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
            } else {
                mAccept.setVisibility(View.VISIBLE);
                hangupView.setVisibility(View.VISIBLE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
                mInviteMemberView.setVisibility(View.GONE);
                findViewById(R.id.conference_set_layout).setVisibility(View.GONE);
            }
            if (telephoneConference) {
                mAccept.setVisibility(View.GONE);
                hangupView.setVisibility(View.GONE);
                buttonMute.setVisibility(View.GONE);
                loudspeakerView.setVisibility(View.GONE);
                conferenceBarLayout.setVisibility(View.VISIBLE);
                conferenceHangupView.setVisibility(View.VISIBLE);
            }
        }

        if (needOnlyCloseButton) {
            hangupView.setVisibility(View.GONE);
            buttonMute.setVisibility(View.GONE);
        }
    }

    /**
     * Arms a SipCall.INVITE_TIMEOUT-second timer unless the call is already connected. When it
     * fires, the call is marked terminated and timed out, VoIpManager handles the timeout for the
     * callee, and the screen finishes, so onDestroy runs terminateSipSession. The timer is
     * disposed with the lifecycle or by cancelInviteTimeoutTask.
     */
    private void startInviteTimeout() {

        // Cancelling first keeps at most one timer alive when refreshUI and onCreate both arm it.
        cancelInviteTimeoutTask();

        SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
        if (mConferenceInviteTimeOutSub == null && (sipCall == null || !sipCall.isConnected())) {
            mConferenceInviteTimeOutSub = new RxObserver<Long>() {

                @Override
                public void onNext(@NonNull Long aLong) {
                    isTerminateCall = true;
                    isInviteTimeout = true;
                    VoIpManager.getInstance().handleInviteTimeout(mCalleeUsername);
                    normalFinish = true;
                    finish();
                }
            };
            // 邀请超时后自动结束
            Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(mConferenceInviteTimeOutSub);
        }
    }

    /**
     * The remote texture has become usable, so the pending video window bind can happen now.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        Log.i(TAG, "surface changed");
        refreshVideoWindow();
    }

    /**
     * Detaches pjsip from the surface before it goes away; returning true lets the TextureView
     * release the SurfaceTexture itself.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i(TAG, "surface destroyed");
        hideRemoteVideoWindow();
        return true;
    }

    private void updateStateText(String stateText) {
        mStateTextView.setText(stateText);
    }

    /**
     * Sends the one-to-one invite. IQ errors with offline, internal-error or timeout codes become
     * AKSipCallEvent 5, 6 or 7, which this screen turns into a toast and finish. A response
     * without the desktop-support field, or with a non-zero return code, clears the call one
     * second later and posts event 13 or 14. A success shows the trying text.
     */
    private void sendVoIPInvite(final boolean isVideo, final String calleeUsername) {
        String jidForVoIP = ChatDataUtils.getJidByName(calleeUsername);
        Garderex.VoIPType type = isVideo ? Garderex.VoIPType.VideoCall : Garderex.VoIPType.AudioCall;
        Observable<Garderex.VoipInviteResponse> observable = VoIpManager.getInstance().sendVoIPInvite(
                jidForVoIP, type);
        RxObserver<Garderex.VoipInviteResponse> observer = new RxObserver<Garderex.VoipInviteResponse>() {
            @Override
            public void onComplete() {
                Log.i(TAG, "invite complete");
            }

            @Override
            public void onError(Throwable throwable) {
                Log.w(TAG, "invite exception:" + throwable.getMessage());
                // Non-IQ errors are only logged; the call is cleared only for an IQException.
                if (throwable instanceof IQException) {
                    int statusCode = ((IQException) throwable).status_code;
                    if (statusCode == IQException.OFFLINE) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(5, null, "send-offline"));
                    } else if (statusCode == IQException.SERVER_INTERNAL_ERR) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(6, null, "send-inerr"));
                    } else if (statusCode == IQException.TIMEOUT) {
                        EventBusUtils.sendEvent(new AKSipCallEvent(7, null, "send-timeout"));
                    }
                    // After an IQ error, the current call is cleared, the ringtone stopped and the
                    // pending push task cleared, the same clean-up the delayed handlers in onNext
                    // perform.
                    VoIpManager.getInstance().setCurrentCall(null);
                    VoIpManager.getInstance().stopRingtone(true);
                    VoIpManager.getInstance().clearVoIPPushWaitingTask();
                }
            }

            @Override
            public void onNext(final Garderex.VoipInviteResponse response) {
                Log.i(TAG, "voip invite success:" + response.getResult());
                String success = ResourceUtils.getString(context, R.string.voip_state_trying);
                int delay = 1;
                // The one-second delay runs on the main thread and is dropped if the screen is
                // destroyed first.
                if (!response.hasSupportDestkop()) {
                    Observable.timer(delay, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe((aLong -> {
                        VoIpManager.getInstance().setCurrentCall(null);
                        VoIpManager.getInstance().stopRingtone(true);
                        VoIpManager.getInstance().clearVoIPPushWaitingTask();
                        EventBusUtils.sendEvent(new AKSipCallEvent(13, null, "handle-notify-notsupportserver"));
                    }));
                    return;
                }

                Garderex.OpBaseResult result = response.getResult();
                if (result.getReturnCode() != 0) {
                    Observable.timer(delay, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<Long>() {
                        @Override
                        public void onNext(Long aLong) {
                            VoIpManager.getInstance().setCurrentCall(null);
                            VoIpManager.getInstance().stopRingtone(true);
                            VoIpManager.getInstance().clearVoIPPushWaitingTask();
                            AKSipCallEvent akSipCallEvent = new AKSipCallEvent(14, null, "handle-notify-invitefailed");
                            akSipCallEvent.description = result.getDescription();
                            EventBusUtils.sendEvent(akSipCallEvent);
                        }
                    });
                    // Return code 30008 also sends an audio_p2p call message with status reject,
                    // from this user to the callee.
                    if (result.getReturnCode() == 30008) {
                        AKCallInfo callInfo = new AKCallInfo();
                        callInfo.setCallType("audio_p2p");
                        callInfo.setCallee(calleeUsername);
                        callInfo.setCaller(AppConfigManager.getInstance().getUsername());
                        callInfo.setCallStatus("reject");
                        VoIpManager.getInstance().sendSipCallMessage(callInfo);
                    }
                    return;
                }
                updateStateText(success);
                // The invite event is logged only when VoIpManager holds a waiting call to take
                // the id from.
                VoIpManager.WaitingCallerPartInfo waitingCallerPartInfo = VoIpManager.getInstance().getmWaitingCall();
                if (waitingCallerPartInfo != null) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {
                        {
                            put("t", "0");  // 非会议电话
                            put("e", "0");
                            put("username", calleeUsername);
                            put("c", "1");
                            put("id", waitingCallerPartInfo.id);
                        }
                    }, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_VOIP_EVENT.getValue());
                }

            }
        };
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(observer);
    }

    /**
     * Sticky and run on a background thread (ASYNC). The sticky copy is removed so it is handled
     * once, and events for another call id are ignored. The member grid is refreshed on the UI
     * thread. Removed members are dropped from the call only after a one-second sleep on this
     * background thread, followed by a second refresh.
     */
    @Subscribe(sticky = true, threadMode = ThreadMode.ASYNC)
    public void onEventMainThread(final RefreshUIForConferenceEvent event) {
        EventBus.getDefault().removeStickyEvent(event);

        SipCall currentCall1 = VoIpManager.getInstance().getmCurrentCall();
        if (currentCall1 == null || !currentCall1.isConference) {
            Log.i(TAG, "RefreshUIForConferenceEvent call is null or not conference");
            return;
        }
        if (!event.getId().equals(VoIpManager.getInstance().getmCurrentCall().akeyCallId)) {
            Log.i(TAG, "RefreshUIForConferenceEvent failed,event.getId() is " + event.getId() + ",current is " + VoIpManager.getInstance().getmCurrentCall().akeyCallId);
            return;
        }
        try {
            List<CallParty> needRemove = event.getNeedRemove();
            Log.i(TAG, "RefreshUIForConferenceEvent+" + needRemove.size());
            runOnUiThread(() -> {
                SipCall call = VoIpManager.getInstance().getmCurrentCall();
                if (call != null && call.isConference) {
                    if (mAudioMemberAdapter != null) {
                        mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                    }
                }
            });

            if (needRemove.size() == 0) {
                return;
            }

            // 延迟后再移除离开的成员
            Thread.sleep(1000l);
            SipCall sipCall = VoIpManager.getInstance().getmCurrentCall();
            // removeAll matches members by CallParty equals.
            sipCall.callees.removeAll(needRemove);
            runOnUiThread(() -> {
                if (sipCall.isConference) {
                    if (mAudioMemberAdapter != null) {
                        mAudioMemberAdapter.refreshData(sipCall.getCallPartyInConference(true));
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Dispatches AKSipCallEvent by type. name is the display name of the call's starter, used in
     * toasts. It stays null without a call or a local profile, and those toasts are then skipped.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final AKSipCallEvent event) {
        SipCall sipCall1 = VoIpManager.getInstance().getmCurrentCall();
        String name = null;
        if (sipCall1 != null) {
            User userInfoByName = UserManager.getInstance().getUserInfoByName(sipCall1.getCallUsername());
            if (userInfoByName != null) {
                name = DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userInfoByName);
            }
        }
        Log.i(TAG, "receive ak sip event:" + event.getType());
        switch (event.getType()) {
            // Type 3 for the current call: a kick-owner source opens the conference owner's quit
            // choice. Any other source stops the session and, for non-starters, shows a kick or
            // stop toast chosen by the source.
            case 3:
                if (sipCall1 == null) {
                    Log.w(TAG, "current call is null");
                    return;
                }
                if (!sipCall1.akeyCallId.equals(event.callId)) {
                    Log.w(TAG, "not current call,cur id:" + sipCall1.akeyCallId + ",other id:" + event.callId);
                    return;
                }

                if (event.eventSource.equals("kick-owner")) {
                    confCallerQuitSelection(sipCall1);
                } else {
                    forceStopSipSession(mCalleeUsername, false);

                    if (sipCall1.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                        Log.w(TAG, "i'm caller ignore v  toast");
                        return;
                    }

                    if (!TextUtils.isEmpty(name)) {
                        if (event.eventSource.equals("handle-kick-1")) {
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(ResourceUtils.getString(context, R.string.x_voip_kick_hint), name)));
                        } else if (event.eventSource.equals("handle-kick-1-stop")) {
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(ResourceUtils.getString(context, R.string.x_voip_conf_stop_hint), name)));
                        }
                    }
                }

                break;
            // Type 1: the mute controls are redrawn, and non-starters get a toast whose text
            // depends on event.value.
            case 1:
                if (sipCall1 == null) {
                    Log.w(TAG, "current call is null");
                    return;
                }
                if (!sipCall1.akeyCallId.equals(event.callId)) {
                    Log.w(TAG, "not current call,cur id:" + sipCall1.akeyCallId + ",other id:" + event.callId);
                    return;
                }
                refreshMuteView();

                if (sipCall1.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                    Log.w(TAG, "i'm caller ignore a  toast");
                    return;
                }

                if (TextUtils.isEmpty(name)) {
                    return;
                }
                if (event.value) {
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.x_voip_audio_resume_ctrl_hint), name));
                } else {
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.x_voip_audio_ctrl_hint), name));
                }
                break;
            // Type 2: the camera control is redrawn, and non-starters get a toast.
            case 2:
                if (sipCall1 == null) {
                    Log.w(TAG, "current call is null");
                    return;
                }
                if (!sipCall1.akeyCallId.equals(event.callId)) {
                    Log.w(TAG, "not current call,cur id:" + sipCall1.akeyCallId + ",other id:" + event.callId);
                    return;
                }
                refreshVideoCameraView();

                if (sipCall1.getCallUsername().equals(AppConfigManager.getInstance().getUsername())) {
                    Log.w(TAG, "i'm caller ignore v  toast");
                    return;
                }

                if (TextUtils.isEmpty(name)) {
                    return;
                } else {
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.x_voip_video_ctrl_hint), name));
                }
                break;
            // Type 4 replays a CallInfo update; with no current call, the screen just finishes.
            case 4:
                try {
                    Log.i(TAG, "call state update");
                    if (sipCall1 != null) {
                        updateCallState(event.callInfo);
                    } else {
                        normalFinish = true;
                        finish();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 8:

                // No break: type 8 records that a member joined, then falls through to the member
                // refresh of type 9.
                hadOneJoined = true;
            case 9:
                if (sipCall1 != null) {
                    if (mAudioMemberAdapter != null) mAudioMemberAdapter.refreshData(sipCall1.getCallPartyInConference(true)); //更新成员列表
                } else {
                    Log.w(TAG, "conference is null");
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.voip_conf_gone)));
                    normalFinish = true;
                    finish();
                }
                break;
            // Type 100 re-queries the MCU members; type 101 redraws the grid from the current
            // call.
            case 100:
                periodRefreshConfMembers();
                break;
            case 101:
                try {
                    if (sipCall1 != null) {
                        mAudioMemberAdapter.refreshData(sipCall1.getCallPartyInConference(true));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            // Types 5 to 7, 10, 12, 13 and 14 each post a toast and finish; 14 uses the server's
            // description text.
            case 5:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.offline_pls_try_later)));
                normalFinish = true;
                finish();
                break;
            case 6:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.server_error_try_later)));
                normalFinish = true;
                finish();
                break;
            case 7:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.call_timeout)));
                normalFinish = true;
                finish();
                break;
            case 10:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.network_unreachable_call_disconnect_auto));
                normalFinish = true;
                finish();
                break;
            // Type 11 refreshes the whole screen without finishing.
            case 11:
                refreshUI();
                break;
            case 12:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.other_app_accept));
                normalFinish = true;
                finish();
                break;
            case 13:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.not_support_server));
                normalFinish = true;
                finish();
                break;
            case 14:
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(event.description));
                normalFinish = true;
                finish();
                break;
            default:
                break;
        }
    }


    /**
     * Reconciles the member list with the MCU's list of entered users. Known parties are kept.
     * Unknown ones get an in-room CallParty entry and an entry toast if a profile can be loaded,
     * and are flagged caller when they match the call's username. Users with no profile are left
     * out. Example: server [a, b, x] with x new and loadable adds x and passes [a, b, x]; if x
     * cannot be loaded, it passes [a, b].
     */
    private void periodRefreshConfMembers() {
        Log.i(TAG, "periodically query mcu members and refresh the call screen.");
        Observable<ArrayList<String>> observable = VoIpManager.getInstance().queryMCUMember();
        observable.subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<ArrayList<String>>() {
            @Override
            public void onNext(ArrayList<String> arrayStr) {
                Log.i(TAG, "query entered members: " + arrayStr);
                SipCall call = VoIpManager.getInstance().getmCurrentCall();
                ArrayList<String> copyList = new ArrayList<String>();

                if (call != null) {
                    for (String usernameForPerson : arrayStr) {
                        CallParty callParty = call.getCallParty(usernameForPerson);
                        if (callParty == null) {
                            // 新进入的成员，补充到会议成员列表
                            Log.w(TAG, "cannot find call party: " + usernameForPerson);
                            User user = UserManager.getInstance().getUserByName(usernameForPerson, true);
                            if (user != null) {
                                CallParty newParty = new CallParty();
                                newParty.nick = user.getNickName();
                                newParty.name = user.getName();
                                newParty.setInRoom(true);
                                if (call.getCallUsername().equals(newParty.name)) {
                                    newParty.setCaller(true);
                                }
                                call.callees.add(newParty);
                                copyList.add(usernameForPerson);
                                Log.w(TAG, "find a new member entered: " + user.getName());
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(String.format(ChatDataUtils.getStrByResId(R.string.x_enter_conf), newParty.nick)));
                            } else {
                                Log.w(TAG, "cannot get user: " + usernameForPerson);
                            }
                        } else {
                            copyList.add(usernameForPerson);
                        }
                    }
                    // The reconciled list updates in-room state, then the grid is redrawn.
                    call.refreshConferenceStatus(copyList, true);
                    mAudioMemberAdapter.refreshData(call.getCallPartyInConference(true));
                }
            }

            @Override
            public void onComplete() {

            }
        });
    }

    /**
     * Ends the session when the removed user is either side of this call.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MemberRemovedEvent event) {
        User user = event.user;
        String username = user.getName();
        if (username.equals(mCalleeUsername) || username.equals(mCallerUsername)) {
            forceStopSipSession(mCalleeUsername, false);
        }
    }

    /**
     * The Class RecyclerAdapter.
     */
    public static class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.VHolder> {

        private String TAG = "RecyclerAdapter";
        /**
         * The context.
         */
        private Context mContext;
        /**
         * The list given to the constructor is kept, and refreshData clears and refills that same
         * list in place instead of swapping the reference.
         */
        private ArrayList<CallParty> mList;
        public View.OnLongClickListener mLongClick;

        public RecyclerAdapter(Context context, ArrayList<CallParty> list) {
            mContext = context;
            mList = list;
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            int count = mList == null ? 0 : mList.size();
            return count;
        }

        /**
         * Refresh data.
         *
         * @param list the list
         */
        public void refreshData(ArrayList<CallParty> list) {
            // A null list is rejected with a log, while an empty list clears the grid.
            if (list == null) {
                Log.w(TAG, "illegal data pls check your list");
                return;
            }
            mList.clear();
            mList.addAll(list);
            notifyDataSetChanged();
        }

        @Override
        public VHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mContext);
            View view = inflater.inflate(R.layout.circle_avatar_layout, parent, false);
            return new VHolder(view);
        }

        /**
         * The user's own entry shows their profile avatar and the me label, and a member without a
         * local profile gets an empty name. The caller's name is green and all others white.
         */
        @Override
        public void onBindViewHolder(VHolder viewHolder, int position) {
            CallParty callParty = mList.get(position);

            String username = callParty.name;
            User user = UserManager.getInstance().getUserInfoByName(username);

            if (user != null) {
                if (AppConfigManager.getInstance().getUsername().equals(user.getName())) {
                    User userMe = UserManager.getInstance().getUserMe();
                    GlideImageManager.getInstance().displayUserAvatar(userMe, viewHolder.avatar);
                    viewHolder.nameTxt.setText(ResourceUtils.getString(mContext, R.string.me));
                } else {
                    GlideImageManager.getInstance().displayUserAvatar(user, viewHolder.avatar);
                    viewHolder.nameTxt.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user));
                }
            } else {
                viewHolder.nameTxt.setText("");
            }

            if (callParty.isCaller()) {
                GardeRexUtils.setTextColor(viewHolder.nameTxt, R.color.main_green);
            } else {
                GardeRexUtils.setTextColor(viewHolder.nameTxt, R.color.white);
            }

            // In-room members show no status. For others, the status depends on the time since
            // receivedTime. For example, 61 s is neither under 60 000 ms nor over 62 000 ms, so
            // the busy text shows. It changes only when the item is rebound, such as after
            // refreshData.
            if (callParty.isInRoom()) {
                viewHolder.status.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.status.setVisibility(View.VISIBLE);
                long diffTime = System.currentTimeMillis() - callParty.receivedTime;

                // 呼叫中 60 秒内显示正在呼叫，62 秒后隐藏，之间显示忙
                if (diffTime < 60 * 1000) {
                    viewHolder.status.setText(ResourceUtils.getString(mContext, R.string.lng_sipmcu_outgoning));
                } else if (diffTime > 62 * 1000) {
                    viewHolder.status.setVisibility(View.INVISIBLE);
                } else {
                    viewHolder.status.setText(ResourceUtils.getString(mContext, R.string.lng_sipmcu_peerbusy));
                }
            }

            viewHolder.itemView.setTag(callParty);
        }

        /**
         * The Class VHolder.
         */
        public static class VHolder extends RecyclerView.ViewHolder {
            /**
             * The avatar.
             */
            public CircleImageView avatar;
            /**
             * The name txt.
             */
            public TextView nameTxt;
            public TextView status;
            /**
             * The same object as RecyclerView.ViewHolder.itemView, kept in a public field of the
             * same name.
             */
            public View itemView;

            /**
             * Instantiates a new v holder.
             *
             * @param itemView the item view
             */
            public VHolder(View itemView) {
                super(itemView);
                this.itemView = itemView;
                avatar = itemView.findViewById(R.id.group_element_avatar_img);
                nameTxt = itemView.findViewById(R.id.group_element_nickname);
                status = itemView.findViewById(R.id.group_element_status);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final MuteLocalEvent event) {
        // Simulates a tap on the mute control, then posts a type 1 event for the current call. The
        // mute views then refresh through the same path as remote mute changes. With no call,
        // nothing is posted.
        mMuteView.performClick();
        SipCall sipCall1 = VoIpManager.getInstance().getmCurrentCall();
        if (sipCall1 == null) {
            return;
        }

        EventBusUtils.sendEvent(new AKSipCallEvent(1, sipCall1.akeyCallId, "mute-local"));
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final CallNotFoundEvent event) {
        // Shows the not-found text, then one second later taps the iv_hung view, so the call ends
        // through that view's click handling.
        updateStateText(ResourceUtils.getString(context, R.string.voip_state_not_found));
        Observable.timer(1, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                findViewById(R.id.iv_hung).performClick();
            }
        });
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final NormalFinishEvent event) {
        // Marks the finish as intentional, so onDestroy does not reopen a call-less floating
        // window.
        normalFinish = true;
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final FinishCallByTipsEvent event) {
        // The sticky event is removed on receipt. The call is hung up when the event's group name
        // starts with the call's group name, for example call group g1 and event group g1abc.
        // Calls without a group are left alone.
        EventBus.getDefault().removeStickyEvent(event);
        SipCall call = VoIpManager.getInstance().getmCurrentCall();
        if (call != null && !TextUtils.isEmpty(call.simpleGroupName) && event.getGroupSimpleName().startsWith(call.simpleGroupName)) {
            Log.i(TAG, "FinishCallByTips " + call.simpleGroupName + "**" + event.getGroupSimpleName());
            normalHangupCall(call);
            finish();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ToastMessageEvent event) {
        getIBaseActivity().showToast(event.getDes());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent reads see the new extras. Only the purpose is re-read;
        // isP2PCall, isVideo and the usernames keep their onCreate values.
        setIntent(intent);
        mPurpose = getIntent().getStringExtra("start_purpose");
        Log.i(TAG, "on new intent,purpose:" + mPurpose);
        refreshUI();
    }

    /**
     * Applies a pjsip CallInfo snapshot. Role 0 hides accept, and the last status code drives the
     * state text. The numeric state picks the follow-up: 4 refreshes the connected layout for
     * one-to-one calls only, 3 restores the control bar for the callee, 5 hides accept and
     * refreshes, and 6 handles disconnect. If the status code cannot be read, nothing after it
     * runs.
     */
    private void updateCallState(CallInfo ci) {

        if (ci.getRole() == 0) {
            handleAcceptBtnInvisible();
        }
        int lastStatusCode;
        try {
            lastStatusCode = ci.getLastStatusCode();
        } catch (Exception e) {
            e.printStackTrace();
            Log.w(TAG, "we get last status code failed");
            return;
        }
        Log.i(TAG, "check ci state:" + ci.getState() + ",ci state text:" + ci.getStateText() + ",last status code:" + lastStatusCode + ",last reason:" + ci.getLastReason());
        handleStateChanged(lastStatusCode);

        if (ci.getState() == 4) {
            if (isP2PCall) {
                refreshViewAfterAccept();
            }
        } else if (ci.getState() == 3) {
            SipCall sipCall1 = VoIpManager.getInstance().getmCurrentCall();
            if (sipCall1 != null && sipCall1.getCalleeUsername().equals(AppConfigManager.getInstance().getUsername())) {
                refreshControlBar(false);
            }
        } else if (ci.getState() == 5) {
            handleAcceptBtnInvisible();
            refreshViewAfterAccept();
        } else if (ci.getState() == 6) {
            // 通话已断开
            SipCall sipCall1 = VoIpManager.getInstance().getmCurrentCall();
            // A disconnected conference is torn down here: media is stopped, the call invalidated
            // and cleared from VoIpManager.
            if (sipCall1 != null) {
                if (sipCall1.isConference) {
                    sipCall1.stopMedia();
                    sipCall1.setCallValid(false);
                    VoIpManager.getInstance().setCurrentCall(null);
                }
            }

            // A 404 keeps the screen up for handleStateChanged's two-second not-found delay. Any
            // other disconnect finishes now, unless stopFinish leaves that to the no-answer
            // dialog.
            if (404 == lastStatusCode) {
                handleStateChanged(lastStatusCode);
            } else {
                if (stopFinish) {
                    return;
                }
                normalFinish = true;
                finish();
            }
        }
    }

    /**
     * Maps standard SIP response codes to the state line: 100 trying, 180 ringing, 403 forbidden,
     * 486 busy here with a toast, 603 the passive-cancel text, 404 not found followed by a finish
     * two seconds later, and 500 server error. Any other code clears the text.
     */
    @SuppressLint("CheckResult")
    private void handleStateChanged(int lastStatusCode) {
        // SIP 状态码
        if (100 == lastStatusCode) {
            // Code 100 shows the trying text when this user started or placed the call, and the
            // incoming invite text otherwise. Without a call, isSelf stays false.
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            boolean isSelf = false;
            if (currentCall != null) {
                String myUsername = AppConfigManager.getInstance().getUsername();
                boolean isTargetUsername = myUsername.equals(currentCall.getCallUsername());
                boolean isCaller = myUsername.equals(currentCall.getCaller());
                isSelf = isTargetUsername | isCaller;
            }
            updateStateText(ResourceUtils.getString(context, isSelf ? R.string.voip_state_trying : R.string.invite_call));
        } else if (180 == lastStatusCode) {
            SipCall currentCall = VoIpManager.getInstance().getmCurrentCall();
            String currentSelfName = AppConfigManager.getInstance().getUsername();
            // Conference calls, and calls this user neither started nor placed, show the invite
            // text; the user's own call shows ringing.
            if (currentCall.isConference || (!currentSelfName.equals(currentCall.getCallUsername()) && !currentSelfName.equals(currentCall.getCaller()))) {
                updateStateText(ResourceUtils.getString(context, R.string.invite_call));
            } else {
                updateStateText(ResourceUtils.getString(context, R.string.voip_state_ringing));
            }
        } else if (403 == lastStatusCode) {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_forbidden));
        } else if (486 == lastStatusCode) {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_busyhere));
            getIBaseActivity().showToast(R.string.voip_state_busyhere);
        } else if (603 == lastStatusCode) {
            updateStateText(ResourceUtils.getString(context, R.string.passitive_cancel));
        } else if (404 == lastStatusCode) {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_not_found));
            Observable.timer(2, TimeUnit.SECONDS, Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe((aLong) -> {
                normalFinish = true;
                finish();
            });
        } else if (500 == lastStatusCode) {
            updateStateText(ResourceUtils.getString(context, R.string.voip_state_internal_server_error));
        } else {
            updateStateText("");
        }

    }

    /**
     * Adds a leading "u" to the callee name when it is missing: "123" becomes "u123", "u123"
     * stays, and null is left as is.
     */
    private void correctCalledName() {
        if (mCalleeUsername == null) {
            return;
        }
        if (!mCalleeUsername.startsWith("u")) {
            mCalleeUsername = "u" + mCalleeUsername;
        }
    }

    /**
     * Back never closes the screen directly. It is swallowed when the float button is hidden, and
     * otherwise behaves like tapping collapse. Other keys get the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            Log.w(TAG, "on key back down.");
            if (!showFloatButton) {
                return true;
            }
            colapsoClick(floatButton);
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }
}
