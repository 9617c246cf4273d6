/*
 * Runs the screen for a multi-party or P2P audio/video call. It uses the cn.tee3.avd Room, MAudio,
 * MVideo and MScreen objects held by VoIpManager's current ThreeTeeCall. onCreate reads the intent
 * purpose, and initVariables then waits for an accept tap, joins a conference and sends MCU
 * invites, or resumes an active call; handleJoinSuccess opens the microphone and camera and
 * subscribes streams. SDK listeners pass subscribe results to attachRender, which fills one of
 * four T3VideoView tiles, and each attach or detach re-runs controlVideoViewByVideoCount to lay
 * the tiles out for the window mode. Ending goes through forceStopVideoCall, and finish hands the
 * big tile's stream to a float window.
 */
package org.pjsip.pjsua2.app;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.IQException;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.VideoSubscribeActivity;
import ak.im.ui.activity.IBaseActivity;
import im.ui.view.CircleImageView;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ScreenUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import cn.tee3.avd.Device;
import cn.tee3.avd.MAudio;
import cn.tee3.avd.MScreen;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import cn.tee3.avd.RoomInfo;
import cn.tee3.avd.VideoRenderer;

import com.asim.protobuf.Garderex;

import display.DisplayNameUtil;

import app.event.FinishSameNameActivityEvent;
import event.GroupFinishEvent;
import event.HandsfreeResetEvent;
import app.event.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.RxObserver;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ThreeTeeCallActivity extends ActivitySupport {
    private String TAG = "ThreeTeeCallActivity";
    /**
     * Pixel heights read from dimens in initVariables; the layout maths subtracts them from the
     * screen height, and hiding the control bar shifts views by mControlBarHeight.
     */
    private int mTitleBarHeight;
    private int mControlBarHeight;
    private RelativeLayout mRootView;
    private View mTitleView;
    private View mWindowSwitch;
    /**
     * Tile that fills the area under the title bar in MODE_1 and takes whichever stream is swapped
     * in by switchVideoRender; its stream id is handed to the float window in finish.
     */
    private T3VideoView mCanBigVideoView;
    private CircleImageView mAvatar;
    private T3VideoView mVideoView1;
    private T3VideoView mVideoView2;
    private T3VideoView mVideoView3;
    private View mAccept;
    private TextView mInviteHintTxt;
    private TextView mVideoCallees;
    private TextView mNicknameTxt;
    private View mInviteMemberView;

    private ImageView mVideoManageBtn;
    private View mHandsfreeView;
    private View mVideoCameraView;
    private View mMuteView;
    private ImageView handsfreeBtn;
    private TextView handsfressTxt;

    private TextView mTimerTxt;
    private View mControlBar;
    private View mColapsoView;
    private TextView mTitleTxt;
    private String mPurpose;

    /**
     * Filled in initView in a fixed order: big tile, then tiles 1, 2 and 3. This order sets which
     * free tile is picked first, which busy tile is promoted, and the child index each view gets
     * in mRootView.
     */
    private ArrayList<T3VideoView> mVideoViewList = new ArrayList<>(4);

    /**
     * Time in milliseconds of the last click accepted by checkClick; it is not updated for
     * rejected clicks.
     */
    private long mClickTime = 0;
    /**
     * MODE_1 means one big tile plus a row of small tiles; MODE_2 means an equal grid. initMVideo
     * reloads it from the call, and windowModeSwitch writes it back so a reopened screen keeps the
     * same mode.
     */
    private int mCurrentWindowMode = ThreeTeeCall.MODE_1;

    /**
     * Fires on ACTION_CLOSE_SYSTEM_DIALOGS, registered in onCreate. It only acts when the overlay
     * permission is missing, offering a snackbar link to the floating-window settings.
     */
    private BroadcastReceiver mHomeClick = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Without this permission the float window shown from finish cannot appear, so the
            // user is prompted here.
            if (!getIBaseActivity().ownFloatWindowPermission()) {
                getIBaseActivity().showSnackBar(ResourceUtils.getString(context, R.string.permission_deny_float_window), ResourceUtils.getString(context, R.string.go_setting), v -> getIBaseActivity().gotoFloatingWindowSettings());
            }
        }
    };
    /**
     * Cleared when another instance of this activity replaces this one, so onStop does not post
     * the ongoing-call notice a second time.
     */
    boolean needDispatchNotice = true;

    /**
     * video api
     */
    Room room;
    MAudio maudio;
    /**
     * Pending auto-hide timer for the control bar; hideControlBar disposes the old one before
     * arming a new one, so only the latest request runs.
     */
    private RxObserver stopObs;
    MVideo mvideo;
    MScreen mscreen;
    /**
     * Called from the camera onSubscribeResult; initMVideo sets it to a handler that only logs.
     */
    OnRemoteVideoStatus onvideosubed;
    /**
     * User's chosen speaker state, kept apart from the SDK value so it can be restored when the
     * phone state returns to idle after a GSM call rang.
     */
    private boolean isHandFree = true;
    /**
     * Invite timeout observer built once by startInviteTimeout and disposed by
     * cancelInviteTimeoutTask.
     */
    private RxObserver mConferenceInviteTimeOutSub;
    /**
     * Both flags suppress the missing-overlay-permission toast in finish, because the user hung up
     * or the P2P invite timed out.
     */
    boolean isWantToHungUp = false;
    boolean isP2PCallerTimeout = false;

    private MAudio.Listener mAudioListener = new MAudio.Listener() {
        @Override
        public void onMicrophoneStatusNotify(Device.DeviceStatus deviceStatus, String id) {
            // Maps SDK microphone states to the call's per-user audio flag: muted, ready and none
            // count as silent, published counts as speaking, and any other status leaves the flag
            // as it was.
            ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            Log.i(TAG, "microphone state changed,name:" + id + ",id:" + id + ",status:" + deviceStatus);
            if (deviceStatus == Device.DeviceStatus.muted || deviceStatus == Device.DeviceStatus.ready || deviceStatus == Device.DeviceStatus.none) {
                threeTeeCall.setUserOutputAudio(id, false);
            } else if (deviceStatus == Device.DeviceStatus.published) {
                threeTeeCall.setUserOutputAudio(id, true);
            }
        }

        @Override
        public void onCloseMicrophoneResult(int result) {

        }


        @Override
        public void onOpenMicrophoneResult(int result) {

        }

        @Override
        public void onAudioLevelMonitorNotify(MAudio.AudioInfo audioInfo) {
        }
    };
    private MVideo.Listener mVideoListener = new MVideo.Listener() {
        @Override
        public void onPublishCameraNotify(MVideo.Camera camera) {
            Log.i(TAG, "onPublishCameraNotify");
            subscribeVideo(camera);
        }

        @Override
        public void onUnpublishCameraNotify(MVideo.Camera camera) {
            Log.i(TAG, "onUnpublishCameraNotify:" + camera);
            // Unsubscribing alone would leave the tile bound, so unsubscribeVideo also detaches
            // the render and promotes another tile into the big slot if needed.
            unsubscribeVideo(camera);
        }

        @Override
        public void onPublishLocalResult(int i, String fromId) {
            android.util.Log.i(TAG, "onPublishLocalResult:" + i + ",fromId=" + fromId);
        }

        @Override
        public void onSubscribeResult(int result, String fromId) {
            Log.i(TAG, "onSubscribeResult:" + result + ",from id:" + fromId);
            attachRender(fromId);
            if (onvideosubed != null) {
                onvideosubed.onVideoSubscribeStatus(true, fromId);
            }
        }

        @Override
        public void onUnsubscribeResult(int result, String fromId) {
            Log.i(TAG, "onUnsubscribeResult:" + result + ",from id:" + fromId);
        }

        @Override
        public void onCameraStatusNotify(Device.DeviceStatus state, String fromId) {
            Log.i(TAG, "onCameraStatusNotify:" + state + ",form id:" + fromId);
        }

        @Override
        public void onCameraDataNotify(int videowidth, String videheight, String videofps) {
            Log.i(TAG, "onCameraDataNotify:" + videowidth + "," + videheight + ",form id:" + videofps);
        }

        @Override
        public void onUnpublishLocalResult(int result, String id) {
            Log.i(TAG, "un-publish local result");
        }
    };

    private MScreen.Listener mScreenListener = new MScreen.Listener() {
        @Override
        public void onPublishScreenNotify(MScreen.ScreenWindow window) {
            // Screen shares go through the same subscribeVideo and attachRender path as cameras,
            // so they compete for the same four tiles.
            Log.i(TAG, "onPublishScreenNotify:" + window);
            subscribeVideo(window);
        }

        @Override
        public void onUnpublishScreenNotify(MScreen.ScreenWindow window) {
            Log.i(TAG, "onUnpublishScreenNotify:" + window);
            unsubscribeVideo(window);
        }

        @Override
        public void onSubscribeResult(int result, String fromId) {
            Log.i(TAG, "onSubscribeResult,from id:" + fromId + ",result:" + result);
            attachRender(fromId);
        }

        @Override
        public void onUnsubscribeResult(int result, String tag) {
            Log.i(TAG, "onUnsubscribeResult,from id:" + tag + ",result:" + result);
        }

        @Override
        public void onScreenStatusNotify(Device.DeviceStatus state, String fromId) {
            Log.i(TAG, "onScreenStatusNotify");
        }

        @Override
        public void onScreenDataNotify(int videowidth, String videheight, String videofps) {
            Log.i(TAG, "onScreenDataNotify,level=" + videowidth + ",description=" + videheight + ",fromId=" + videofps);
        }
    };

    private Room.Listener mRoomListener = new Room.Listener() {

        @Override
        public void onJoinResult(int result) {

        }

        @Override
        public void onRoomStatusNotify(RoomInfo.RoomStatus status) {

        }

        @Override
        public void onConnectionStatus(Room.ConnectionStatus status) {
            Log.i(TAG, "check connectionStatus:" + status.name());
            // Only connectFailed ends the call; other connection states are logged and ignored.
            if (status == Room.ConnectionStatus.connectFailed) {
                getIBaseActivity().showToast(R.string.bad_net_video_will_terminate);
                forceStopVideoCall();
            }
        }

        @Override
        public void onLeaveIndication(int reason, String userId) {
            Log.i(TAG, "leave reason:" + reason + ",user id:" + userId);
            // A leave notice carrying this account's own username means the session moved to
            // another device, so the user can rejoin the same room or exit.
            if (AppConfigManager.getInstance().getUsername().equals(userId)) {
                AKeyDialog dialog = new AKeyDialog(ThreeTeeCallActivity.this);
                dialog.setTip(ResourceUtils.getString(context, R.string.conf_handled_in_other_device_hint)).setCanceledOnTouchOutside(false);
                dialog.setNegativeButton(ResourceUtils.getString(context, R.string.join_conf_agian), v -> {
                    // On a zero result the existing tiles are cleared first and handleJoinSuccess
                    // runs again as a direct join, so the microphone, camera and default streams
                    // are set up from scratch.
                    VoIpManager.getInstance().joinConference(room.getRoomId(), result -> {
                        if (result != 0) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.join_failed));
                        } else {
                            detachAll();
                            handleJoinSuccess(false);
                            dialog.dismiss();
                        }
                    }, new WeakReference<>(ThreeTeeCallActivity.this));
                });
                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.exit), v -> {
                    forceStopVideoCall();
                    dialog.dismiss();
                });
                dialog.show();
            }
            // This runs for every leaving user, including this account, so the call's member state
            // is updated even while the rejoin dialog is open.
            VoIpManager.getInstance().getCurrentThreeTeeCall().handleUserLeaveEvent(userId);
            Log.i(TAG, "check video owner:" + mvideo.getOwnerName(userId));
        }

        @Override
        public void onPrivateData(byte[] data, int length, String fromId) {

        }

        @Override
        public void onPublicData(byte[] data, int length, String fromId) {

        }

        @Override
        public void onAppDataNotify(String key, String value) {

        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Registered before super.onCreate so events posted during creation already reach this
        // instance; onDestroy unregisters it.
        EventBus.getDefault().register(this);
        // requestWindowFeature has to run before any content is set, so it comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
        doNotRefreshTitle = true;
        // Lets an incoming call show over the lock screen and wake the display, and keeps the
        // screen on for the whole call.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_cal_three_tee);
        GardeRexUtils.registerNewReceiver(this, mHomeClick, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
        // The purpose has to be read before startCreateAnimation and initVariables, because both
        // branch on it.
        mPurpose = getIntent().getStringExtra("purpose");
        if (getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
            // When the screen was opened from the notice, this asks other instances to finish; the
            // receiving handler ignores the event sent by its own sender.
            EventBusUtils.sendEvent(new FinishSameNameActivityEvent(this));
        }
        startCreateAnimation();
        // initView has to run before initVariables and refreshUI, because those set text and
        // visibility on the views it looks up.
        initView();
        initVariables();
        refreshUI();
        getIBaseActivity().initBluetooth();
    }


    @Override
    public void startCreateAnimation() {
        // Only incoming-call and active-call launches play the base entry animation; conference
        // joins open without it.
        if (BroadcastActions.PURPOSE_INCOMING_CALL.equals(mPurpose) || BroadcastActions.PURPOSE_ACTIVE_CALL.equals(mPurpose)) {
            super.startCreateAnimation();
        }

    }


    /**
     * Binds the SDK objects for the current call and installs listeners. Room, video and audio
     * objects already stored on the ThreeTeeCall are reused, so a reopened screen shares them;
     * missing ones are obtained and stored back. Calling it again is a no-op once mvideo and
     * mscreen are both set, which matters because the join listener, acceptCall and the
     * active-call path all call it.
     */
    private void initMVideo() {
        if (mvideo != null && mscreen != null) {
            Log.w(TAG, "video and screen is not null");
            return;
        }
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // Without a current call there is nothing to render, so the activity closes.
        if(threeTeeCall == null) {
            finish();
            return;
        }
        // A Room cached on the call is reused; otherwise Room.obtain creates one for the room id,
        // and a null result closes the screen.
        if (threeTeeCall.getRoom() != null) {
            room = threeTeeCall.getRoom();
        } else {
            room = Room.obtain(threeTeeCall.getRoomId());
            if (room == null) {
                Log.w(TAG, "can't get room finish");
                finish();
                return;
            }
            threeTeeCall.setRoom(room);
        }

        if (threeTeeCall.getVideo() != null) {
            mvideo = threeTeeCall.getVideo();
        } else {
            mvideo = MVideo.getVideo(room);
            threeTeeCall.setVideo(mvideo);
        }

        if (threeTeeCall.getAudio() != null) {
            maudio = threeTeeCall.getAudio();
        } else {
            maudio = MAudio.getAudio(room);
            threeTeeCall.setAudio(maudio);
        }
        // Restores the layout mode the call last used, for example MODE_2 chosen before the screen
        // was collapsed.
        mCurrentWindowMode = threeTeeCall.getWindowMode();
        VideoRenderer.ScalingType scalingType = VideoRenderer.ScalingType.Scale_Aspect_Fit;
        onvideosubed = (suscribeType, fromId) -> {
            Log.i(TAG, "is subed:" + suscribeType + ",from id:" + fromId);
        };
        // Every tile starts with aspect-fit scaling; controlVideoViewByVideoCount later switches
        // to Scale_Aspect_Full for MODE_2.
        for (T3VideoView videoView : mVideoViewList) {
            videoView.getRender().setScalingType(scalingType);
        }

        maudio.setListener(mAudioListener);
        mvideo.setListener(mVideoListener);
        // The screen-share module is not cached on the call and is obtained fresh from the room
        // here.
        mscreen = MScreen.getScreen(room);
        mscreen.setListener(mScreenListener);
        // The layout-switch button is shown only in MODE_1; in MODE_2 a tap on any tile switches
        // back instead.
        if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
            mWindowSwitch.setVisibility(View.VISIBLE);
        } else {
            mWindowSwitch.setVisibility(View.GONE);
        }
        // The room listener is installed last, after the audio, video and screen objects it uses
        // are bound.
        room.setListener(mRoomListener);
    }

    private void initVariables() {
        mTitleBarHeight = (int) getResources().getDimension(R.dimen.voip_title_bar_height);
        mControlBarHeight = (int) getResources().getDimension(R.dimen.voip_control_bar_height);
        // Incoming calls only arm the invite timeout here; joining happens later in acceptCall.
        if (BroadcastActions.PURPOSE_INCOMING_CALL.equals(mPurpose)) {
            startInviteTimeout();
        } else if (BroadcastActions.PURPOSE_CONFERENCE_JOIN.equals(mPurpose)) {
            // Conference-join flow: arm the timeout, show connecting text, send the invite,
            // register the join callback, then schedule the room. The callback is registered
            // before scheduleRoom so the join result cannot be missed.
            startInviteTimeout();
            mInviteHintTxt.setText(ResourceUtils.getString(context, R.string.connecting));
            VoIpManager.getInstance().sendThreeTeeConfInvite();
            VoIpManager.getInstance().setJoinResultListener((result, fromId) -> {
                final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                // A P2P call keeps the timeout running so the caller still hangs up if the callee
                // never enters; refreshViewAfterConnected cancels it once the callee has entered.
                if (threeTeeCall == null || !threeTeeCall.isP2P()) {
                    cancelInviteTimeoutTask();
                }
                initMVideo();
                if (threeTeeCall == null) {
                    Log.w(TAG, "call is null");
                    return;
                }
                // The join result is checked against zero; any other code leaves the screen in its
                // connecting state.
                VoIpManager.getInstance().joinConference(threeTeeCall.getRoomId(), new Room.JoinResultListener() {
                    @Override
                    public void onJoinResult(int result) {
                        Log.i(TAG, "check result:" + result);
                        if (result != 0) {
                            return;
                        }
                        ArrayList<String> pureNameList = new ArrayList<>();
                        final ArrayList<CallParty> list = threeTeeCall.getList();
                        // Builds the invite list from every party except the caller. For example,
                        // parties alice (caller), bob and carol give [bob, carol].
                        for (CallParty callParty : list) {
                            if (callParty.name.equals(threeTeeCall.getCaller())) {
                                continue;
                            }
                            pureNameList.add(callParty.name);
                        }
                        Garderex.McuType type;
                        // Chooses the MCU type: video P2P when the call is video and P2P, plain
                        // video MCU when it is video only, and audio MCU otherwise.
                        if (threeTeeCall.isVideo()) {
                            type = threeTeeCall.isP2P() ? Garderex.McuType.VideoMcu_p2p : Garderex.McuType.VideoMcu;
                        } else {
                            type = Garderex.McuType.AudioMcu;
                        }
                        // The same names are passed as two separate list copies.
                        VoIpManager.getInstance().sendMCUInvite(threeTeeCall.getRoomId(), pureNameList,
                                new ArrayList<>(pureNameList), type, threeTeeCall.getSimpleName()).subscribe(new RxObserver<Garderex.McuInviteResponse>() {
                            @Override
                            public void onError(Throwable e) {
                                e.printStackTrace();
                                // IQException errors go to the shared handler; other errors are
                                // only logged.
                                if (e instanceof IQException) {
                                    GardeRexUtils.handleIQException((IQException) e);
                                } else {
                                    Log.w(TAG, "some error do not hint");
                                }
                            }

                            @Override
                            public void onNext(Garderex.McuInviteResponse response) {
                                Log.i(TAG, "normal");
                            }
                        });
                        // true tells handleJoinSuccess not to cancel the invite timeout; the P2P
                        // check above already decides that.
                        handleJoinSuccess(true);
                    }
                }, new WeakReference<>(this));
            });
            VoIpManager.getInstance().scheduleRoom();
        } else if (BroadcastActions.PURPOSE_ACTIVE_CALL.equals(mPurpose)) {
            initMVideo();
            final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
            if (threeTeeCall != null && threeTeeCall.isP2P()) {
                mVideoManageBtn.setVisibility(View.GONE);
            } else if (threeTeeCall != null && !threeTeeCall.isP2P()) {
                mVideoManageBtn.setVisibility(View.VISIBLE);
            }
            for (Device published : mvideo.getPublishedCameras()) {
                attachRender(published.getId());
            }
        }
    }

    /**
     * Binds a stream to the first free tile. Ids that already own a tile are skipped, so duplicate
     * subscribe results do nothing. The two bitrate values, 800 000 and 1 200 000, are applied
     * before the tile check, so they are set even when no tile is free and the overload below
     * returns.
     */
    private void attachRender(String videoId) {
        if (getUsedRender().containsKey(videoId)) {
            Log.w(TAG, "had in render list so ignore it");
            return;
        }
        T3VideoView freeRender = getFreeRender();
        mvideo.setVideoBitrate(videoId, 800 * 1000, 1200 * 1000);
        attachRender(freeRender, videoId);
    }

    /**
     * Does the actual binding: looks up the stream owner's display name for the tile label,
     * attaches the SDK renderer, and re-lays out all tiles. It then records the id on the call and
     * marks the owner as sending video. A null tile or empty id is logged and ignored, which is
     * what happens when switchVideoRender moves an empty big tile.
     */
    private void attachRender(T3VideoView freeRender, String videoId) {
        if (freeRender == null || TextUtils.isEmpty(videoId)) {
            Log.w(TAG, "has no free render or empty video id:" + videoId);
            return;
        }
        Log.i(TAG, "has free render:" + freeRender + ",video id:" + videoId);
        Log.i(TAG, "check t3 view (w , h) :(" + freeRender.getWidth() + ",:" + freeRender.getHeight() + ")");
        VideoRenderer render = freeRender.getRender();
        String ownerName = mvideo.getOwnerName(videoId);
        User userInfo = UserManager.getInstance().getUserInfoByName(ownerName);
        freeRender.setVideo(videoId, userInfo != null ? DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userInfo) : null);
        mvideo.attachRender(videoId, render);
        // The layout depends on how many tiles hold video, so it is recomputed after each new
        // binding.
        controlVideoViewByVideoCount(getUsedRenderCount());
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            Log.w(TAG, "empty call need check code");
            return;
        }
        threeTeeCall.addSubscribedVideoId(videoId, ownerName);
        threeTeeCall.setUserOutputVideo(ownerName, true);
    }


    /**
     * Returns the tiles whose current stream id is not in newVideoIdList, checked in the order
     * big, 1, 2, 3. handleSelectedVideoList detaches these tiles and reuses them for newly
     * selected streams.
     */
    public ArrayList<T3VideoView> getDeprecatedVideoView(ArrayList<String> newVideoIdList) {
        ArrayList<T3VideoView> resultList = new ArrayList<>();
        if (!newVideoIdList.contains(mCanBigVideoView.getVideoId()))
            resultList.add(mCanBigVideoView);
        if (!newVideoIdList.contains(mVideoView1.getVideoId())) resultList.add(mVideoView1);
        if (!newVideoIdList.contains(mVideoView2.getVideoId())) resultList.add(mVideoView2);
        if (!newVideoIdList.contains(mVideoView3.getVideoId())) resultList.add(mVideoView3);
        return resultList;
    }

    private void initView() {
        mRootView = findViewById(R.id.root_view);
        mTitleView = findViewById(R.id.voip_title_view);
        mWindowSwitch = findViewById(R.id.tv_window_switch);
        mWindowSwitch.setOnClickListener(v -> windowModeSwitch());
        mControlBar = findViewById(R.id.voip_control_bar);
        mTitleTxt = findViewById(R.id.voip_title_txt);
        mCanBigVideoView = findViewById(R.id.surfaceIncomingVideo);
        mVideoView1 = findViewById(R.id.surfacePreviewCapture);
        mVideoView2 = findViewById(R.id.t3videoview2);
        mVideoView3 = findViewById(R.id.t3videoview3);

        // The add order fixes the priority used by getFreeRender, getValidVideoView and
        // getBusyVideoViewExceptForBigView.
        mVideoViewList.add(mCanBigVideoView);
        mVideoViewList.add(mVideoView1);
        mVideoViewList.add(mVideoView2);
        mVideoViewList.add(mVideoView3);
        int nickH = (int) getResources().getDimension(R.dimen.small_video_window_nick_height);
        // The big tile stays under the others; the small tiles are put on top in z-order so their
        // surfaces draw over it, and they get a nickname label with height nickH and size 12.
        for (T3VideoView videoView : mVideoViewList) {
            if (videoView.getId() == R.id.surfaceIncomingVideo) {
                mCanBigVideoView.setOnClickListener(v -> videoViewClick(v));
                continue;
            }
            videoView.setZOrderOnTop(true);
            videoView.setNickTxt(nickH, 12);
            videoView.setOnClickListener(v -> videoViewClick(v));
        }


        mAccept = findViewById(R.id.buttonAccept);
        mInviteHintTxt = findViewById(R.id.tv_hint);
        mVideoManageBtn = findViewById(R.id.iv_other_op);
        mVideoManageBtn.setOnClickListener((view -> {
            popupWindow();
        }));
        mNicknameTxt = findViewById(R.id.nickname_txt);
        mVideoCallees = findViewById(R.id.video_callees_txt);
        mAvatar = findViewById(R.id.caller_avatar);
        mInviteMemberView = findViewById(R.id.voip_invite_view);
        mInviteMemberView.setVisibility(View.GONE);
        mHandsfreeView = findViewById(R.id.voip_handsfree_view);
        mVideoCameraView = findViewById(R.id.voip_camera_view);
        mMuteView = findViewById(R.id.btn_mute);
        mColapsoView = findViewById(R.id.btn_mute);
        mTimerTxt = findViewById(R.id.bottom_timer_txt);
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall != null) {
            setAvatarUserName(threeTeeCall);
            mInviteHintTxt.setText(threeTeeCall.getSubject());
            StringBuilder builder = new StringBuilder();
            ArrayList<CallParty> list = threeTeeCall.getList();
            // Builds the waiting text: a header, the caller's line, then one line per other party.
            // For example, caller A with parties B and C gives header, newline, caller line for A,
            // newline, B, newline, C.
            if (list.size() > 0) {
                builder.append(ResourceUtils.getString(context, R.string.callees_x));
                builder.append("\n");
            }
            for (CallParty callParty : list) {
                if (threeTeeCall.getCaller().equals(callParty.name)) {
                    builder.append(String.format(ResourceUtils.getString(context, R.string.x_caller), callParty.nick));
                }
            }
            for (CallParty callParty : list) {
                Log.i(TAG, "we get video conf member nick" + callParty.nick);
                if (threeTeeCall.getCaller().equals(callParty.name)) {
                    continue;
                }
                builder.append("\n");
                builder.append(callParty.nick);
            }
            mVideoCallees.setText(builder.toString());
            mTitleTxt.setText(threeTeeCall.getSubject());
        }
    }

    private boolean isControlBarVisible() {
        // A translation under 10 pixels counts as shown; hideControlBar moves the bar down by
        // mControlBarHeight, which is far above that limit.
        return mControlBar.getTranslationY() < 10;
    }

    /**
     * Lays out the tiles that hold video for the current mode, then shows and re-adds tiles with
     * video and hides and removes empty ones from mRootView. Only tiles with video are counted by
     * getValidVideoView, so empty tiles never take a slot.
     */
    private void controlVideoViewByVideoCount(int count) {
        if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
            // Small tiles use a 3:4 shape, one third of the screen width. For example, a width of
            // 1080 gives 360 by 480, placed side by side in a row just above the control bar.
            int smallW = mScreenWidth / 3;
            int smallH = smallW * 4 / 3;
            int top = getIBaseActivity().getScreenHeight() - mControlBarHeight - smallH - getIBaseActivity().getStatusBarHeight();
            // The big tile only grows to fill the area under the title bar when at least one
            // stream is bound.
            if (count >= 1) {
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mCanBigVideoView.getLayoutParams();
                layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
                layoutParams.setMargins(0, mTitleBarHeight, 0, 0);
                mCanBigVideoView.setLayoutParams(layoutParams);
            }
            int max = mVideoViewList.size();
            // Starts at the second tile with video; the first one with video keeps the big
            // position. Tile i gets left offset (i - 1) times smallW, so 0, 360 and 720 in the
            // example above.
            for (int i = 1; i < max; i++) {
                View targetView = getValidVideoView(i);
                if (targetView == null) {
                    break;
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
                layoutParams.width = smallW;
                layoutParams.height = smallH;
                Log.i(TAG, "check top:" + top + ",top2:" + mControlBar.getTop());
                layoutParams.setMargins((i - 1) * smallW, top, 0, 0);
                targetView.setLayoutParams(layoutParams);
            }
        } else if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            int max = mVideoViewList.size();
            int width;
            int battery = getIBaseActivity().getStatusBarHeight();
            int height;
            int firstRowTop;
            // With fewer than two streams, one tile fills the whole area between the title bar and
            // the control bar.
            if (count < 2) {
                height = getIBaseActivity().getScreenHeight() - mControlBarHeight - battery - mTitleBarHeight;
                width = mScreenWidth;
                firstRowTop = mTitleBarHeight;
            } else {
                width = mScreenWidth >> 1;
                // 2 2
                int areaHeight = getIBaseActivity().getScreenHeight() - battery - mControlBarHeight - mTitleBarHeight;
                // For two or more streams the area is split into a 2x2 grid. For example, an area
                // 1600 high gives 800-high cells; with exactly two streams the single row starts a
                // quarter of the area, 400, lower so it sits in the middle.
                height = areaHeight >> 1;
                firstRowTop = mTitleBarHeight;
                if (count == 2) {
                    // a single row is centered vertically
                    firstRowTop += areaHeight >> 2;
                }
            }
            for (int i = 0; i < max; i++) {
                View targetView = getValidVideoView(i);
                if (targetView == null) {
                    break;
                }
                if (i > 0) {
                    // Clears any shift left by a hidden control bar, because in MODE_2 the tiles
                    // are laid out without that shift.
                    targetView.setTranslationY(0);
                }
                int left, top;
                // Odd indices go to the right column and indices 2 and 3 go to the second row, so
                // the grid fills row by row: 0 top-left, 1 top-right, 2 bottom-left, 3
                // bottom-right.
                if (i % 2 == 1) {
                    left = width;
                } else {
                    left = 0;
                }
                top = firstRowTop;
                if (i >= 2) {
                    top = mTitleBarHeight + height;
                }
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) targetView.getLayoutParams();
                layoutParams.width = width;
                layoutParams.height = height;
                Log.i(TAG, "check data,left:" + left + ",top:" + top + ",i:" + i);
                layoutParams.setMargins(left, top, 0, 0);
                targetView.setLayoutParams(layoutParams);
            }
        }
        int index = 0;
        for (T3VideoView videoView :
                mVideoViewList) {
            // Grid cells fill and crop the video, while MODE_1 keeps the whole frame with
            // aspect-fit.
            if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
                videoView.getRender().setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Full);
            } else {
                videoView.getRender().setScalingType(VideoRenderer.ScalingType.Scale_Aspect_Fit);
            }
            if (!videoView.hasVideo()) {
                videoView.setVisibility(View.GONE);
                removeView(videoView);
            } else {
                videoView.setVisibility(View.VISIBLE);
                if (videoView.getId() != R.id.surfaceIncomingVideo) {
                    videoView.setZOrderOnTop(true);
                }
                // The tile's list position is used as its child index, so the big tile stays below
                // the small ones.
                addViewIntoRootView(videoView, index);
            }
            index++;
        }
    }

    public void removeView(View view) {
        // Views not attached to any parent are ignored, so calling this on an already removed tile
        // is harmless.
        if (view == null || view.getParent() == null) return;
        mRootView.removeView(view);
    }

    private void addViewIntoRootView(View targetView, int index) {
        if (index < 0) {
            // something error
            Log.w(TAG, "some error");
            return;
        }
        // A view that already has a parent is left where it is; addView would reject a second
        // parent.
        if (targetView.getParent() != null) return;
        mRootView.addView(targetView, index);

    }

    private boolean hasFreeRender() {
        return getFreeRender() != null;
    }

    /**
     * Counts tiles holding video; the result is between 0 and 4, so a short fits.
     */
    private short getUsedRenderCount() {
        short count = 0;
        for (int i = 0, max = mVideoViewList.size(); i < max; i++) {
            if (mVideoViewList.get(i).hasVideo()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the first empty tile in list order, so the big tile is filled before the small ones.
     */
    private T3VideoView getFreeRender() {
        for (T3VideoView videoView :
                mVideoViewList) {
            if (!videoView.hasVideo()) {
                return videoView;
            }
        }
        return null;
    }

    private T3VideoView getRenderByVideoId(String videoId) {
        int max = mVideoViewList.size();
        for (int i = 0; i < max; i++) {
            T3VideoView videoView = mVideoViewList.get(i);
            if (videoView.hasVideo() && videoView.getVideoId().equals(videoId)) {
                return videoView;
            }
        }
        return null;
    }

    /**
     * Maps each bound stream id to its tile; attachRender uses the keys to skip duplicates.
     */
    private HashMap<String, T3VideoView> getUsedRender() {
        HashMap<String, T3VideoView> resultMap = new HashMap<>();
        int max = mVideoViewList.size();
        for (int i = 0; i < max; i++) {
            T3VideoView videoView = mVideoViewList.get(i);
            if (videoView.hasVideo()) {
                resultMap.put(videoView.getVideoId(), videoView);
            }
        }
        return resultMap;
    }

    /**
     * Returns the index-th tile that holds video, skipping empty ones, or null when there are
     * fewer. For example, with video only in tiles 1 and 3, index 0 gives tile 1, index 1 gives
     * tile 3, and index 2 gives null.
     */
    private T3VideoView getValidVideoView(int index) {
        int current = 0;
        T3VideoView targetView;
        for (int i = 0; i < mVideoViewList.size(); i++) {
            targetView = mVideoViewList.get(i);
            if (!targetView.hasVideo()) {
                continue;
            }
            if (index == current) {
                return targetView;
            }
            current++;
        }
        return null;
    }

    private void displayControlBar() {
        // If the bar is already shown, a tap only restarts the three-second auto-hide.
        if (isControlBarVisible()) {
            hideControlBar(true);
            return;
        }

        if (mControlBar == null) {
            Log.w(TAG, "empty view");
            return;
        }
        final float currentTranslationY = mControlBar.getY();
        int screenHeight = getIBaseActivity().getScreenHeight();
        boolean controlBarVisible = isControlBarVisible();
        Log.i(TAG, "before display control bar check y:" + currentTranslationY + ",screen-h:" + screenHeight + ",is visible:" + controlBarVisible);
        if (!controlBarVisible) {
            // In MODE_1 the small tiles were shifted down together with the bar, so they are moved
            // back before the bar is shown again.
            if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
                mControlBar.setTranslationY(0);
                mControlBar.setVisibility(View.VISIBLE);
                mVideoView1.setTranslationY(0);
                mVideoView2.setTranslationY(0);
                mVideoView3.setTranslationY(0);
            } else {
                mControlBar.setTranslationY(0);
                mControlBar.setVisibility(View.VISIBLE);
            }
        }
        // Each time the bar is shown, the auto-hide timer is armed again.
        hideControlBar(true);
    }

    @SuppressLint("CheckResult")
    private void hideControlBar(boolean needTick) {
        // MODE_2 keeps the bar visible, and a bar that is already hidden needs no timer.
        if (!isControlBarVisible() || mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            Log.w(TAG, "is give up hide operation");
            return;
        }
        // needTick gives a three-second delay; false hides the bar on the next main-thread pass.
        long time = needTick ? 3 : 0;
        if (stopObs != null) {
            stopObs.dispose();
        }
        stopObs = new RxObserver<Long>() {
            @Override
            public void onNext(Long aLong) {
                View cb = mControlBar;
                if (cb == null) {
                    Log.w(TAG, "illegal view ");
                    return;
                }
                if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
                    Log.w(TAG, "mode 2 do not hide control bar");
                    return;
                }
                if (!isControlBarVisible()) {
                    return;
                }

                // With no stream shown, the bar stays visible so the user can still reach the
                // controls.
                if (getUsedRenderCount() == 0){
                    Log.w(TAG,"render count is 0 do not hide it");
                    return;
                }
                int transY = mControlBarHeight;
                cb.setVisibility(View.GONE);
                cb.setTranslationY(transY);
                // The small tiles drop by the bar height together with the bar, filling the gap it
                // leaves at the bottom.
                mVideoView1.setTranslationY(transY);
                mVideoView2.setTranslationY(transY);
                mVideoView3.setTranslationY(transY);
            }
        };
        // The timer runs on the io scheduler and its result is delivered on the main thread, where
        // the views are changed.
        Observable.timer(time, TimeUnit.SECONDS, Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(stopObs);
    }

    private boolean checkClick() {
        // Debounces taps: a click within 100 ms of the last accepted one is rejected. For example,
        // accepted clicks at 1000 and 1050 ms let only the first one through.
        if (System.currentTimeMillis() - mClickTime < 100) {
            return false;
        }
        mClickTime = System.currentTimeMillis();
        return true;
    }

    /**
     * Swaps the streams of the tapped tile and the big tile. Both ids are read before detaching,
     * because detachVideoView clears a tile's id. If the big tile was empty, its null id makes the
     * second attachRender return, and the tapped tile is left free.
     */
    private void switchVideoRender(T3VideoView targetView) {
        if (targetView == null) {
            Log.w(TAG, "item is null");
            return;
        }
        String targetVideoId = targetView.videoId;
        String bigVideoId = mCanBigVideoView.videoId;

        // re-render
        detachVideoView(targetView);
        detachVideoView(mCanBigVideoView);

        attachRender(mCanBigVideoView, targetVideoId);
        attachRender(targetView, bigVideoId);
    }

    /**
     * Unbinds a stream's tile. If that was the big tile, the last busy tile in list order is
     * swapped into it so the main area does not go blank.
     */
    private void detachRender(String videoId) {
        final T3VideoView rByVId = getRenderByVideoId(videoId);
        if (rByVId != null) {
            detachVideoView(rByVId);
            if (rByVId == mCanBigVideoView) {
                // The big tile has no video at this point, so the search can only return one of
                // the small tiles.
                final T3VideoView busyVideoViewExceptForBigView = getBusyVideoViewExceptForBigView();
                if (busyVideoViewExceptForBigView != null) {
                    switchVideoRender(busyVideoViewExceptForBigView);
                }
            }
        }
    }
    private void detachAll(){
        // Detaches every stream id the current call records as subscribed; the work is bound to
        // this activity's lifecycle through bindAutoDispose.
        Observable.just("make-sure-in-main-thread")
                .map(s -> {
                    ThreeTeeCall mCurrentCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
                    if(mCurrentCall != null && mvideo != null){
                        for (String videoId : mCurrentCall.getSubscribedIdList()){
                            Log.i(TAG, "is self:" + mvideo.isSelfDevice(videoId) + "," + videoId);
                            detachRender(videoId);
                        }
                    }
                    return s;
                })
                .observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe();
    }
    private void unsubscribeVideo(Device device) {
        // Screen shares and cameras are unsubscribed through their own modules, then the tile is
        // freed the same way for both.
        if (device instanceof MScreen.ScreenWindow) {
            mscreen.unsubscribe(device.getId());
        } else {
            mvideo.unsubscribe(device.getId());
        }
        detachRender(device.getId());
    }

    /**
     * Scans from the end of the list and returns the last tile with video, or null when none is
     * bound.
     */
    private T3VideoView getBusyVideoViewExceptForBigView() {
        for (int i = mVideoViewList.size() - 1; i >= 0; i--) {
            T3VideoView t = mVideoViewList.get(i);
            if (!t.hasVideo()) continue;
            return t;
        }
        return null;
    }

    private void detachVideoView(T3VideoView targetView) {
        // A tile without video is skipped, so detaching twice has no effect.
        if (!targetView.hasVideo()) return;
        mvideo.detachRender(targetView.getRender());
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall != null) {
            String videoId = targetView.getVideoId();
            // The call's subscription list and the owner's video flag are reset before the tile is
            // cleared, because the id is needed to find the owner.
            threeTeeCall.removeSubscribedVideoId(videoId);
            final String tag = mvideo.getOwnerName(videoId);
            threeTeeCall.setUserOutputVideo(tag, false);
        } else {
            Log.w(TAG, "empty call need check code");
        }

        // The tile's renderer callbacks are cleared and the tile is marked free, then the layout
        // is recomputed for one tile fewer.
        targetView.getRender().setCallbacks(null);
        targetView.setVideo(null, null);
        controlVideoViewByVideoCount(getUsedRenderCount());
    }

    private void handleAcceptBtnInvisible() {
        mAccept.setVisibility(View.GONE);
    }


    /**
     * Shared setup after any successful join: open the microphone if closed, mark this account as
     * joined, turn on the speaker, publish the camera if not yet published, and pick initial
     * streams. It then marks the call CONNECTED and refreshes the UI. fromConference true leaves
     * the invite timeout running so the P2P rule in the join flow still applies.
     */
    private void handleJoinSuccess(boolean fromConference) {
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (!maudio.isOpenMicrophone()) {
            openCloseLocalMicrophone();
        }
        threeTeeCall.setUserJoinRoom(AppConfigManager.getInstance().getUsername(), true);

        maudio.setHandFree(true);
        refreshMuteView(maudio.ismuteMicrophone());
        if (!mvideo.ispublishedLocalCamera()) {
            openCloseLocalCamera();
        }
        if (!fromConference) {
            cancelInviteTimeoutTask();
        }
        defaultSelectVideo4Show();

        threeTeeCall.setStatus(ThreeTeeCall.CONNECTED);
        if (!threeTeeCall.isP2P()) {
            mVideoManageBtn.setVisibility(View.VISIBLE);
        } else {
            mVideoManageBtn.setVisibility(View.GONE);
        }
        refreshUI();

        // A ringing GSM call switches the speaker off; when the phone returns to idle, the user's
        // own choice in isHandFree is restored.
        getIBaseActivity().listenPhoneCall(new PhoneStateListener() {
            @Override
            public void onCallStateChanged(int state, String incomingNumber) {
                super.onCallStateChanged(state, incomingNumber);
                Log.i(TAG, "check state:" + state + ",is hand free:" + maudio.isHandFree());
                if (state == TelephonyManager.CALL_STATE_IDLE) {
                    ThreeTeeCallActivity.this.maudio.setHandFree(isHandFree);
                    refreshHandsfreeView();
                } else if (state == TelephonyManager.CALL_STATE_RINGING) {
                    maudio.setHandFree(false);
                    refreshHandsfreeView();
                }
            }
        });

    }

    /**
     * Subscribes the first three streams at most, screen shares before cameras. For example, two
     * screens and three cameras give screen 1, screen 2 and camera 1; i is incremented inside the
     * log call, so the check reads the count already handled.
     */
    private void defaultSelectVideo4Show() {
        List<MScreen.ScreenWindow> windows = mscreen.getPublishedScreens();
        List<MVideo.Camera> mCamera = mvideo.getPublishedCameras();
        List<Device> displayList = new LinkedList<>();
        displayList.addAll(windows);
        displayList.addAll(mCamera);
        if (displayList.isEmpty()) {
            return;
        }
        int i = 0;
        for (Device device : displayList) {
            Log.i(TAG, "show item:" + (i++) + ",id:" + device.getId());
            subscribeVideo(device);
            if (i >= 3) {
                break;
            }
        }
    }

    /**
     * With no free tile the request is dropped. The own device is rendered at once without a
     * network subscribe; remote streams are subscribed and bound later in the onSubscribeResult
     * callbacks.
     */
    private void subscribeVideo(Device device) {
        if (!hasFreeRender()) {
            return;
        }
        if (mvideo.isSelfDevice(device.getId())) {
            attachRender(device.getId());
            Log.i(TAG, "is self device:" + device.getId());
            return;
        }
        Log.i(TAG, "is not self device:" + device.getId());
        if (device instanceof MScreen.ScreenWindow) {
            Log.i(TAG, "is MScreen.ScreenWindow:" + device.getId());
            mscreen.subscribe(device.getId());
        } else {
            Log.i(TAG, "is not MScreen.ScreenWindow:" + device.getId());
            mvideo.subscribe(device.getId());
        }
    }

    /**
     * Arms the invite timeout of SipCall.INVITE_TIMEOUT seconds. A new observer and timer are
     * created only while the field is null, so after the first observer exists, later calls only
     * dispose it.
     */
    private void startInviteTimeout() {
        cancelInviteTimeoutTask();
        if (mConferenceInviteTimeOutSub == null) {
            mConferenceInviteTimeOutSub = new RxObserver<Long>() {
                @Override
                public void onNext(@NonNull Long aLong) {
                    // Set before stopping so finish does not show the overlay-permission toast for
                    // a timed-out call.
                    isP2PCallerTimeout = true;
                    final ThreeTeeCall call = VoIpManager.getInstance().getCurrentThreeTeeCall();
                    // Only a P2P caller reports the missed call, as a call message with status
                    // timeout and type video_p2p; all other roles just close the call.
                    if (call != null && call.isCaller() && call.isP2P()) {
                        getIBaseActivity().showToast(R.string.video_call_not_response);
                        AKCallInfo callInfo = new AKCallInfo();
                        callInfo.setCaller(call.getCaller());
                        callInfo.setCallee(call.getCalleeUsername());
                        callInfo.setCallStatus("timeout");
                        callInfo.setCallType("video_p2p");
                        VoIpManager.getInstance().sendSipCallMessage(callInfo);
                    }
                    forceStopVideoCall();
                }
            };
            Log.i(TAG, "start invite time out task");
            Observable.timer(SipCall.INVITE_TIMEOUT, TimeUnit.SECONDS, Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(mConferenceInviteTimeOutSub);
        }
    }

    private void setHandFree(boolean isFree) {
        this.isHandFree = isFree;
    }

    /**
     * Applies the selection returned from VideoSubscribeActivity. The entries are owner names,
     * mapped to camera ids through the published cameras. Names already shown keep their tiles.
     * Tiles not in that kept set are freed, then reused for the new ids in order; ids beyond the
     * number of freed tiles are dropped.
     */
    private void handleSelectedVideoList(ArrayList<String> list) {
        if (mvideo == null) {
            Log.w(TAG, "mvideo is null");
            return;
        }

        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            Log.w(TAG, "call is null do not handle it");
            return;
        }
        ArrayList<String> showList = new ArrayList<>();
        ArrayList<String> unsubscribedList = new ArrayList<>();
        HashMap<String, String> nameIdMap = new HashMap<>();
        for (MVideo.Camera camera :
                mvideo.getPublishedCameras()) {
            nameIdMap.put(mvideo.getOwnerName(camera.getId()), camera.getId());
        }
        for (int i = 0; i < list.size(); i++) {
            final String videoId = list.get(i);
            // isSubscribedByName checks the call's record by owner name, so the split into kept
            // and new streams is done by name.
            if (threeTeeCall.isSubscribedByName(videoId)) {
                showList.add(nameIdMap.get(videoId));
            } else {
                unsubscribedList.add(nameIdMap.get(videoId));
            }
        }
        ArrayList<T3VideoView> deprecatedVideoView = getDeprecatedVideoView(showList);
        for (T3VideoView view :
                deprecatedVideoView) {
            if (TextUtils.isEmpty(view.getVideoId())) continue;
            detachRender(view.getVideoId());
        }
        // If every selected stream is already shown, nothing needs to be attached after the
        // cleanup above.
        if (unsubscribedList.size() == 0) {
            Log.w(TAG, "all repeat ignore");
            return;
        }
        int support = deprecatedVideoView.size();
        for (int i = 0; i < unsubscribedList.size(); i++) {
            if (i >= support) {
                Log.w(TAG, "illegal sub count");
                break;
            }
            attachRender(deprecatedVideoView.get(i), unsubscribedList.get(i));
        }
    }

    /**
     * Picks the control set from the call status. CONNECTED shows the in-call controls and timer,
     * CONNECTTING shows the callee list and hint, and any other status hides the in-call controls.
     * The CONNECTED branch also requires mvideo, so it only applies after the SDK has been bound.
     */
    private void refreshUI() {
        final ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (currentThreeTeeCall != null && currentThreeTeeCall.isP2P()) {
            ((TextView) findViewById(R.id.invite_hint_tv)).setText(R.string.request_video_call);
            mVideoManageBtn.setVisibility(View.GONE);
        }
        if (mvideo != null && currentThreeTeeCall != null && currentThreeTeeCall.getStatus() == ThreeTeeCall.CONNECTED) {
            mVideoCallees.setVisibility(View.GONE);
            mInviteHintTxt.setVisibility(View.GONE);
            ((TextView) findViewById(R.id.invite_hint_tv)).setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.VISIBLE);
            mMuteView.setVisibility(View.VISIBLE);
            mVideoCameraView.setVisibility(View.VISIBLE);
            mTimerTxt.setVisibility(View.VISIBLE);
            mAccept.setVisibility(View.GONE);
            refreshViewAfterConnected();
        } else if (currentThreeTeeCall != null && currentThreeTeeCall.getStatus() == ThreeTeeCall.CONNECTTING) {
            mVideoCallees.setVisibility(View.VISIBLE);
            mInviteHintTxt.setVisibility(View.VISIBLE);
            ((TextView) findViewById(R.id.invite_hint_tv)).setVisibility(View.GONE);
            mTitleView.setVisibility(View.VISIBLE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mVideoCameraView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mAccept.setVisibility(View.GONE);
        } else {
            mVideoCameraView.setVisibility(View.GONE);
            mHandsfreeView.setVisibility(View.GONE);
            mMuteView.setVisibility(View.GONE);
            mColapsoView.setVisibility(View.GONE);
            mTimerTxt.setVisibility(View.GONE);
        }
    }

    private void refreshViewAfterConnected() {
        mTitleView.setVisibility(View.VISIBLE);
        final ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // The invite timeout is cancelled here in every case except a P2P caller whose callee has
        // not yet entered the room; that case keeps waiting for the timeout.
        if (currentThreeTeeCall == null || !currentThreeTeeCall.isCaller() || !currentThreeTeeCall.isP2P() || currentThreeTeeCall.isCalleeEnterRoom()) {
            cancelInviteTimeoutTask();
        }
        ((TextView) findViewById(R.id.invite_hint_tv)).setVisibility(View.GONE);
        mInviteHintTxt.setVisibility(View.GONE);
        mVideoCallees.setVisibility(View.GONE);
        mColapsoView.setVisibility(View.VISIBLE);
        ((LinearLayout) findViewById(R.id.avatar_nick_layout)).setVisibility(View.GONE);
        refreshHandsfreeView();
        mTimerTxt.setVisibility(View.VISIBLE);
        VoIpManager.getInstance().registerTimerTxt(mTimerTxt);
        // For a resumed active call the timer is already running, so only the text view is
        // registered again and the timer is not restarted.
        if (!BroadcastActions.PURPOSE_ACTIVE_CALL.equals(mPurpose)) {
            VoIpManager.getInstance().startTimer();
        }
        displayControlBar();
    }

    private void setAvatarUserName(ThreeTeeCall call) {
        String myUserName = UserManager.getInstance().getUserMe().getName();
        User u = null;
        if (call.isP2P() && TextUtils.equals(call.getCaller(), myUserName)) {//p2p 由我呼叫则取被呼叫人的信息
            u = UserManager.getInstance().getUserInfoByName(call.getCalleeUsername());
        } else {
            u = UserManager.getInstance().getUserInfoByName(call.getCaller());
        }
        if (u != null) {
            mNicknameTxt.setText(DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(u));
        } else {
            mNicknameTxt.setText("");
        }
        GlideImageManager.getInstance().displayUserAvatar(u, mAvatar);
    }

    public void forceStopVideoCall() {
        // The tile renderers are released before leaving, because the activity finishes once the
        // background work completes.
        for (int i = 0; i < mVideoViewList.size(); i++) {
            mVideoViewList.get(i).getRender().dispose();
        }
        cancelInviteTimeoutTask();
        getIBaseActivity().cancelListenPhoneCall();
        // Leaving the room, clearing the current call and stopping the ringtone and timer run on
        // the io scheduler. finish is called on the main thread on any outcome; this source emits
        // no item, so completion is the usual path.
        Observable.<Void>create(emitter -> {
            VoIpManager.getInstance().leaveThreeTeeRoom();
            VoIpManager.getInstance().setThreeTeeCall(null);
            VoIpManager.getInstance().stopRingtone();
            VoIpManager.getInstance().stopTimer();
            emitter.onComplete();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<Void>() {
            @Override
            public void onNext(Void aVoid) {
                finish();
            }

            @Override
            public void onError(Throwable e) {
                finish();
            }

            @Override
            public void onComplete() {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each time the screen comes back to the front, the mute and camera toggles are set again
        // from the SDK state.
        if (maudio != null) {
            refreshMuteView(maudio.ismuteMicrophone());
        }
        if (mvideo != null) {
            refreshVideoCameraView(mvideo.ispublishedLocalCamera());
        }
    }

    public void colapsoClick(View v) {
        // Collapsing keeps the call running in a float window, so it requires overlay permission
        // and a debounced click; finish then shows the window.
        if (!getIBaseActivity().ownFloatWindowPermission()) {
            getIBaseActivity().showFloatWindowLimitHint();
            return;
        }
        if (!checkClick()) return;
        finish();
    }

    private void refreshHandsfreeView() {
        if (handsfressTxt == null) {
            handsfressTxt = findViewById(R.id.handsfree_txt);
        }
        if (handsfreeBtn == null) {
            handsfreeBtn = findViewById(R.id.handsfree_btn);
        }
        // The toggle state is read from the SDK, not from isHandFree, so it matches the real audio
        // route.
        boolean v = maudio.isHandFree();
        handsfreeBtn.setSelected(v);
        handsfressTxt.setSelected(v);
    }

    public void handsfreeViewClick(View v) {
        // When getCurrentAudioMode is true (logged as a wired headset), the speaker toggle is
        // blocked.
        if (getIBaseActivity().getCurrentAudioMode()) {
            Log.d(TAG, "has wireHead,forbidden");
            return;
        }
        // Both the SDK and the isHandFree field are changed, so the phone-state listener restores
        // the user's choice.
        if (maudio.isHandFree()) {
            maudio.setHandFree(false);
            setHandFree(false);
        } else {
            setHandFree(true);
            maudio.setHandFree(true);
        }
        refreshHandsfreeView();
    }

    public void videoCameraOnOffSwitch(View v) {
        if (!checkClick()) {
            return;
        }
        openCloseLocalCamera();
    }

    private boolean openCloseLocalCamera() {
        // The mixer data format is set to NV21 before every toggle.
        room.setOption(Room.Option.ro_video_mixerdata_callback_format, "NV21");
        boolean publish;
        if (mvideo.ispublishedLocalCamera()) {
            // Unpublishing the camera also shows the control bar, so the controls stay reachable.
            mvideo.unpublishLocalCamera();
            displayControlBar();
            publish = false;
        } else {
            mvideo.publishLocalCamera(N2MSetting.getInstance().getCurrCameraType());
            publish = true;
        }
        refreshVideoCameraView(publish);
        return publish;
    }

    /**
     * Returns true when the call closed the microphone, and refreshes the mute toggle to match.
     */
    private boolean openCloseLocalMicrophone() {
        boolean mute;
        if (maudio.isOpenMicrophone()) {
            maudio.closeMicrophone();
            mute = true;
        } else {
            maudio.openMicrophone();
            mute = false;
        }
        refreshMuteView(mute);
        return mute;
    }

    private void refreshMuteView(boolean mute) {
        TextView mt = findViewById(R.id.mute_txt);
        ImageView is = findViewById(R.id.mute_btn);
        is.setSelected(mute);
        mt.setSelected(mute);
    }

    private void refreshVideoCameraView(boolean publish) {
        TextView txt = findViewById(R.id.voip_camera_txt);
        ImageView img = findViewById(R.id.caller_avatar);
        txt.setSelected(publish);
        img.setSelected(publish);
        if (!publish) {
            displayControlBar();
        }
    }

    public void muteClick(View v) {
        // Toggles mute, then refreshes from the SDK state, not from the intended value.
        if (!maudio.ismuteMicrophone()) {
            maudio.muteMicrophone();
        } else {
            maudio.unmuteMicrophone();
        }
        refreshMuteView(maudio.ismuteMicrophone());
    }

    public void hungupCall(View v) {
        // Marks a user hang-up so finish skips the overlay-permission toast.
        isWantToHungUp = true;
        final ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // A P2P caller reports the outcome with the connected length: accepted if the callee
        // entered the room, cancel otherwise.
        if (currentThreeTeeCall != null && currentThreeTeeCall.isP2P() && currentThreeTeeCall.isCaller()) {
            AKCallInfo akCallInfo = VoIpManager.getInstance().generateAKCallInfoByThreeTeeCall();
            akCallInfo.setLength(currentThreeTeeCall.connectedTime);
            if (currentThreeTeeCall.isCalleeEnterRoom()) {
                akCallInfo.setCallStatus("accepted");
            } else {
                akCallInfo.setCallStatus("cancel");
            }
            VoIpManager.getInstance().sendSipCallMessage(akCallInfo);
        }
        forceStopVideoCall();
    }


    /**
     * Accepts an incoming call once audio and camera permissions are held. The same sequence runs
     * in each branch: cancel the timeout, bind the SDK, accept and run handleJoinSuccess on a zero
     * result, and hide the accept button. The button is hidden right away, before the join result
     * comes back.
     */
    @SuppressLint("CheckResult")
    public void acceptCall(View v) {
        if (!checkClick()) return;
        IBaseActivity activityInterface = getIBaseActivity();
        boolean hasAudioPermission = GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO);
        boolean hasCameraPermission = GardeRexUtils.judgeThePermission(Manifest.permission.CAMERA);
        if (hasAudioPermission && hasCameraPermission) {
            cancelInviteTimeoutTask();
            initMVideo();
            VoIpManager.getInstance().acceptThreeTeeCall(result -> {
                if (result != 0) {
                    Log.w(TAG, "join result=" + result);
                    return;
                }
                handleJoinSuccess(false);
            }, new WeakReference<>(this));
            handleAcceptBtnInvisible();
        } else if (GardeRexUtils.handlePermissionDenied(activityInterface, ResourceUtils.getString(context, R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true)) {
            activityInterface.getRxPermissions().request(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA).subscribe(granted -> {
                AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                if (granted) {
                    cancelInviteTimeoutTask();
                    initMVideo();
                    VoIpManager.getInstance().acceptThreeTeeCall(result -> {
                        if (result != 0) {
                            Log.w(TAG, "join result=" + result);
                            return;
                        }
                        handleJoinSuccess(false);
                    }, new WeakReference<>(this));
                    handleAcceptBtnInvisible();
                } else {
                    AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
                }
            });
        } else if (GardeRexUtils.handlePermissionDenied(activityInterface, ResourceUtils.getString(context, R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true)) {
            activityInterface.getRxPermissions().request(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO).subscribe(granted -> {
                if (granted) {
                    cancelInviteTimeoutTask();
                    initMVideo();
                    VoIpManager.getInstance().acceptThreeTeeCall(result -> {
                        if (result != 0) {
                            Log.w(TAG, "join result=" + result);
                            return;
                        }
                        handleJoinSuccess(false);
                    }, new WeakReference<>(this));
                    handleAcceptBtnInvisible();
                } else {
                    AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                }
            });
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // When the screen is visible, the ongoing-call notice is cleared and the float window is
        // hidden, because both mirror this screen.
        NoticeManager.getInstance().clearVVCallNotify();
        VoIpManager.getInstance().hideThreeTeeCallFloatWindow(false);
    }

    @Override
    protected void onStop() {
        super.onStop();
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        // Leaving the screen with a call still active posts the video-call notice, unless a newer
        // instance of this activity has taken over.
        if (needDispatchNotice && threeTeeCall != null) {
            String content = ResourceUtils.getString(context, R.string.notice_video_call);
            NoticeManager.getInstance().dispatchVVCallNotify(content, true);
        }
    }

    @Override
    protected void onDestroy() {
        EventBusUtils.unregister(this);
        unregisterReceiver(mHomeClick);
        // Disposing the pending hide timer stops it from touching views after the activity is
        // destroyed.
        if (stopObs != null) {
            stopObs.dispose();
        }
        super.onDestroy();
        getIBaseActivity().destroyBlue();
    }

    public void cancelInviteTimeoutTask() {
        // Disposing twice is avoided; the observer stays in the field after disposal.
        if (mConferenceInviteTimeOutSub != null && !mConferenceInviteTimeOutSub.isDisposed()) {
            Log.w(TAG, "cancel invite time out task");
            mConferenceInviteTimeOutSub.dispose();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) return;
        switch (requestCode) {
            // Request code 28 matches the startActivityForResult call in popupWindow; the selected
            // names come back under names_key.
            case 28:
                handleSelectedVideoList(data.getStringArrayListExtra("names_key"));
                break;

        }
    }

    /**
     * Shows the call menu below the manage button. The popup and its view are held by the base
     * activity and built only the first time. The caller gets invite and conference-management
     * entries, while everyone gets the stream-selection entry, which returns through
     * onActivityResult.
     */
    private void popupWindow() {
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall == null) {
            Log.w(TAG, "current call is null");
            return;
        }
        PopupWindow popupWindow;
        popupWindow = getIBaseActivity().getPopupWindow();
        if (popupWindow == null) {
            int height = ScreenUtils.screenHeight() - ScreenUtils.getStatusBarHeight(this);
            View popView = getLayoutInflater().inflate(R.layout.video_conf_popup_layout, null);
            ViewCompat.setElevation(popView, 10.0f);
            popupWindow = new PopupWindow(popView, -1, height, true);
            getIBaseActivity().initPopup(popView, popupWindow);
            popupWindow.setTouchable(true);
            popupWindow.setOutsideTouchable(true);
            popupWindow.setBackgroundDrawable(new BitmapDrawable(getResources()));

            View inviteBtn = popView.findViewById(R.id.tv_invite);
            View popParent = popView.findViewById(R.id.pop_parent);
            popParent.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            View videoManageBtn = popView.findViewById(R.id.tv_video_manage);
            if (threeTeeCall.isCaller()) {
                inviteBtn.setOnClickListener((v) -> {
                    GardeRexUtils.startVoIPInviteActivity(this, threeTeeCall.getSimpleName());
                    getIBaseActivity().dismissPopup();
                });
                videoManageBtn.setOnClickListener((v) -> {
                    getIBaseActivity().dismissPopup();
                    Intent intent = new Intent(ThreeTeeCallActivity.this, SipConferenceManageActivity.class);
                    startActivity(intent);
                });
            } else {
                inviteBtn.setVisibility(View.GONE);
                videoManageBtn.setVisibility(View.GONE);
            }

            View subscribeBtn = popView.findViewById(R.id.tv_subscribe);
            popView.setOnClickListener(v -> getIBaseActivity().dismissPopup());
            subscribeBtn.setOnClickListener((v) -> {
                getIBaseActivity().dismissPopup();
                Intent intent = new Intent(ThreeTeeCallActivity.this, VideoSubscribeActivity.class);
                startActivityForResult(intent, 28);
            });
        }
        popupWindow.setAnimationStyle(0);
        // On Android N and later the menu view gets top padding equal to the manage button's
        // height before it is shown as a drop-down.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            int height = mVideoManageBtn.getHeight();
            getIBaseActivity().getPopupView().setPadding(0, height, 0, 0);
        }
        popupWindow.showAsDropDown(mVideoManageBtn, 0, 0);
    }

    private void windowModeSwitch() {
        // With no stream shown there is nothing to lay out, so the mode stays as it is.
        if (getUsedRenderCount() == 0) {
            Log.w(TAG, "that's funny");
            return;
        }
        if (mCurrentWindowMode == ThreeTeeCall.MODE_1) {
            mCurrentWindowMode = ThreeTeeCall.MODE_2;
            mWindowSwitch.setVisibility(View.GONE);
            // Entering MODE_2 shows the bar, which then stays visible because hideControlBar skips
            // MODE_2, and shows the nickname on the big tile.
            displayControlBar();
            mCanBigVideoView.displayNick();
        } else if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            mCurrentWindowMode = ThreeTeeCall.MODE_1;
            mCanBigVideoView.hideNick();
            mWindowSwitch.setVisibility(View.VISIBLE);
            // Returning to MODE_1 hides the bar at once, with no delay.
            hideControlBar(false);
        }
        ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall != null) {
            // The mode is saved on the call so initMVideo restores it the next time the screen
            // opens.
            threeTeeCall.setWindowMode(mCurrentWindowMode);
        }
        controlVideoViewByVideoCount(getUsedRenderCount());
    }

    public void videoViewClick(View view) {
        // In MODE_2 a tap on a small tile first moves that stream into the big tile, then switches
        // back to MODE_1, so the tapped stream becomes the large view.
        if (mCurrentWindowMode == ThreeTeeCall.MODE_2) {
            Log.w(TAG, "mode 2 do not response for click event");
            if (view != mCanBigVideoView) {
                switchVideoRender((T3VideoView) view);
            }
            hideControlBar(true);
            windowModeSwitch();
            return;
        }
        // A tile wider than half the screen is the big tile in MODE_1, so tapping it toggles the
        // control bar instead of swapping.
        if (view.getWidth() > mScreenWidth >> 1) {
            if (isControlBarVisible()) {
                hideControlBar(false);
            } else {
                displayControlBar();
            }
            return;
        }
        if (!checkClick()) {
            return;
        }
        Log.i(TAG, "do video click window");
        // Tapping a small tile swaps it with the big tile and restarts the three-second auto-hide.
        switchVideoRender((T3VideoView) view);
        hideControlBar(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // Back is consumed and forwarded as a click on mColapsoView, so the default back handling
        // never runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mColapsoView.performClick();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the purpose and the visible state are refreshed; the join or accept flow in
        // initVariables is not run again.
        mPurpose = intent.getStringExtra("purpose");
        Log.i(TAG, "on new intent,purpose:" + mPurpose);
        refreshUI();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(HandsfreeResetEvent event) {
        if (handsfreeBtn == null) {
            handsfreeBtn = findViewById(R.id.handsfree_btn);
        }
        if (handsfressTxt == null) {
            handsfressTxt = findViewById(R.id.handsfree_txt);
        }
        handsfreeBtn.setSelected(false);
        handsfressTxt.setSelected(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FinishSameNameActivityEvent event) {
        // The sender posts this event with itself, so it ignores its own event; every other
        // instance finishes without posting the call notice.
        if (event.getActivity() == this) return;
        needDispatchNotice = false;
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKSipCallEvent e) {
        // handle remote control of audio, video and kick requests.
        final ThreeTeeCall currentThreeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        String nickName = null;
        if (currentThreeTeeCall != null) {
            User u = UserManager.getInstance().getUserInfoByName(currentThreeTeeCall.getCaller());
            if (u != null) {
                nickName = DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(u);
            }
        }
        switch (e.getType()) {
            case 1:
                // Each remote command is checked against the current room id, so commands for
                // another call are ignored.
                if (!currentThreeTeeCall.getRoomId().equals(e.callId)) {
                    Log.w(TAG, "a not current call,cur id:" + currentThreeTeeCall.getRoomId() + ",other id:" + e.callId);
                    return;
                }
                if (maudio != null) {
                    // checkValue records whether the microphone was unmuted before the simulated
                    // tap on mMuteView. true picks the audio-control hint and false picks the
                    // resume hint; the caller sees no toast.
                    boolean checkValue = !maudio.ismuteMicrophone();
                    Log.i(TAG, "check-audio:" + e.value + "," + maudio.ismuteMicrophone() + ",==:" + (checkValue ^ e.value));
                    mMuteView.performClick();
                    if (currentThreeTeeCall.isCaller()) {
                        Log.w(TAG, "i'm caller ignore a toast");
                        break;
                    }
                    String toast = checkValue ? String.format(ResourceUtils.getString(context, R.string.x_voip_audio_ctrl_hint), nickName) : String.format(ResourceUtils.getString(context, R.string.x_voip_audio_resume_ctrl_hint), nickName);
                    if (!TextUtils.isEmpty(nickName))
                        getIBaseActivity().showToast(toast);
                }
                break;
            case 2:
                if (mvideo != null)
                    Log.i(TAG, "check-video:" + e.value + "," + mvideo.ispublishedLocalCamera() + ",==:" + (e.value == mvideo.ispublishedLocalCamera()));
                if (!currentThreeTeeCall.getRoomId().equals(e.callId)) {
                    Log.w(TAG, "v not current call,cur id:" + currentThreeTeeCall.getRoomId() + ",other id:" + e.callId);
                    return;
                }
                // The camera is toggled only when the requested state e.value differs from the
                // current publish state, so a repeated command does nothing; e.value true picks
                // the resume hint.
                if (mvideo != null && e.value != mvideo.ispublishedLocalCamera()) {
                    mVideoCameraView.performClick();
                    if (currentThreeTeeCall.isCaller()) {
                        Log.w(TAG, "i'm caller ignore v toast");
                        break;
                    }
                    String toast = e.value ? String.format(ResourceUtils.getString(context, R.string.x_voip_video_resume_ctrl_hint), nickName) : String.format(ResourceUtils.getString(context, R.string.x_voip_video_ctrl_hint), nickName);
                    if (!TextUtils.isEmpty(nickName))
                        getIBaseActivity().showToast(toast);
                }
                break;
            case 3:
                if (!currentThreeTeeCall.getRoomId().equals(e.callId)) {
                    Log.w(TAG, "not current call,cur id:" + currentThreeTeeCall.getRoomId() + ",other id:" + e.callId);
                    return;
                }
                // The kick stops the call first; the hint goes out as a ToastEvents event instead
                // of a direct toast, and the caller gets no hint.
                forceStopVideoCall();
                if (currentThreeTeeCall.isCaller()) {
                    Log.w(TAG, "i'm caller ignore a  toast");
                    break;
                }
                if (!TextUtils.isEmpty(nickName)) {
                    String format = String.format(ResourceUtils.getString(context, R.string.x_voip_kick_hint), nickName);
                    final ToastEvents toastEvents = ToastEvents.newToastEvent(format);
                    EventBusUtils.sendEvent(toastEvents);
                }
                break;
            case 7:
                // Types 7, 6 and 5 post the call_timeout, server_error_try_later and
                // offline_pls_try_later messages as ToastEvents, then close the screen without
                // calling forceStopVideoCall.
                final ToastEvents toastEvents1 = ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.call_timeout));
                EventBusUtils.sendEvent(toastEvents1);
                finish();
                break;
            case 6:
                final ToastEvents toastEvents2 = ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.server_error_try_later));
                EventBusUtils.sendEvent(toastEvents2);
                finish();
                break;
            case 5:
                final ToastEvents toastEvents3 = ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.offline_pls_try_later));
                EventBusUtils.sendEvent(toastEvents3);
                finish();
                break;
            default:
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(GroupFinishEvent event) {
        // The sticky event is removed so it is handled once and is not sent again to a later
        // instance.
        EventBus.getDefault().removeStickyEvent(event);
        final ThreeTeeCall threeTeeCall = VoIpManager.getInstance().getCurrentThreeTeeCall();
        if (threeTeeCall == null || TextUtils.isEmpty(threeTeeCall.getSimpleName())) {
            return;
        }
        // A prefix match on the group simple name ends the call through the normal hang-up path,
        // including the P2P caller report.
        if (event.getGroupSimpleName().startsWith(threeTeeCall.getSimpleName())) {
            Log.i(TAG, "FinishCallByTips " + threeTeeCall.getSimpleName() + "**" + event.getGroupSimpleName());
            hungupCall(null);
            finish();
        }
    }

    @Override
    public void finish() {
        // The big tile's stream id is read before detachAll clears the tiles, so the float window
        // can keep showing that stream.
        String bigVideoId = null;
        if (mCanBigVideoView != null) {
            bigVideoId = mCanBigVideoView.getVideoId();
        }
        super.finish();
        // Passing zero for both animations closes the screen without a transition.
        overridePendingTransition(0, 0);
        detachAll();
        // On Android M and later the missing-overlay toast is posted unless the user hung up or a
        // P2P invite timed out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isWantToHungUp && !isP2PCallerTimeout && !Settings.canDrawOverlays(getIBaseActivity().getActivity())) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.permission_deny_float_window));
        }
        VoIpManager.getInstance().displayThreeTeeCallFloatWindow(bigVideoId);
    }

    /**
     * Callback for remote video subscribe status, given the subscribed flag and the stream id;
     * onSubscribeResult calls it with true.
     */
    public interface OnRemoteVideoStatus {
        void onVideoSubscribeStatus(boolean isSubscribed, String fromId);
    }

    /**
     * Callback carrying a join result code and the sender id.
     */
    public interface JoinResultListener {
        void result(int joinResult, String fromId);
    }
}
