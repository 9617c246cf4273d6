/*
 * Composes one broadcast to the users and groups passed in the launching intent's aim_user_list
 * extra, and hands text, images, videos, files, cards, audio and emoticons to a
 * BroadcastChatPresenter. File-like content first goes through a sensitivity check, then an
 * optional read-only warning in checkReviewableFiles, then the DLP step in sendFilesWithDlp, which
 * finally runs the stored DlpSender. When AI translation is on for the mass-message session,
 * sending takes two presses: the first requests a translation over XMPP, and the second sends the
 * translated text with the typed text attached, tracked by translateState and translateRandomId.
 * Burn mode, security theme, voice permission and feature visibility follow EventBus subscriptions
 * registered in onCreate, plus a security receiver bound between onStart and onStop. The screen
 * closes itself once sendCount successful sends have been reported through
 * refreshUIAfterSendSuccess.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.LanItemClick;
import ak.im.module.LanItemData;
import ak.im.module.Role;
import ak.im.module.SupportTranslateLanInfo;
import ak.im.module.TokenException;
import ak.im.module.TranslateConfigData;
import app.im.R;
import app.im.ContextBroadcaster;
import app.im.BroadcastActions;
import app.im.modules.dlp.DLPManger;
import app.im.modules.dlp.DlpDialog;
import app.im.modules.dlp.DlpSendDialog;
import app.im.modules.dlp.DlpSender;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.ui.view.AutoNewLineLayout;
import im.ui.view.ChatUtilGridView;
import im.ui.view.FaceRelativeLayout;
import im.ui.view.RecyclerViewItemDecoration;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKTools;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import app.presenter.impl.BroadcastChatPresenter;
import app.presenter.impl.IRecordAudioViewPresenterImpl;
import ak.smack.TranslateRequestIQ;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import app.resources.DensityUtil;

import kotlin.Unit;

import app.event.BatchSignEvent;
import app.event.AllowChangedEvent;
import app.event.BurnSupportEvent;
import app.event.ShowUtilMenuEvent;
import app.event.CopyVisibilityEvent;
import app.event.LastSeenRefreshEvent;
import app.event.AddEmoticonEvent;
import app.event.ToastEvents;
import app.event.MyRoleChangedEvent;
import app.event.EmoticonAddResultEvent;
import app.event.EmoticonRefreshEvent;
import app.event.NightLockChangedEvent;
import app.event.SessionWithChangedEvent;
import app.event.EmoticonSendEvent;
import app.event.TranslateResultEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import callback.AudioSendCallback;
import callback.AudioRecordHost;
import callback.RecordAudioView;
import callback.SendCallback;

import recordview.RecordAudioViewImpl;

import broadcast.AudioRecordPresenter;
import broadcast.BroadcastSender;

import rx.RxObserver;

import app.ui.adapter.LanAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;

/**
 * The activity hands itself to both presenters created in init; the overridden callback methods
 * below, such as refreshUIAfterSendSuccess, sendAudioMessage and getCancelBound, are its side of
 * that contract.
 */
public class NewBroadcastActivity extends SwipeBackActivity implements SendCallback, AudioRecordHost,AudioSendCallback {
    /**
     * Key used to load the translation config for broadcasts and to filter
     * SessionWithChangedEvent.
     */
    public static String MASS_MESSAGE_WITH="mass_message";
    /**
     * Each constant is both an index into the nine-slot button array in showUtilDialog and a
     * branch value in handleUtilItem; index 8 has no constant here.
     */
    public static int CALL_TYPE = 0, FILE_TYPE = 1, CARD_TYPE = 2, VOTE_TYPE = 3,
            REVIEW_TYPE = 4, SIGN_TYPE = 5,DESTROY_TYPE=6,NOSHOT_TYPE = 7;
    private ImageView destroyButton,noShotButton;
    View fileToolView;
    /**
     * Holds the warning most recently built by checkReviewableFiles; confirm listeners dismiss
     * through this field, so they close whichever warning was built last.
     */
    private AKeyDialog warningDialog;
    private View mainHeadView;

    /**
     * Deferred sends that run after the DLP step. File and video flows share pendingFileSend,
     * while image and emoticon flows use pendingImageSend, so an image batch and a video batch
     * from one pick keep separate senders.
     */
    DlpSender pendingFileSend;
    DlpSender pendingImageSend;

    /**
     * Re-themes the header and input bar whenever the security state broadcast arrives; it is
     * registered in onStart and unregistered in onStop, so it is only live while the screen is
     * started.
     */
    private  BroadcastReceiver securityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshSecurityTheme();
        }
    };

    protected EditText contentEdit = null;
    protected FaceRelativeLayout inputLayout;

    protected View sendButton = null;
    /**
     * Created in init; every send path, every burn mode change and the card send go through it.
     */
    protected BroadcastSender broadcastSender;
    protected AudioRecordPresenter audioRecordPresenter;
    RecordAudioView recordAudioView;

    /**
     * Set in init when any target view built for the header is an ImageView; only then can
     * checkReviewableFiles raise the read-only warning.
     */
    private boolean hasImageTarget = false;

    private View sendTextView;
    /**
     * Translation stage of the send button. At 0 the next press requests a translation, at 1 a
     * request is in flight and presses are ignored, and at 2 the translation is shown and the next
     * press sends. Any edit in contentEdit drops it back to 0.
     */
    int translateState = 0;

    /**
     * Id of the latest translation request; handleTranslateResponse ignores replies that carry any
     * other id.
     */
    String translateRandomId = "";
    /**
     * Maps a request id to its log parameters until the reply or error for that id is handled; the
     * entry is then removed.
     */
    HashMap translateRequests = new HashMap();

    /**
     * Camera output target for request code 12; onActivityResult reads it back.
     */
    protected File tempPhotoFile = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are printed rather than rethrown.
        try {
            // The no-title feature has to be requested before super.onCreate and setContentView
            // build the window decor.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_new_broadcast_layout);
            // Paired with unregister in onDestroy. All @Subscribe handlers below run on the main
            // thread.
            EventBusUtils.register(this);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        EventBusUtils.unregister(this);
        super.onDestroy();
    }


    /**
     * Translation results can also arrive as an event; handleTranslateResponse drops them unless
     * their random id matches the latest request.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(TranslateResultEvent translateResultEvent) {
        handleTranslateResponse(translateResultEvent.getRes());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Forwards the lifecycle to the recording presenter, which is created in init.
        audioRecordPresenter.handleActivityOnPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        audioRecordPresenter.handleActivityOnResume();
        // Security mode may have changed while the screen was away, so the theme is re-read on
        // every resume.
        refreshSecurityTheme();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_SECURITY_STATE_CHANGED);
        // Registration goes through GardeRexUtils while onStop uses the plain unregisterReceiver,
        // so the two calls must stay paired across start and stop.
        GardeRexUtils.registerNewReceiver(this,securityReceiver,intentFilter);
    }
    @Override
    protected void onStop() {
        unregisterReceiver(securityReceiver);
        super.onStop();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches drive recording only while the voice panel is open; otherwise the event goes
        // straight to super.
        if (inputLayout.isVoiceViewVisible()) {
            GardeRexUtils.muteAudioFocus(this, true);
            int action = event.getAction();
            // A press starts recording only when the presenter reports recordFlag 1; presses in
            // any other state fall through to super.
            if (action == MotionEvent.ACTION_DOWN && audioRecordPresenter.recordFlag() == 1) {
                getCancelBound();
                audioRecordPresenter.handleRecordDownEvent(event);
            } else if (action == MotionEvent.ACTION_UP) {
                audioRecordPresenter.handleRecordUpEvent(event);
                setSwipeBackEnable(true);//移开后滑动离开控件(如：录音)，释放后需要重置状态
            } else if (action == MotionEvent.ACTION_MOVE) {
                // Returning false keeps super from seeing a move that the presenter declined.
                if (!audioRecordPresenter.handleTouchEvent(event)) return false;
            }
        }
        return super.onTouchEvent(event);
    }


    @SuppressLint("CheckResult")
    public void takePicture() {

        // Evaluated on every call but used only on the not-granted branch, where true leads to a
        // runtime permission request.
        boolean denied = GardeRexUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_camera, AKApplication.getAppName()), Manifest.permission.CAMERA, true);
        if (GardeRexUtils.judgeThePermission(Manifest.permission.CAMERA)) {
            // Cleared in onActivityResult only when request 12 or 13 comes back without RESULT_OK.
            AKApplication.takingPhoto = true;
            Intent captureImageActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            tempPhotoFile = new File(FileUtil.genTempFilePath(".jpg"));
            // The camera app writes to this FileProvider URI, so the photo lands in tempPhotoFile,
            // where case 12 of onActivityResult picks it up.
            Uri uri = GardeRexUtils.getUriByFileProvider(this, tempPhotoFile);
            captureImageActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            startActivityForResult(captureImageActionIntent, 12);
        } else if (denied) {
            getIBaseActivity().getRxPermissions().request(Manifest.permission.CAMERA).subscribe(granted -> {
                if (granted) {
                    AKApplication.takingPhoto = true;
                    Intent captureImageActionIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    tempPhotoFile = new File(FileUtil.genTempFilePath(".jpg"));
                    Uri uri = GardeRexUtils.getUriByFileProvider(this, tempPhotoFile);
                    captureImageActionIntent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    startActivityForResult(captureImageActionIntent, 12);
                } else {
                    // A refusal is recorded in MMKV under the permission name.
                    AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.CAMERA, false);
                }
            });
        }
    }

    AKSwitchBtn sentSwitchBtn;
    ImageView aiTransformIcon;
    private View aiTransformLayout;
    private TextView toLanText;
    private View translateSettingView;
    /**
     * Bottom sheet that shows only the sent-translation switch; the receive row is hidden.
     */
    protected void showTransformDialog() {
        final Dialog dialog = new Dialog(NewBroadcastActivity.this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.chat_transform_bottom_dialog, null);
        layout.findViewById(R.id.translate_rcv_set_layout).setVisibility(View.GONE);
        sentSwitchBtn = (AKSwitchBtn) layout.findViewById(R.id.transform_sent_btn);

        layout.findViewById(R.id.outBtn).setOnClickListener(v -> dialog.dismiss());
        // Set without firing the listener, so opening the sheet sends no config change.
        sentSwitchBtn.setCheckedImmediatelyNoEvent(translateConfig.getOpenSent());
        sentSwitchBtn.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // If the agreement prompt appears, the switch is flipped back silently and the change
            // waits. Confirming the prompt sets translateAgreed and toggles the switch with its
            // event. That re-enters this listener, which now passes the check.
            if (showTranslateAgreementIfNeeded(v1 -> {
                sentSwitchBtn.setCheckedImmediately(!sentSwitchBtn.isChecked());
            })) {
                sentSwitchBtn.setCheckedImmediatelyNoEvent(!sentSwitchBtn.isChecked());
                return;
            }
            // Cleared right after use, so the prompt shows again on the next toggle while the sync
            // version is still zero or below.
            translateAgreed = false;
            getIBaseActivity().showPGDialog(ResourceUtils.getString(NewBroadcastActivity.this, R.string.waiting));

            // Same call shape as onStopTransformClick, but here it carries the switch's new value
            // and the current translateLan.
            SessionManager.getInstance().changeSessionTranslateConfig(this, translateConfig, 1, isChecked, translateLan)
                    .as(bindAutoDispose()).subscribe(new RxObserver<String>() {
                @Override
                public void onError(Throwable e) {
                    getIBaseActivity().dismissPGDialog();
                    // On failure the switch is reverted without firing its listener, so it matches
                    // the unchanged config.
                    sentSwitchBtn.setCheckedImmediatelyNoEvent(!isChecked);
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));
                }

                @Override
                public void onNext(String s) {
                    getIBaseActivity().dismissPGDialog();
                    // Any reply other than "success" is treated as error text and shown as a
                    // toast.
                    if (!"success".equals(s)) {
                        sentSwitchBtn.setCheckedImmediatelyNoEvent(!isChecked);
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(s));
                    }
                }
            });
        });
        // Dismissal re-syncs the bar and the switch from translateConfig, which the
        // SessionWithChangedEvent handler replaces when the session changes.
        dialog.setOnDismissListener(dialog1 -> {
            refreshAiTransformUi();
        });

        dialog.setContentView(layout);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.color.transparent_absolute);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    /**
     * ints holds type indices 0 to 8. DESTROY_TYPE and NOSHOT_TYPE are appended when those toolbar
     * buttons are visible, which also changes the caller's list. An index outside 0 to 8 throws
     * inside the try and is only logged, so no dialog opens. A duplicate index just sets the same
     * listener again.
     */
    protected void showUtilDialog(ArrayList ints) {
        try {
            final Dialog dialog = new Dialog(NewBroadcastActivity.this);
            LayoutInflater inflater = getLayoutInflater();
            View layout = inflater.inflate(R.layout.chat_util_bottom_dialog, null);

            View callBtn = layout.findViewById(R.id.call_btn);
            View fileBtn = layout.findViewById(R.id.file_btn);
            View cardBtn = layout.findViewById(R.id.card_btn);
            View voteBtn = layout.findViewById(R.id.vote_btn);
            View reviewBtn = layout.findViewById(R.id.review_btn);
            View signBtn = layout.findViewById(R.id.sign_btn);
            View recall = layout.findViewById(R.id.recall_btn);
            View noshot = layout.findViewById(R.id.noshot_btn);
            View read = layout.findViewById(R.id.read_btn);
            if (destroyButton.getVisibility() == View.VISIBLE) {
                ints.add(DESTROY_TYPE);
            }
            if(noShotButton.getVisibility() == View.VISIBLE){
                ints.add(NOSHOT_TYPE);
            }
            // Icons mirror the presenter's burn mode. burn_after_read marks recall as on and
            // no-shot as off; antiShot marks recall as off and no-shot as on; never_burn only
            // resets recall. Any other mode keeps the layout's default icons.
            String currentBurnMode = broadcastSender.getCurrentBurnMode();
            ImageView recallIcon = (ImageView) layout.findViewById(R.id.recall_icon);
            ImageView noshotIcon = (ImageView) layout.findViewById(R.id.shot_icon);
            if ("burn_after_read".equals(currentBurnMode)) {
                recallIcon.setImageResource(R.drawable.need_burn_mode);
                noshotIcon.setImageResource(R.drawable.ic_noshot_unselect);
            } else if ("never_burn".equals(currentBurnMode) || "antiShot".equals(currentBurnMode)) {
                recallIcon.setImageResource(R.drawable.never_burn_mode);
                if("antiShot".equals(currentBurnMode)) {
                    noshotIcon.setImageResource(R.drawable.ic_noshot_message);
                }
            }
            // flags and views are parallel by type index. For example, ints [2, 6] shows only the
            // card and recall buttons and hides the other seven.
            final boolean[] flags = {false, false, false, false, false, false,false,false,false};
            View[] views = {callBtn, fileBtn, cardBtn, voteBtn, reviewBtn, signBtn,recall,noshot,read};

            for (Object obj : ints) {
                final int type = (int) obj;
                flags[type] = true;
                // Each button runs the action for its type and then closes the sheet; the captured
                // type is fixed per pass of the loop.
                views[type].setOnClickListener(v -> {
                    handleUtilItem(type, v);
                    dialog.dismiss();
                });
            }

            for (int i = 0; i < 9; i++) {
                views[i].setVisibility(flags[i] ? View.VISIBLE : View.GONE);
            }
            layout.findViewById(R.id.outBtn).setOnClickListener(v -> {
                dialog.dismiss();
            });
            dialog.setContentView(layout);
            dialog.show();

            Window dialogWindow = dialog.getWindow();
            dialogWindow.setBackgroundDrawableResource(R.color.transparent_absolute);
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
    }
    /**
     * Every type except FILE_TYPE needs a live connection and returns silently without one. Only
     * CARD_TYPE, FILE_TYPE, DESTROY_TYPE and NOSHOT_TYPE act. The destroy and no-shot types click
     * the toolbar buttons, so the handlers from setBurnListeners switch the mode.
     */
    protected void handleUtilItem(int i, View v) {
        if (FILE_TYPE != i) {
            if (!GardeRexUtils.checkIsConnected()) {
                return;
            }
        }
        IBaseActivity activity = getIBaseActivity();
        if (null == activity) {
            Log.w("NewBroadcastActivity", "you should let this view can find a activity which it attached");
            return;
        }
        Activity mainActivity = activity.getActivity();
        if (CARD_TYPE == i) {
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), RecentChatListActivity.class);
            intent.putExtra("purpose", "select_a_target_send_card");
            // Code 26 is the onActivityResult case that sends the chosen card to every target.
            mainActivity.startActivityForResult(intent, 26);
        } else if (FILE_TYPE == i) {
            GardeRexUtils.handleFileSendAction(activity, null);
        }else if(DESTROY_TYPE == i){
            destroyButton.performClick();
        } else if(NOSHOT_TYPE == i){
            noShotButton.performClick();
        }
    }

    /**
     * A target contributes a session id only if it exists as a group and already has a session;
     * plain users are skipped. The frequency query runs on an IO thread for its effect inside
     * AppConfigManager, and the observer only logs failures.
     */
    private void checkGroupFrequency(List<String> groups) {
        ArrayList<String> sessionIds = new ArrayList<>();
        for (String group : groups) {
            if (GroupManager.getInstance().isGroupExist(group)) {
                AKSessionBean session = SessionManager.getInstance().getAKSession(group);
                if (session != null) {
                    sessionIds.add(session.getSessionId());
                }
            }
        }
        // No query is made when no target resolved to a group session.
        if (sessionIds.size() > 0) {
            Observable.just(sessionIds).map(new Function<ArrayList<String>, String>() {
                @Override
                public String apply(ArrayList<String> ids) throws Exception {
                    AppConfigManager.getInstance().queryGroupFrequency(ids);
                    return null;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<String>() {

                @Override
                public void onError(Throwable e) {
                    Log.d("NewBroadcastActivity", "check groups frequency failed," + e.getMessage());
                    e.printStackTrace();
                }

                @Override
                public void onNext(String result) {

                }
            });
        }

    }



    /**
     * Order matters here. The send button and targets are wired first. The presenters are created
     * after setBurnListeners, whose handlers read broadcastSender only when clicked.
     * initTranslateViews runs last, so sendTextView stays null until then, and the input filter
     * touches it only on later edits.
     */
    private void init() {
        Intent intent = getIntent();
        // aim_user_list is required, since size() and the loops below use it directly.
        ArrayList<String> aimUsers = intent.getStringArrayListExtra("aim_user_list");
        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        hintText = (TextView) findViewById(R.id.tv_broadcast_hint);
        aimUsers.size();
        targetsText = (TextView) findViewById(R.id.tv_broadcast_targets_content);


        //设置发送按钮
        sendButton = findViewById(R.id.chat_normal_sendbtn);
        sendButton.setOnClickListener(v -> {
            sendText(v);
        });

        // One view per target is added to the wrapping layout; any ImageView among them sets
        // hasImageTarget, which later enables the read-only warning for files.
        AutoNewLineLayout autoNewLineLayout = (AutoNewLineLayout) findViewById(R.id.autoView);
        String targetName = GardeRexUtils.getBroadcastTargetName(aimUsers);
        ArrayList<View> broadcasterTargetNameList = GardeRexUtils.getBroadcastTargetNameList(aimUsers, this);
        View view = null;
        for (int i = 0; i < broadcasterTargetNameList.size(); i++) {
            view = broadcasterTargetNameList.get(i);
            if (view instanceof ImageView) {
                if(!hasImageTarget)
                    hasImageTarget = true;
            }
            autoNewLineLayout.addView(view);
        }

        targetsText.setText(targetName);
        mainHeadView = findViewById(R.id.main_head);
        titleBackText.setOnClickListener(this::onBackClick);

        inputLayout = (FaceRelativeLayout) findViewById(R.id.chat_input_layout);
        operationGrid = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
        // The grid takes the file-send flag from config and disallows red packets. Only the card
        // key is added as an extra operation, and ShowUtilMenuEvent later maps it to CARD_TYPE.
        operationGrid.prepare(getIBaseActivity(), null, null, AppConfigManager.getInstance().isSupportFileSend());
        operationGrid.setChatAllowRedPacket(false);
        ArrayList<Integer> builds = new ArrayList<>();
        builds.add(ChatUtilGridView.sendCardKey);
        operationGrid.addSomeOP(builds);
        contentEdit = (EditText) findViewById(R.id.chat_content);

        // Runs before each edit is applied and returns the source unchanged, so it never alters
        // the input. With sending translation on, any edit resets translateState to 0, so edited
        // text must be translated again. The button is re-enabled only when the field already held
        // text before this edit.
        contentEdit.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            if (isAiTranslateEnabled() && translateConfig.getOpenSent()) {
                translateState = 0;
                if(!TextUtils.isEmpty(contentEdit.getText())) {
                    sendTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                    sendTextView.setEnabled(true);
                }
            }
            return source;
        }});

        inputLayout.setActivityContext(this);
        inputLayout.handleSecondLineToolIcon("ak_broadcast");

        //先判断权限, 然后呼出
        findViewById(R.id.chat_voice_btn).setOnClickListener(this::onVoiceClick);

        findViewById(R.id.image_sml_btn).setOnClickListener(this::onImageClick);


        findViewById(R.id.photo_sml_btn).setOnClickListener(this::onTakePhotoClick);

        findViewById(R.id.video_sml_btn).setOnClickListener(this::onVideoClick);

        fileToolView = findViewById(R.id.iv_tool_file);
        if(!AppConfigManager.getInstance().isSupportFileSend()){
            fileToolView.setVisibility(View.GONE);
        }
        // Touching the record button turns swipe-back off so a drag can't close the screen; the
        // ACTION_UP branch in onTouchEvent turns it back on. The listener returns false, so the
        // record view still receives the touch.
        getRecordAudioView().recordImage().setOnTouchListener(this::close_swipeback_when_recordBtn_touched);
        fileToolView.setOnClickListener(this::onFileSendClick);

        destroyButton = (ImageView) findViewById(R.id.destroy_btn);
        noShotButton = (ImageView) findViewById(R.id.iv_noshot);

        // The burn and no-shot buttons follow config here and BurnSupportEvent later; their
        // visibility also decides whether showUtilDialog adds the matching entries.
        if(AppConfigManager.getInstance().isSupportBurnFeature()) {
            destroyButton.setVisibility(View.VISIBLE);
            noShotButton.setVisibility(View.VISIBLE);
        }else {
            destroyButton.setVisibility(View.GONE);
            noShotButton.setVisibility(View.GONE);
        }

        setBurnListeners(destroyButton,noShotButton);
        // Reads aim_user_list from the intent again, so the presenter gets the same target list as
        // the header.
        broadcastSender = new BroadcastChatPresenter(this, getIBaseActivity(), intent.getStringArrayListExtra("aim_user_list"));
        this.audioRecordPresenter = new IRecordAudioViewPresenterImpl(this);

        refreshVoiceButton();

        // Each target id is tested as a group id.
        checkGroupFrequency(aimUsers);
        initTranslateViews();
    }
    @NotNull
    @Override
    public RecordAudioView getRecordAudioView() {
        // Created on first use and then reused; init calls this before audioRecordPresenter
        // exists.
        if(recordAudioView == null) recordAudioView = new RecordAudioViewImpl(getIBaseActivity());
        return recordAudioView;
    }

    @NotNull
    @Override
    public AudioSendCallback getAudioSend() {
        return this;
    }

    /**
     * Returns the translated text box, not contentEdit; sendText uses it as the outgoing content
     * once a translation is present.
     */
    protected String getInputText() {
        return translateContentEdit.getText().toString();
    }


    /**
     * Loads the mass-message translation config and binds the AI translate controls;
     * refreshAiTransformUi then hides them all when translation is unsupported or the config is
     * null.
     */
    private void initTranslateViews() {
        sendTextView = findViewById(R.id.bonchat_sent);
        translateConfig = SessionManager.getInstance().getTranslateConfigByWith(MASS_MESSAGE_WITH,7);
        aiTransformIcon = findViewById(R.id.iv_ai_transform);
        aiTransformLayout = findViewById(R.id.iv_ai_transform_layout);
        aiTransformIcon.setOnClickListener(this::onAiTransformClick);
        Log.i("NewBroadcastActivity", "sendTextView :" + sendTextView.isEnabled());
        toLanText = findViewById(R.id.to_lan_txt);
        toLanText.setOnClickListener(this::onLanClick);
        findViewById(R.id.stop_ai_transform_btn).setOnClickListener(this::onStopTransformClick);
        translateContentEdit = findViewById(R.id.translate_content_edit);
        transformWaitingView = findViewById(R.id.transform_waiting_txt);

        refreshAiTransformUi();
    }

    private EditText translateContentEdit;
    private View transformWaitingView;


    /**
     * The security check runs before resultCode is examined, so leaving security mode closes the
     * screen even after a cancelled pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (!AKeyManager.isSecurity()) {
            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_send_msg);
            finish();
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            // Every successful result collapses the face, voice and add-more panels before
            // sending.
            inputLayout.hideFaceView();
            inputLayout.hideVoiceView();
            inputLayout.hideAddMoreView();
            switch (requestCode) {

                // A picked document URI. File sending can be turned off in config between the pick
                // and the result, so it is checked again here.
                case 13:
                    if (intent != null) {
                        if(!AppConfigManager.getInstance().isSupportFileSend()){
                            Log.w("NewBroadcastActivity","forbidden send file");
                            getIBaseActivity().showToast(R.string.forbidden_send_file);
                            return;
                        }
                        Uri uri = intent.getData();
                        Log.i("NewBroadcastActivity", "send file from local: " + intent.toString());
                        File file = null;
                        // On Android 10 and later the content is copied into the app's external
                        // files dir under the document's display name. The copy is used only when
                        // the resolved path stays inside that dir, so a name such as ../x is
                        // rejected and the path lookup below is used instead. Copy errors are
                        // printed and fall back the same way.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            try {
                                DocumentFile documentFile = DocumentFile.fromSingleUri(NewBroadcastActivity.this,uri);
                                File baseDir = getExternalFilesDir(null);
                                File target = new File(baseDir, String.valueOf(documentFile.getName()));
                                if (target.getCanonicalPath().startsWith(baseDir.getCanonicalPath() + File.separator)) {
                                    file = target;
                                    Log.i("NewBroadcastActivity",documentFile.getName()+"***"+documentFile.getType()+"send file from local:"+"***"+file.getAbsolutePath());
                                    FileUtil.copyFile(this.getContentResolver().openInputStream(uri),file.getAbsolutePath());
                                    Log.i("NewBroadcastActivity",file.exists()+"send file from local: " + intent.toString());
                                } else {
                                    Log.w("NewBroadcastActivity", "invalid document name: " + documentFile.getName());
                                }
                            }catch (Exception  e){
                                e.printStackTrace();
                            }
                        }


                        // Uses the copy when it exists; otherwise it resolves the URI to a path
                        // through FileUtil.
                        String sendPath = file != null && file.exists() ? file.getAbsolutePath() : FileUtil.getPath(ContextBroadcaster.get(), uri);
                        Log.i("NewBroadcastActivity", "send file from local: " + sendPath);
                        if (!FileUtil.checkPathValid(sendPath)) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.media_file_does_not));
                            return;
                        }
                        // A sensitive file stops here with a toast, before any dialog.
                        if (AppConfigManager.getInstance().checkSensitive(sendPath)) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.lng_sensitive_file_fobid_send_info));
                            return;
                        }
                        // In a read-only session, a file that FileUtil cannot review is refused
                        // outright with a dialog instead of being offered for confirmation.
                        if (!TextUtils.isEmpty(sendPath) && AppConfigManager.getInstance().isOnlyReadSession()) {
                            if (!FileUtil.judgeCanReviewByFileName(sendPath, false)) {
                                AKeyDialog dialog = new AKeyDialog(this);
                                dialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                dialog.setMessage(ResourceUtils.getString(context, R.string.send_dialog_hint_content1));
                                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v -> dialog.dismiss());
                                dialog.show();
                                return;
                            }
                        }

                        List<String> filePaths = new ArrayList<>();
                        filePaths.add(sendPath);
                        // The sender is stored in the field before the checks, so the immediate
                        // path and the warning's send button run the same send.
                        pendingFileSend = ()->broadcastFilePath(sendPath);
                        // true means no warning was needed and the DLP step starts now; false
                        // means the warning is showing and its send button will start the DLP
                        // step.
                        if (checkReviewableFiles(filePaths, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendFilesWithDlp(filePaths,false, pendingFileSend);
                                warningDialog.dismiss();
                            }
                        })) {
                            sendFilesWithDlp(filePaths,false, pendingFileSend);
                        }
                    }
                    break;
                case 12:
                    // Opens the image chooser on the camera output only when checkMediaFile
                    // returns false for it.
                    if (!getIBaseActivity().checkMediaFile(tempPhotoFile)) {
                        GardeRexUtils.startImageChooseActivity(tempPhotoFile, getIBaseActivity(), null);
                    }
                    break;
                //处理添加表情
                case 17:
                    // The same request code returns either an emoticon to add or a media pick. A
                    // non-empty add_emoticon extra takes the upload path, and nothing is sent.
                    String emotionPath = intent.getStringExtra("add_emoticon");
                    if (!TextUtils.isEmpty(emotionPath)) {
                        getIBaseActivity().showPGDialog("");
                        Log.i("NewBroadcastActivity", "emotion path is " + emotionPath);
                        // The upload runs on an IO thread; back on the main thread only the
                        // progress dialog is closed.
                        Observable.just(emotionPath).observeOn(Schedulers.io()).subscribeOn(Schedulers.io()).map(path -> {
                            EmoticonManager.holder.getInstance().upLoadToServer(path);
                            return path;
                        }).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<String>() {

                            @Override
                            public void onError(Throwable e) {
                                Log.d("NewBroadcastActivity", "add emoticon failed: " + e.getMessage());
                                getIBaseActivity().dismissPGDialog();
                            }

                            @Override
                            public void onNext(String o) {
                                getIBaseActivity().dismissPGDialog();

                            }
                        });
                    } else {
                        List<String> imageFile = intent.getStringArrayListExtra("imageUrl");
                        List<String> videoFile = intent.getStringArrayListExtra("videoUrl");
                        // sendCount becomes the number of items. For example, 2 images and 1 video
                        // give 3, so refreshUIAfterSendSuccess closes the screen after the third
                        // success.
                        int total = (imageFile == null ? 0 : imageFile.size() )
                                + (videoFile == null ? 0 : videoFile.size());
                        sendCount = total;

                        if(imageFile != null && imageFile.size() > 0) {
                            // Images use pendingImageSend and videos use pendingFileSend, so both
                            // batches from one pick keep their own sender; each batch gets its own
                            // read-only check and DLP step.
                            pendingImageSend = ()->broadcastImages((ArrayList<String>) imageFile);
                            if (checkReviewableFiles((ArrayList<String>) imageFile, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendFilesWithDlp((ArrayList<String>) imageFile,false, pendingImageSend);
                                    warningDialog.dismiss();
                                }
                            })) {
                                sendFilesWithDlp((ArrayList<String>) imageFile,false, pendingImageSend);
                            }
                        }

                        if(videoFile != null && videoFile.size() > 0) {
                            List<String> thumb = intent.getStringArrayListExtra("videoThumbUrl");
                            // Video from the picker is sent with -1 as the last argument; camera
                            // video in case 14 uses 0.
                            pendingFileSend = ()->broadcastVideoDefault((ArrayList<String>)videoFile,(ArrayList<String>)thumb);
                            if (checkReviewableFiles((ArrayList<String>) videoFile, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sendFilesWithDlp((ArrayList<String>) videoFile,false, pendingFileSend);
                                    warningDialog.dismiss();
                                }
                            })) {
                                sendFilesWithDlp((ArrayList<String>) videoFile,false, pendingFileSend);
                            }
                        }
                    }
                    break;
                //发送摄像
                case 14:
                    // A single recorded video with its thumbnail, sent through the same read-only
                    // and DLP steps.
                    String mediaPath = intent.getStringExtra("video_path_key");
                    String mediaThumb = intent.getStringExtra("video_thumb_key");
                    Log.i("NewBroadcastActivity", "capture micro video from local: " + mediaPath + ", thumb: " + mediaThumb);
                    List<String> filePaths = new ArrayList<>();
                    filePaths.add(mediaPath);
                    ArrayList<String> videos = new ArrayList<>();
                    ArrayList<String> videoThumbs = new ArrayList<>();
                    videos.add(mediaPath);
                    videoThumbs.add(mediaThumb);
                    pendingFileSend = ()->broadcastVideoOrdered(videos,videoThumbs);
                    if (checkReviewableFiles(filePaths, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            sendFilesWithDlp(filePaths,false, pendingFileSend);
                            warningDialog.dismiss();
                        }
                    })) {
                        sendFilesWithDlp(filePaths,false, pendingFileSend);
                    }
                    break;
                // The card chosen through handleUtilItem's code 26 request is sent directly,
                // without the read-only or DLP steps.
                case 26:
                    String card = intent.getStringExtra("ucg-n");
                    String center = intent.getStringExtra("select_a_chat");
                    broadcastSender.broadcastCard(card, center);
                    break;
                // Comes back from intentToNoShotPreview. The edited attachment is sent as one
                // image with its no-shot effect and text length, and sendCount is 1, so the first
                // success closes the screen.
                case 45:
                    ChatMessage message = intent.getParcelableExtra("no_shot_type_key");
                    ArrayList<String> queryUserType = new ArrayList<>(1);
                    queryUserType.add(message.getAttachment().getOriginUri());
                    sendCount = queryUserType.size();
                    broadcastSender.broadcastImage(queryUserType, message.getAttachment().getNoshotEffect(), message.getAttachment().getOriginTextLen(), false);
                    break;
            }
        } else if (requestCode == 12 ||requestCode == 13) {
            // A cancelled camera or file request clears the photo-taking flag set in takePicture.
            AKApplication.takingPhoto = false;
        }
    }

    /**
     * 开启发送广播
     */
    private void sendText(View v) {
        // Sensitive text is blocked before translation is considered.
        String text = contentEdit.getText().toString();
        if(AppConfigManager.getInstance().checkSensitive(text)){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.lng_sensitive_text_fobid_send_info));
            return;
        }

        // false means a translation was just requested or is still pending, so nothing is sent on
        // this press.
        if (!checkTranslateBeforeSend(text)) {
            Log.i("NewBroadcastActivity", "toTranslateSendMsg");
            return;
        }
        String content = "";
        String transform = "";
        // With a translation present, the translated box becomes the message and the typed text
        // rides along as transform; otherwise transform stays empty and the typed text is sent.
        // For example, typed "hola" translated to "hello" sends content "hello" with transform
        // "hola".
        if (isAiTranslateEnabled() && translateConfig != null && translateConfig.getOpenSent() && !TextUtils.isEmpty(getInputText())) {
            transform = text;
            content = getInputText();
        } else {
            content = text;
        }
        content = GardeRexUtils.checkTextBeforeSend(content);
        // sendCount keeps its current value, which is 1 unless a media pick changed it, so closing
        // the screen is left to refreshUIAfterSendSuccess.
        broadcastSender.broadcastText(content, transform);
    }

    private boolean close_swipeback_when_recordBtn_touched(View view, MotionEvent motionEvent) {
        setSwipeBackEnable(false);
        return false;
    }

    /**
     * 文件件发送
     */
    private void onFileSendClick(View v) {
        GardeRexUtils.handleFileSendAction(getIBaseActivity(), null);
    }

    private TextView hintText;

    private void onBackClick(View v) {
        finish();
    }



    /**
     * Shows the voice button only when the current role allows voice messages, and closes an open
     * voice panel otherwise. Any exception, such as a missing role, leaves the button as it was.
     */
    protected void refreshVoiceButton() {
        try {
            boolean voiceState = (RoleManager.getInstance()).getUserMeRole().isAllow_send_voice_message();
            Log.debug("NewBroadcastActivity","MyRoleChangedEvent:" + voiceState);
            findViewById(R.id.chat_voice_btn).setVisibility(voiceState ? View.VISIBLE : View.GONE);
            if (!voiceState) {
                inputLayout.hideVoiceView();
            }
        } catch (Exception e) {
        }

    }

    private TextView titleBackText;

    /**
     * Off-server mode takes priority and leaves the header colours untouched; otherwise the header
     * follows security mode. refreshInputBar receives 131072, 0 or 256 for off-server, security
     * and non-security respectively.
     */
    private void refreshSecurityTheme() {
        int type = 0;
        if (AppConfigManager.getInstance().isOffServerModel()) {
            type = 131072;
        } else if (AKeyManager.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            type = 256;
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
        inputLayout.refreshInputBar(type, false, false);
    }
    protected ChatUtilGridView getOperationGrid() {
        return operationGrid;
    }

    private ChatUtilGridView operationGrid;


    /**
     * The burn mode is one of never_burn, burn_after_read and antiShot. The destroy button toggles
     * between burn_after_read and never_burn; coming from antiShot it goes to burn_after_read and
     * clears the no-shot icon. The no-shot button turns antiShot off to never_burn, or turns it on
     * from either other mode and resets the destroy icon. With any other mode string, both clicks
     * do nothing.
     */
    protected void setBurnListeners(ImageView destroySwitch, ImageView noshotSwitch) {
        destroySwitch.setOnClickListener(v -> {
            String currentBurnMode = broadcastSender.getCurrentBurnMode();
            if("burn_after_read".equals(currentBurnMode)){
                broadcastSender.handleBurnSwitch("never_burn");
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.mode_of_chat_normal));
                destroySwitch.setImageResource(R.drawable.never_burn_mode);
            }else if("never_burn".equals(currentBurnMode) || "antiShot".equals(currentBurnMode)){
                broadcastSender.handleBurnSwitch("burn_after_read");
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.mode_of_burn_message));
                destroySwitch.setImageResource(R.drawable.need_burn_mode);
                noshotSwitch.setImageResource(R.drawable.ic_noshot_unselect);
            }
        });
        noshotSwitch.setOnClickListener(v -> {
            String currentBurnMode = broadcastSender.getCurrentBurnMode();
            if("antiShot".equals(currentBurnMode)){
                broadcastSender.handleBurnSwitch("never_burn");
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.mode_of_chat_normal));
                noshotSwitch.setImageResource(R.drawable.ic_noshot_unselect);
            }else if("burn_after_read".equals(currentBurnMode) || "never_burn".equals(currentBurnMode)){
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.mode_of_no_shot));
                broadcastSender.handleBurnSwitch("antiShot");
                destroySwitch.setImageResource(R.drawable.never_burn_mode);
                noshotSwitch.setImageResource(R.drawable.need_burn_noshot);
            }
        });
    }



    /**
     * Returns true when the message may be sent now. With translation unsupported or sending
     * translation off it returns true. State 0 checks the length limit and starts a request, state
     * 1 blocks, and state 2 falls through to true. With a limit of 500, a 500-character message is
     * refused with a toast because the check is >=, while 499 characters start a translation.
     */
    protected boolean checkTranslateBeforeSend(String msg) {
        if (!isAiTranslateEnabled()) {
            return true;
        }
        Log.i("NewBroadcastActivity", "toTranslateSendMsg " + translateState);
        if (translateConfig.getOpenSent()) {
            switch (translateState) {
                case 0:
                    int limit = AKCAppConfiguration.config.getTranslateContentLengthLimit();
                    if (msg.length() >= limit) {
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(this, R.string.lng_aitranslate_send_message_over_limit, limit)));
                        return false;
                    }
                    translateState = 1;

                    // While waiting, the button shows the plain send look and stays disabled until
                    // the reply or error handler re-enables it.
                    sendTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                    sendTextView.setEnabled(false);
                    transformWaitingView.setVisibility(View.VISIBLE);

                    requestTranslate(msg);
                    return false;
                case 1:
                    return false;
            }
        }
        return true;
    }

    /**
     * Clears the old translation, then sends a TranslateRequestIQ synchronously on an IO thread
     * and handles the reply on the main thread. The new id is stored in translateRandomId before
     * the request, so a late reply or event for an earlier request fails the id check.
     */
    private void requestTranslate(String msg) {
        translateContentEdit.setText("");
        String translateRandomIdForSend = "translate-" + StringUtils.genMessageUniqueId();
        HashMap<String, String> userParam = new HashMap<>();
        translateRandomId = translateRandomIdForSend;
        Observable.just(msg).
                map(toTranslateMsg -> {
                    // The log parameters are filled and registered under the request id on the IO
                    // thread, before the IQ is sent.
                    putTranslateParams(userParam);
                    translateRequests.put(translateRandomIdForSend, userParam);
                    TranslateRequestIQ translateRequestIQ = new TranslateRequestIQ(translateConfig, toTranslateMsg, translateRandomId, translateLan, "");
                    return ((TranslateRequestIQ) XMPPConnectionManager.ConnectionHolder.getInstance().sendIQDirectly(translateRequestIQ)).getMResponse();
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<Garderex.TranslateInfoIQResponse>() {

            @Override
            public void onNext(Garderex.TranslateInfoIQResponse result) {
                String errorMsg = ResourceUtils.getString(NewBroadcastActivity.this, R.string.lng_aitranslate_state_fail_4);
                if (result != null) {
                    // A non-zero return code is a failure. The server description, when present,
                    // replaces the default error text; the button returns to translate mode, and
                    // the request's log entry is written and dropped.
                    if (result.getResult().getReturnCode() != 0) {
                        String description = result.getResult().getDescription();
                        if (!TextUtils.isEmpty(description)) errorMsg = description;
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(errorMsg));
                        transformWaitingView.setVisibility(View.GONE);
                        sendTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                        sendTextView.setEnabled(true);

                        translateState = 0;
                        userParam.put("id", translateRandomIdForSend);
                        userParam.put("res", result.getResult().getReturnCode() + "");
                        userParam.put("res", errorMsg);
                        GardeRexUtils.logForTranslate(userParam);
                        translateRequests.remove(translateRandomIdForSend);
                        return;
                    }
                    // A successful reply carries the translation inline and goes through the same
                    // handler as TranslateResultEvent.
                    if (result.hasTransInfoRespsonse()) {
                        Garderex.TranslateInfoResponse res = result.getTransInfoRespsonse();
                        handleTranslateResponse(res);
                    } else {
                        // No state is reset here, so the screen stays at state 1 with the button
                        // disabled until a TranslateResultEvent with the same id arrives.
                        Log.e("NewBroadcastActivity", "TranslateSentLanIQ TransInfoRespsonse is null");
                    }
                } else {
                    // A null reply resets to state 0 and shows the default failure text.
                    translateState = 0;
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(errorMsg));
                    transformWaitingView.setVisibility(View.GONE);
                    sendTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                    sendTextView.setEnabled(true);

                    userParam.put("id", translateRandomIdForSend);
                    userParam.put("res", "-1");
                    userParam.put("res", "res is null");
                    GardeRexUtils.logForTranslate(userParam);
                    translateRequests.remove(translateRandomIdForSend);
                }
            }

            @Override
            public void onError(Throwable t) {
                // An error resets to state 0 but restores the send-style background rather than
                // the translate one.
                translateState = 0;
                userParam.put("res", "-1");
                userParam.put("res", t.getMessage());
                GardeRexUtils.logForTranslate(userParam);
                translateRequests.remove(translateRandomIdForSend);
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));
                transformWaitingView.setVisibility(View.GONE);
                sendTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                sendTextView.setEnabled(true);
            }
        });
    }

    /**
     * Applies only the reply whose random id matches the latest request. A result number of 1
     * shows the translation in the editable box and sets state 2, so the next press sends; any
     * other number shows a failure toast and returns to state 0. Either way the request's log
     * entry is removed, the waiting label is hidden and the button is re-enabled.
     */
    private void handleTranslateResponse(Garderex.TranslateInfoResponse result) {
        if (translateRandomId.equals(result.getRandomId())) {
            HashMap<String, String> userParam = (HashMap<String, String>) translateRequests.get(translateRandomId);
            if (result.getTranRes().getNumber() == 1) {
                translateContentEdit.setText(result.getTranslation());
                sendTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                translateContentEdit.setVisibility(View.VISIBLE);
                translateContentEdit.setSelection(translateContentEdit.getText().length());
                translateState = 2;

                if(userParam != null) {
                    userParam.put("res", "0");
                    GardeRexUtils.logForTranslate(userParam);
                }
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.lng_aitranslate_state_fail_4)));
                sendTextView.setBackgroundResource(R.drawable.bonchat_translate_selector);
                translateState = 0;

                if(userParam != null) {
                    userParam.put("res", "" + result.getTranRes().getNumber());
                    GardeRexUtils.logForTranslate(userParam);
                }
            }
            translateRequests.remove(translateRandomId);
            transformWaitingView.setVisibility(View.GONE);
            sendTextView.setEnabled(true);
            Log.i("NewBroadcastActivity", "TranslateSentLanIQ result:" + result);
        } else {
            Log.e("NewBroadcastActivity", "translaterRandomIdForSend is not equal response:" + result.getRandomId() + ",current is " + translateRandomId);
        }
    }

    private TranslateConfigData translateConfig;
    private String translateLan;
    private boolean translateAgreed = false;

    /**
     * Needs both the user's AI translate support and a loaded mass-message config; when it returns
     * true, callers use translateConfig without a null check.
     */
    protected boolean isAiTranslateEnabled() {
        return UserManager.getInstance().isSupportAiTranslate() && translateConfig != null;
    }

    /**
     * Returns true when it had to show the usage prompt, which happens while the session_translate
     * sync version is zero or below and this screen has no recorded agreement. Confirm records the
     * agreement and runs the callback; cancel only closes the prompt.
     */
    private boolean showTranslateAgreementIfNeeded(View.OnClickListener onClickListener) {
        if (UserManager.getInstance().getSyncInfoVersionCode("session_translate") <= 0 && !translateAgreed) {
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_title),
                    ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_subtitle),
                    ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_confirm),
                    ResourceUtils.getString(this, R.string.lng_setting_aitranslate_usealert_cancel),
                    R.color.main_green, R.color.bonchat_text_black, v -> {
                        getIBaseActivity().dismissAlertDialog();
                        translateAgreed = true;
                        onClickListener.onClick(v);
                    }, v -> {
                        getIBaseActivity().dismissAlertDialog();
                    });
            return true;
        }
        return false;
    }

    /**
     * The translation bar is visible only when sending translation is on, and the icon and send
     * button background mirror the same flag. Exceptions are caught and logged.
     */
    private void refreshAiTransformUi() {
        try {
            if (!isAiTranslateEnabled()) {
                aiTransformLayout.setVisibility(View.GONE);
                if (translateSettingView != null) {
                    translateSettingView.setVisibility(View.GONE);
                }
                aiTransformIcon.setVisibility(View.GONE);
                sendTextView.setBackgroundResource(R.drawable.bonchat_sent_selector);
                return;
            }
            aiTransformLayout.setVisibility(translateConfig.getOpenSent() ? View.VISIBLE : View.GONE);
            aiTransformIcon.setVisibility(View.VISIBLE);
            aiTransformIcon.setImageResource(translateConfig.getOpenSent() ? R.drawable.translate_sv : R.drawable.translate_no_sv);
            sendTextView.setBackgroundResource(translateConfig.getOpenSent() ? R.drawable.bonchat_translate_selector : R.drawable.bonchat_sent_selector);
            refreshTranslateLan();
            Log.i("NewBroadcastActivity", "sendTextView :" + sendTextView.isEnabled());
            // sentSwitchBtn stays null until the transform sheet has been opened once.
            if (sentSwitchBtn != null) {
                sentSwitchBtn.setCheckedImmediatelyNoEvent(translateConfig.getOpenSent());
            }
        } catch (Exception e) {
            Log.e("NewBroadcastActivity", "refreshAiTransformUi error is " + e.getMessage());
        }

    }

    /**
     * Picks the target language: an explicitly set one wins, then a non-empty source language,
     * then getTranslateToLan; an empty result falls back to "en-US". For example, with no set
     * language and source "fr-FR" the result is "fr-FR".
     */
    private void refreshTranslateLan() {
        if (translateConfig.getHadSetLan()) {
            translateLan = translateConfig.getTranslateToLan();
        } else if (!TextUtils.isEmpty(translateConfig.getSourceLan())) {
            translateLan = translateConfig.getSourceLan();
        } else {
            translateLan = translateConfig.getTranslateToLan();
        }
        if (TextUtils.isEmpty(translateLan)) translateLan = "en-US";
        if (toLanText != null) toLanText.setText(AKTools.getTranslateLanCurrentName(this, translateLan));
    }

    /**
     * pn is the part of the session's with value before the first @, or the whole value when there
     * is no @; pt and c are fixed.
     */
    private void putTranslateParams(HashMap<String, String> userParam) {
        userParam.put("pn", translateConfig.getWith().split("@")[0]);
        userParam.put("pt", "2");
        userParam.put("c", "1");
    }


    /**
     * Lists every supported language, marks the one equal to translateLan, and on tap asks
     * SessionManager to store the chosen key. The sheet closes only on a "success" reply; its
     * dismissal calls refreshAiTransformUi, which recomputes translateLan from translateConfig.
     */
    protected void showLanDialog() {
        final Dialog dialog = new Dialog(this);
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.chat_choose_transform_to_bottom_dialog, null);

        RecyclerView lanList = layout.findViewById(R.id.lan_list);
        ArrayList<LanItemData> itemData = new ArrayList<>();
        List<SupportTranslateLanInfo> supportTranslateLanList = AppConfigManager.getInstance().getSupportTranslateLanList();
        for (int i = 0; i < supportTranslateLanList.size(); i++) {
            SupportTranslateLanInfo lan = supportTranslateLanList.get(i);
            String key = lan.getKey();
            String getNativeName = lan.getNativeName();
            // The item id is the key's hashCode, and the tag is the key itself, which is what gets
            // sent on tap.
            itemData.add(new LanItemData(key.hashCode(), AKTools.getTranslateLanCurrentName(this, key), getNativeName, key.equals(translateLan), key));
        }
        lanList.setAdapter(new LanAdapter(new LanItemClick() {
            @NonNull
            @Override
            public Context getContext() {
                return NewBroadcastActivity.this;
            }

            @Override
            public void onItemClick(int position) {
                LanItemData item = itemData.get(position);
                getIBaseActivity().showPGDialog(ResourceUtils.getString(NewBroadcastActivity.this, R.string.waiting));
                SessionManager.getInstance().changeSessionTranslateConfig(NewBroadcastActivity.this, translateConfig, 3, item.getTag())
                        .as(bindAutoDispose()).subscribe(new RxObserver<String>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));
                    }

                    @Override
                    public void onNext(String s) {
                        getIBaseActivity().dismissPGDialog();
                        if ("success".equals(s)) {
                            dialog.dismiss();
                        } else {
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(s));
                        }
                    }
                });
            }
        }, itemData));
        lanList.setLayoutManager(new LinearLayoutManager(this));
        lanList.addItemDecoration(new RecyclerViewItemDecoration(this, R.color.white_ee, DensityUtil.dipToPx(this, 1.0F)));
        layout.findViewById(R.id.outBtn).setOnClickListener(v -> dialog.dismiss());
        dialog.setOnDismissListener(dialog1 -> {
            refreshAiTransformUi();
        });
        dialog.setContentView(layout);
        dialog.show();

        Window dialogWindow = dialog.getWindow();
        dialogWindow.setBackgroundDrawableResource(R.color.transparent_absolute);
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }

    private void onAiTransformClick(View v) {
        showTransformDialog();
    }

    private void onLanClick(View v) {
        showLanDialog();
    }

    /**
     * Turns sending translation off with the same config call the switch uses, without the
     * agreement prompt. It does not refresh the UI itself; refreshAiTransformUi runs when
     * SessionWithChangedEvent reloads the config or a sheet is dismissed.
     */
    private void onStopTransformClick(View v) {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(NewBroadcastActivity.this, R.string.waiting));
        SessionManager.getInstance().changeSessionTranslateConfig(NewBroadcastActivity.this, translateConfig, 1, false)
                .as(bindAutoDispose()).subscribe(new RxObserver<String>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(NewBroadcastActivity.this, R.string.add_new_user_failure)));
            }

            @Override
            public void onNext(String s) {
                getIBaseActivity().dismissPGDialog();
                if (!"success".equals(s)) {
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(s));
                }
            }
        });
    }


    /**
     * With RECORD_AUDIO granted, the panel toggles at once. Otherwise, when handlePermissionDenied
     * returns true, it requests the permission: a refusal is recorded in MMKV with a toast, and a
     * grant toggles the panel. When handlePermissionDenied returns false, nothing happens.
     */
    private void onVoiceClick(View v) {
        if (GardeRexUtils.judgeThePermission(Manifest.permission.RECORD_AUDIO)) {
            toggleVoiceView();
        } else if (GardeRexUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_audio, AKApplication.getAppName()), Manifest.permission.RECORD_AUDIO, true)) {
            getIBaseActivity().requestPermission(Manifest.permission.RECORD_AUDIO).subscribe(isGrant -> {
                if (!isGrant) {
                    AppConfigManager.getInstance().getMMKV().putBoolean(Manifest.permission.RECORD_AUDIO, false);
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.permission_denied_in_media_record2));
                } else toggleVoiceView();
            });
        }
    }

    private void onImageClick(View v) {
        GardeRexUtils.startSelectImageActivity(getIBaseActivity(), null);
    }

    private void onTakePhotoClick(View v) {
        takePicture();
    }

    private void onVideoClick(View v) {
        GardeRexUtils.startVideoRecord(getIBaseActivity());
    }

    /**
     * 隐藏或显示录音界面
     */
    private void toggleVoiceView() {
        // The keyboard and the face and add-more panels are closed first, so the voice panel never
        // shows beside them.
        getIBaseActivity().closeInput();
        inputLayout.hideFaceView();
        inputLayout.hideAddMoreView();
        //处理录音输入框
        if (inputLayout.isVoiceViewVisible()) {
            inputLayout.hideVoiceView();
        } else {
            inputLayout.displayVoiceView();
        }
    }


    public String getDestroy() {
        return broadcastSender.getCurrentBurnMode();
    }


    /**
     * Number of successful sends still expected before the screen closes; it is 1 by default and
     * set by the media cases in onActivityResult.
     */
    private int sendCount = 1;


    /**
     * Synchronized so that success callbacks count down one at a time. With sendCount 3, the first
     * two calls lower it to 1 and the third call finishes the activity. With a count of 1, the
     * first call finishes and the count is not lowered.
     */
    @Override
    public synchronized void refreshUIAfterSendSuccess() {
        Log.d("NewBroadcastActivity", "sendTimes is " + sendCount);
        if (sendCount == 1) finish();
        if (sendCount > 1) sendCount = sendCount - 1;
    }


    /**
     * Only a change to the mass-message session, or the wildcard "all", reloads translateConfig
     * and refreshes the translation UI; other sessions are logged and ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionWithChangedEvent event) {
        Set<String> withs = event.getWith();

        if (withs.contains(MASS_MESSAGE_WITH) || withs.contains("all")) {
            translateConfig =SessionManager.getInstance().getTranslateConfigByWith(MASS_MESSAGE_WITH, Garderex.ChatType.MassSend.getNumber());
            refreshAiTransformUi();
        } else {
            Log.i("NewBroadcastActivity","other session with");
            return;
        }

    }

    /**
     * Finished recordings are broadcast directly, without the read-only or DLP steps.
     */
    @Override
    public void sendAudioMessage(@NotNull String elvisPath, int duration) {
        broadcastSender.broadcastAudio(elvisPath, duration);
    }

    /**
     * An emoticon is sent as one image through the asynchronous image path; it skips the read-only
     * check and goes straight to the DLP step.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmoticonSendEvent emoticonSendEvent) {
        List<String> urls = new ArrayList<>();
        urls.add(emoticonSendEvent.getUrl());
        pendingImageSend = ()->broadcastImagesAsync((ArrayList<String>) urls);
        new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendFilesWithDlp((ArrayList<String>) urls,false, pendingImageSend);
                warningDialog.dismiss();
            }
        };
        sendFilesWithDlp((ArrayList<String>) urls,false, pendingImageSend);
    }

    /**
     * Shows or hides the file tool from the event's allow flag; the null check covers events that
     * arrive before init has bound the view.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AllowChangedEvent e) {
        if (fileToolView != null) {
            if (e.getAllow()) {
                fileToolView.setVisibility(View.VISIBLE);
            } else {
                fileToolView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A TokenException with return code 200000 shows its description as a toast, and other codes
     * are only logged. The sign value is passed to the presenter whether or not an error is
     * attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BatchSignEvent signEvent) {
        Log.d("jdoe", "batch sign is " + signEvent.getSign());
        if (signEvent.getError() instanceof TokenException) {
            TokenException e = (TokenException) signEvent.getError();
            try {
                if (e.mResult.getReturnCode() == 200000) {
                    getIBaseActivity().showToast(e.mResult.getDescription());
                } else {
                    Log.i("NewBroadcastActivity", "TokenException des is " + e.mResult.getDescription());
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        broadcastSender.remindFirstMsgFinished(signEvent.getSign());
    }


    /**
     * Closes the screen when the current user's role, looked up by id, no longer allows group
     * sending; if no role is found, the screen stays open.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CopyVisibilityEvent e) {
        Role role = RoleManager.getInstance().getRoleByIdFromDam(UserManager.getInstance().getUserMe().getUser_role_id());
        if (role != null) {
            if (!role.isAllow_group_send()) {
                finish();
            }
        }
    }

    /**
     * The null checks cover events that arrive before init has bound the buttons.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BurnSupportEvent event) {
        if(destroyButton != null && noShotButton != null) {
            if (event.getSupport()) {
                destroyButton.setVisibility(View.VISIBLE);
                noShotButton.setVisibility(View.VISIBLE);
            } else {
                destroyButton.setVisibility(View.GONE);
                noShotButton.setVisibility(View.GONE);
            }
        }
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(NightLockChangedEvent e) {
        refreshSecurityTheme();

    }

    //添加表情
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AddEmoticonEvent event) {
        GardeRexUtils.startSelectImageActivity(getIBaseActivity(), "add_emoticon");
    }

    /**
     * Translates the grid's operation keys into the type indices that showUtilDialog expects, in
     * the SparseArray's ascending key order; keys with no matching type are left out. init adds
     * only the card key explicitly, so the rest of the list depends on what prepare put in the
     * grid.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ShowUtilMenuEvent event) {
        SparseArray<ChatUtilGridView.OpItem> data = getOperationGrid().getDate();
        ArrayList<Integer> types = new ArrayList<>();

        for (int i = 0; i < data.size(); i++) {
            ChatUtilGridView.OpItem item = data.get(data.keyAt(i));
            int key = item.key;
            if (key == ChatUtilGridView.voiceCallKey) {
                types.add(CALL_TYPE);
            } else if (key == ChatUtilGridView.sendFileKey) {
                types.add(FILE_TYPE);
            } else if (key == ChatUtilGridView.sendCardKey) {
                types.add(CARD_TYPE);
            } else if (key == ChatUtilGridView.groupVoteKey) {
                types.add(VOTE_TYPE);
            } else if (key == ChatUtilGridView.groupReviewKey) {
                types.add(REVIEW_TYPE);
            } else if (key == ChatUtilGridView.groupSignKey) {
                types.add(SIGN_TYPE);
            }
        }
        showUtilDialog(types);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmoticonAddResultEvent emoticonAddResultEvent) {
        if (emoticonAddResultEvent.getSuccess()) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_success));
        } else {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(EmoticonRefreshEvent e) {
        inputLayout.refreshEmoticon();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MyRoleChangedEvent e) {
        Log.debug("NewBroadcastActivity","onEventMainThread MyRoleChangedEvent");
        refreshVoiceButton();

    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LastSeenRefreshEvent event) {
        refreshVoiceButton();
    }

    /**
     * Always returns 0; onTouchEvent calls it before each recording press and ignores the value.
     */
    @Override
    public int getCancelBound() {

        return 0;
    }

    /**
     * Parks the message in MessageManager's temporary store and passes only its unique id; the
     * preview returns under code 45, which onActivityResult handles.
     */
    @Override
    public void intentToNoShotPreview(ChatMessage message) {
        Intent previewIntent = new Intent(context, NoShotPreviewActivity.class);
        MessageManager.addOneMsgIntoTmp(message);
        previewIntent.putExtra("message.im.key", message.getUniqueId());
        startActivityForResult(previewIntent, 45);
    }

    /**
     * Synchronous image path used after a media pick, passing false; the emoticon flow uses
     * broadcastImagesAsync, which passes true instead.
     */
    private void broadcastImages(ArrayList<String> files) {
        broadcastSender.handleImage(files,null,false);
    }

    private void broadcastFilePath(String filePath){
        broadcastSender.broadcastFile(filePath);
    }

    private void broadcastImagesAsync(ArrayList<String> files){
        broadcastSender.handleImage(files,null,true);
    }

    private void broadcastVideoDefault(ArrayList<String> mediaPaths, ArrayList<String> mediaThumbs){
        broadcastSender.broadcastVideo(mediaPaths, mediaThumbs, -1);
    }

    private void broadcastVideoOrdered(ArrayList<String> mediaPaths, ArrayList<String> mediaThumbs){
        broadcastSender.broadcastVideo(mediaPaths, mediaThumbs, 0);
    }

    /**
     * With DLP off, the sender runs at once. Otherwise a DLP dialog is built for the files,
     * labelled with the target names: sending directly first clears the files' DLP info and then
     * sends, while confirming sends without clearing it. With DLP on, a null list is logged and
     * nothing is sent. Every caller here passes false for single.
     */
    private void sendFilesWithDlp(List<String> files,boolean single,DlpSender sender) {
        if(!isDlpSupported()){
            sender.sendFile();
            return;
        }
        if (files == null) {
            Log.e("NewBroadcastActivity", "filePathList is null ");
            return;
        }

        DlpDialog dialog = DlpSendDialog.newInstance(this, targetsText.getText().toString(), files,single,null);
        dialog.setSendDirectlyListener(v -> {
            Log.i("NewBroadcastActivity","set DLPInfo in default");
            DLPManger.setNullDLPInfo(files);
            sender.sendFile();
            dialog.dismiss();
        });

        dialog.setConfirmSendListener(() -> {
            sender.sendFile();
            dialog.dismiss();
            return Unit.INSTANCE;
        });
    }

    private boolean isDlpSupported(){
        return AppConfigManager.getInstance().isSupportDLP();
    }

    private TextView targetsText;

    /**
     * Picks the first file that FileUtil cannot review, or the first file when all can be
     * reviewed, so files must not be empty. The warning appears only when a target is an image
     * view, the picked file cannot be reviewed and it exists on disk; the method then returns
     * false and the confirm listener takes over. In every other case it returns true and the
     * caller sends at once.
     */
    private boolean checkReviewableFiles(List<String> files, View.OnClickListener confirmListener) {
        String file = null;
        for (String item : files) {
            if (FileUtil.judgeCanReviewByFileName(item, false)) {
                continue;
            }
            file = item;
            break;
        }
        if (TextUtils.isEmpty(file)) {
            file = files.get(0);
        }
        if (hasImageTarget && !FileUtil.judgeCanReviewByFileName(file, false)) {
            File f = new File(file);
            if (f.exists()) {
                warningDialog = new AKeyDialog(this);
                String dirName = f.getName();
                if (dirName != null) {
                    // Names longer than 15 characters keep their first 12 characters plus the
                    // extension; for example, quarterly_report_final.pdf becomes
                    // quarterly_re...pdf.
                    if (dirName.length() > 15) {
                        String ext = dirName.contains(".") ? dirName.substring(dirName.lastIndexOf('.')) : "";
                        dirName = dirName.substring(0, 12) + ".." + ext;
                    }

                    warningDialog.setTitle(ResourceUtils.getString(context, R.string.only_read_send_five));
                    warningDialog.setMessage(dirName + ResourceUtils.getString(context, R.string.only_read_send_four));
                    //取消
                    warningDialog.setNegativeButton(ResourceUtils.getString(context, R.string.do_not_send), v -> warningDialog.dismiss());
                    //继续发送
                    warningDialog.setPositiveButton(ResourceUtils.getString(context, R.string.send), confirmListener);
                    warningDialog.show();
                    return false;
                }

            }
        }
        return true;
    }


}
