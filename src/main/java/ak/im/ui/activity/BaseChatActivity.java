/*
 * Holds the state and behaviour shared by the chat screens: subclasses supply the peer, the title
 * and the server bans, while this class binds the views once in initViews and wires the message
 * list to the presenter in bindListViewAdapter. Every outgoing text, voice, image, video or file
 * message is built by buildTextMessage, then given to the presenter and the message pool. Voice
 * playback keeps one MediaPlayer and one playingMessage, and the proximity sensor moves sound
 * between earpiece and speaker while a message plays. The long-press menu is built on subscription
 * as numbered op codes. Translation keeps request ids and a small state machine that ties the send
 * box to the server's translate IQ.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.TranslateConfigData;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import app.event.ToastEvents;
import app.presenter.impl.ChatPresenterImpl;
import app.presenter.impl.IRecordAudioViewPresenterImpl;
import app.presenter.impl.MiYunPresenterImpl;
import broadcast.AudioRecordPresenter;
import callback.AudioSendCallback;
import callback.AudioRecordHost;
import callback.RecordAudioView;
import callback.ResultCallback;
import chatview.AdapterContainer;
import contract.BaseView;
import im.ui.view.ChatAdapter;
import im.ui.view.ChatUtilGridView;
import im.ui.view.EmojiconTextView;
import im.ui.view.FaceRelativeLayout;
import im.ui.view.LongClickMenuAdapter;
import im.ui.view.PullDownList;
import presenter.ChatPresenter;
import recordview.RecordAudioViewImpl;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSONArray;
import com.kyleduo.switchbutton.SwitchButton;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import app.event.CipherDeleteEvent;
import app.event.MessageEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import kotlin.Pair;

/**
 * The common part of the single and group chat screens: it binds the chat layout (title bar,
 * message list, input box, emoji and tool panels), sends text through the chat presenter, plays
 * voice messages, and offers the long-press menu of a message.
 */
public abstract class BaseChatActivity extends ActivitySupport implements SensorEventListener,
        AdapterContainer, BaseView, AudioRecordHost, AudioSendCallback {
    /**
     * Log tag for the send, playback, review and translation warnings below.
     */
    private static final String TAG = "BaseChatActivity";

    // ---- what the chat is with
    protected String chatType;
    /**
     * Resolved by initChatTarget from the group name in the intent; it stays null for single chats
     * and when no group matches the name.
     */
    protected Group group;
    /** The topic this chat is narrowed to, or null for the whole chat. */
    protected String topic;
    /** The unique id of a message being forwarded from this screen, or null. */
    protected String forwardSource;
    /**
     * Read through isPlaintChat; when true, prepareSendTexts lets text go out even while the app
     * is in off-server mode.
     */
    protected boolean plainChat;
    protected boolean isTempSession;
    /**
     * False unless set from outside this class; when true, canResend and isConnectionEffective
     * report false, and checkServerOffline blocks every op except copy and delete.
     */
    protected boolean isServerOffline;
    protected boolean offServerFlag;
    /**
     * When false, the burn and no-screenshot toggles ignore taps; with the chat type it also
     * decides whether the title's op button is made visible.
     */
    protected boolean optionEnabled = true;

    // ---- presenters
    protected ChatPresenter chatPresenter;
    /**
     * Handed over by the presenter in bindListViewAdapter and null until then, which is why the
     * list and playback helpers check it first.
     */
    protected ChatAdapter chatAdapter;
    /**
     * The classification presenter of the chat; nothing in this class creates or calls it.
     */
    protected MiYunPresenterImpl classifyPresenter;
    /**
     * Created at the end of initViews; resume, pause, the back key and touch handling all skip it
     * while it is still null.
     */
    protected AudioRecordPresenter recordAudioPresenter;
    /**
     * Built on first request by getRecordAudioView and reused afterwards.
     */
    protected RecordAudioView recordAudioView;
    /** Told by the group record presenter whenever a page of records was put in the list. */
    protected ChatPresenterImpl.ChatRecordListener chatRecordListener = this::onRecordsLoaded;

    // ---- views
    protected View chatLayout;
    protected View mainHeadView;
    /**
     * The same view as mainHeadView once initViews has run.
     */
    protected View titleBarLayout;
    protected TextView titleBackView;
    protected TextView titleTextView;
    protected TextView titleSubText;
    protected TextView headerTextView;
    /** The sender line of the group notice board. */
    protected TextView subtitleView;
    protected TextView groupMemberNum;
    /**
     * After initViews leftImage, avatarView and sendImageView all point to the one title avatar
     * view.
     */
    protected ImageView leftImage;
    protected ImageView authImg;
    /**
     * Shared with moreOpButton; refreshOpMenuIcon only ever makes it visible, never hides it.
     */
    protected ImageView attachManageImg;
    protected ImageView moreOpButton;
    protected ImageView avatarView;
    protected ImageView sendImageView;
    /**
     * Not looked up in initViews; switchAttentionMode skips the icon while it is null.
     */
    protected ImageView attentionIcon;
    protected TextView selectTextView;
    protected TextView cancelTextView;
    protected EmojiconTextView atYouText;
    protected View blackboardLayout;
    protected ScrollView contentScrollView;
    protected FaceRelativeLayout faceLayout;
    protected EditText inputEditText;
    protected View sendButton;
    protected View audioButton;
    protected View emojiButton;
    protected View fileToolBtn;
    protected View leftToolButton;
    protected View optionPanel;
    protected View optionButton;
    protected View inputLayout;
    protected View recordLayout;
    protected View messageListLayout;
    /**
     * messageListView, pullDownList and messageListLayout all name the one message list; the
     * scroll and adapter helpers go through pullDownList.
     */
    protected PullDownList messageListView;
    protected PullDownList pullDownList;
    /** The quoted message bar above the input; its tag holds the quoted message. */
    protected View aiPanelView;
    protected View bottomView;
    protected View topTipView;
    protected View feedbackWarningLayout;
    protected View feedbackWarningTip;
    protected View nightLockTipLayout;
    protected TextView nightLockTipText;
    /**
     * The long-press menu now on screen; opening a new menu dismisses the old one first, and
     * onDestroy dismisses whatever is left.
     */
    protected PopupWindow longClickPopupWindow;
    /**
     * Created anew each time openTranslationSetting opens: the switches for translating sent and
     * received text.
     */
    protected SwitchButton firstSwitch;
    protected SwitchButton secondSwitch;
    /**
     * Loaded from the session by loadTranslateConfig; null until then, so the translation code
     * reloads it before use.
     */
    protected TranslateConfigData translateConfig;

    // ---- input and sending
    protected String burnMode = "never_burn";
    /** "attention" while messages go out as group notices, else "". */
    protected String attentionText = "";
    protected ArrayList<User> memberUsers;
    /**
     * isValidChatName only checks that this is non-empty.
     */
    protected String onlyWatchSomebody;
    protected String specialAttention;
    /**
     * Mirrors the input text on every change through the watcher; cleared by clearSearchInput and
     * afterSendMessage.
     */
    protected String inputDraft = "";
    protected String pendingEmoticonPath;
    /**
     * Where the camera writes the photo for request 12; saved under "mTempCaptureImgFile" so the
     * result can still find the file after the activity is recreated.
     */
    protected File cameraFile;
    protected boolean isSending;
    /**
     * Stamped with the current time whenever a long-press menu opens.
     */
    protected long lastClickTime;
    /**
     * -1 means there is no position to restore; onChatViewReady scrolls only for values of zero or
     * more.
     */
    protected int savedListPosition = -1;
    protected InputMethodManager inputMethodManager;

    // ---- voice playback
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    /**
     * Used only by onSensorChanged to switch between earpiece and speaker.
     */
    protected AudioManager audioManager;
    protected SensorManager sensorManager;
    /**
     * Null on devices without a proximity sensor, and then onSensorChanged does nothing.
     */
    protected Sensor proximitySensor;
    /**
     * Gates the proximity handling, so the sensor only changes the audio route while a voice
     * message plays.
     */
    protected boolean isAudioPlaying;
    /**
     * The voice message now playing; playAudioMessage compares unique ids with it so a second tap
     * on the playing row stops playback.
     */
    private ChatMessage playingMessage;

    /** Opens the voice panel, or goes back to the keyboard when it is open. */
    protected View.OnClickListener voiceButtonClickListener = this::onVoiceButtonClick;
    /**
     * The same listener as voiceButtonClickListener under another name.
     */
    protected View.OnClickListener voiceClickListener = voiceButtonClickListener;
    /** Puts the users picked for a mention into the input as "@name ". */
    protected ResultCallback<List<User>, Boolean> mentionHandler = this::insertMentions;
    /**
     * The same handler as mentionHandler under another name.
     */
    protected ResultCallback<List<User>, Boolean> selectUsersCallback = mentionHandler;

    /**
     * Makes initViews run only once, so listeners and the record presenter are not set up a second
     * time.
     */
    private boolean viewsBound;

    // ------------------------------------------------------------------ life cycle

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        chatType = getIntent().getStringExtra("message.prop.chattype");
        // With no chat type in the intent, a group name extra marks a group chat and anything else
        // is treated as a single chat.
        if (chatType == null) {
            chatType = getIntent().getStringExtra("aim_group") != null ? "group" : "single";
        }
        topic = getIntent().getStringExtra("topic_id");
        forwardSource = getIntent().getStringExtra("forward_source");
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // The sensor service can be missing, so the lookup is guarded and proximitySensor then
        // stays null.
        if (sensorManager != null) {
            proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        }
        inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Checked first because greenrobot EventBus throws when the same subscriber registers
        // twice, which could happen if a subclass registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The record presenter only exists once initViews has run; before that there is nothing to
        // forward on resume or pause.
        if (recordAudioPresenter != null) {
            recordAudioPresenter.handleActivityOnResume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (recordAudioPresenter != null) {
            recordAudioPresenter.handleActivityOnPause();
        }
    }

    @Override
    public void onDestroy() {
        // Unregistered first, so no event reaches a screen that is being torn down.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (longClickPopupWindow != null && longClickPopupWindow.isShowing()) {
            longClickPopupWindow.dismiss();
        }
        if (faceLayout != null) {
            faceLayout.destroy();
        }
        // The field is cleared before release, so playback, touch and reset code, which all check
        // mediaPlayer for null, never touch a released player.
        MediaPlayer player = mediaPlayer;
        mediaPlayer = null;
        if (player != null) {
            player.release();
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Hides the keyboard through the input's window token before the screen goes; skipped
        // while the views are not bound.
        if (inputMethodManager != null && inputEditText != null) {
            inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 0);
        }
        super.finish();
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Brings back the camera target so a photo result that arrives after the activity was
        // recreated can still be sent.
        String capturePath = savedInstanceState.getString("mTempCaptureImgFile");
        if (capturePath != null) {
            cameraFile = new File(capturePath);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (cameraFile != null) {
            outState.putString("mTempCaptureImgFile", cameraFile.getAbsolutePath());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
        // Back does nothing while a voice message is being recorded.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && recordAudioPresenter != null && recordAudioPresenter.keyDownOff()) {
            // The recording presenter consumed the back press, so the screen stays.
            return true;
        }
        // Next, back closes an open panel; the || stops at the first hide call that returns true,
        // so one press closes at most one of the emoji, voice and more panels.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && faceLayout != null
                && (faceLayout.hideFaceView() || faceLayout.hideVoiceView() || faceLayout.hideAddMoreView())) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    // ------------------------------------------------------------------ what the screens supply

    /** The JID of the peer or group this chat is with. */
    protected abstract String getWith();

    /** The account or group name this chat is with. */
    protected abstract String getName();

    /** The title shown for this chat. */
    public abstract String getDisplayName();

    /** Fills the title bar. */
    public abstract void inflateTitle();

    public abstract void refreshTitle();

    /** Whether the chat shows a group notice board. */
    public abstract boolean isBlackBord();

    protected abstract ChatUtilGridView getChatUtilGridView();

    /** Applies the server's speaking restrictions to the input bar. */
    protected abstract void refreshServerBan();

    /** The peer as the launching intent names it. */
    protected String getWithFromIntent() {
        // The peer's name passed under "aim_user"; null when the intent lacks it.
        return getIntent().getStringExtra("aim_user");
    }

    /** The key the chat's session is stored under. */
    protected String getSessionKey() {
        // By default the chat's JID; a subclass can override it to store the session elsewhere.
        return getWith();
    }

    /** A chat in plain (not encrypted) mode shows its messages outside security mode too. */
    public boolean isPlaintChat() {
        return plainChat;
    }

    protected boolean isGroupChatPage() {
        // Only the literal "group" counts as a group chat; isSingleChatPage is its exact negation,
        // so a null or any other type is a single chat.
        return "group".equals(chatType);
    }

    protected boolean isSingleChatPage() {
        return !"group".equals(chatType);
    }

    protected boolean needShowSenderName(ChatMessage message) {
        // Sender names show only on received messages, and only in a group chat.
        return isGroupChatPage() && message != null && "recv_message".equals(message.getDir());
    }

    /**
     * Empty hooks for subclasses: the status line, the counts and the feedback warning do nothing
     * here.
     */
    protected void refreshHeaderStatus() {
    }

    protected void refreshHeaderCounts() {
    }

    protected void refreshFeedbackWarning() {
    }

    /**
     * On resume only the server's speaking bans are applied again by default.
     */
    protected void refreshModeOnResume() {
        refreshServerBan();
    }

    protected void updateTitleView() {
        inflateTitle();
    }

    protected void onSessionUpdated(String with) {
        // Refreshes the rows only when the updated session is this chat; a null name matches
        // nothing.
        if (with != null && with.equals(getWith())) {
            notifyDataChanged();
        }
    }

    /** The input text changed to content. */
    protected void onContentUpdate(String content) {
    }

    protected boolean isRemoteDestroyAllowed() {
        return true;
    }

    protected boolean canEditMessage(ChatMessage message) {
        // Only sent text messages are editable, which by default also limits the withdraw entry of
        // the long-press menu.
        return message != null && "send_message".equals(message.getDir()) && "text".equals(message.getType());
    }

    /**
     * No burn restriction by default; when true, refreshBurnState forces never_burn and both burn
     * toggles ignore taps.
     */
    protected boolean isBurnForbidden() {
        return false;
    }

    protected boolean canResend() {
        return !isServerOffline;
    }

    protected boolean canRefreshOnReconnect() {
        // A refresh after sync needs a presenter and a screen that is not closing.
        return chatPresenter != null && !isFinishing();
    }

    /** Called when a full sync with the server ended. */
    protected void handleSyncAllFinish() {
        if (canRefreshOnReconnect()) {
            chatPresenter.handleSyncAllFinishEvent();
        }
    }

    protected void checkSyncFinish() {
        handleSyncAllFinish();
    }

    // ------------------------------------------------------------------ views

    /** Finds the chat layout's views; runs once. */
    protected void initViews() {
        if (viewsBound) {
            return;
        }
        viewsBound = true;
        chatLayout = findViewById(app.im.R.id.chat_root_layout);
        mainHeadView = findViewById(app.im.R.id.main_head);
        titleBarLayout = mainHeadView;
        titleBackView = (TextView) findViewById(app.im.R.id.tv_title_back);
        titleTextView = (TextView) findViewById(app.im.R.id.chat_title_name);
        titleSubText = (TextView) findViewById(app.im.R.id.chat_title_sub);
        headerTextView = (TextView) findViewById(app.im.R.id.chat_title_status);
        groupMemberNum = (TextView) findViewById(app.im.R.id.chat_member_count);
        leftImage = (ImageView) findViewById(app.im.R.id.chat_title_avatar);
        avatarView = leftImage;
        sendImageView = leftImage;
        authImg = (ImageView) findViewById(app.im.R.id.chat_title_auth);
        attachManageImg = (ImageView) findViewById(app.im.R.id.chat_title_more);
        moreOpButton = attachManageImg;
        selectTextView = (TextView) findViewById(app.im.R.id.chat_select_all);
        cancelTextView = (TextView) findViewById(app.im.R.id.chat_select_cancel);
        topTipView = findViewById(app.im.R.id.chat_top_tip);
        feedbackWarningLayout = findViewById(app.im.R.id.chat_feedback_warning);
        feedbackWarningTip = findViewById(app.im.R.id.chat_feedback_warning_tip);
        nightLockTipLayout = findViewById(app.im.R.id.chat_night_lock_tip);
        nightLockTipText = (TextView) findViewById(app.im.R.id.chat_night_lock_text);
        contentScrollView = (ScrollView) findViewById(app.im.R.id.scrollview_content);
        pullDownList = (PullDownList) findViewById(app.im.R.id.chat_message_list);
        messageListView = pullDownList;
        messageListLayout = pullDownList;
        aiPanelView = findViewById(app.im.R.id.chat_quote_panel);
        bottomView = findViewById(app.im.R.id.chat_ai_waiting);
        faceLayout = (FaceRelativeLayout) findViewById(app.im.R.id.FaceRelativeLayout);
        inputEditText = (EditText) findViewById(app.im.R.id.chat_content);
        sendButton = findViewById(app.im.R.id.chat_normal_sendbtn);
        audioButton = findViewById(app.im.R.id.chat_voice_btn);
        emojiButton = findViewById(app.im.R.id.chat_emoji_btn);
        fileToolBtn = findViewById(app.im.R.id.iv_tool_file_new);
        leftToolButton = findViewById(app.im.R.id.iv_menu);
        optionButton = findViewById(app.im.R.id.destroy_btn);
        optionPanel = findViewById(app.im.R.id.small_tool_bar);
        inputLayout = findViewById(app.im.R.id.chat_input_layout);
        recordLayout = findViewById(app.im.R.id.ll_voice);
        View imageBtn = findViewById(app.im.R.id.image_sml_btn);
        // Each tool button is optional in the layout, so a listener is set only when the view is
        // found.
        if (imageBtn != null) {
            imageBtn.setOnClickListener(v -> GardeRexUtils.startSelectImageActivity(getIBaseActivity(), null));
        }
        View photoBtn = findViewById(app.im.R.id.photo_sml_btn);
        if (photoBtn != null) {
            // The camera starts only after the permission answer arrives; a denial does nothing.
            photoBtn.setOnClickListener(v -> getIBaseActivity().requestPermission(android.Manifest.permission.CAMERA).subscribe(granted -> {
                if (granted) { // as the broadcast's camera: request 12, the photo in cameraFile
                    // A new temporary .jpg for each shot, handed to the camera app through a file
                    // provider URI so it can write there.
                    cameraFile = new File(FileUtil.genTempFilePath(".jpg"));
                    startActivityForResult(new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
                            android.provider.MediaStore.EXTRA_OUTPUT, GardeRexUtils.getUriByFileProvider(this, cameraFile)), 12);
                }
            }));
        }
        View videoBtn = findViewById(app.im.R.id.video_sml_btn);
        if (videoBtn != null) {
            videoBtn.setOnClickListener(v -> GardeRexUtils.startVideoRecord(getIBaseActivity()));
        }
        if (faceLayout != null) {
            // The panel gets getWith() here, so a subclass must be able to answer getWith by the
            // time the views are bound.
            faceLayout.setActivityContext(this);
            faceLayout.setActivityWith(getWith());
        }
        if (aiPanelView != null) {
            View close = findViewById(app.im.R.id.chat_quote_close);
            if (close != null) {
                // Closing the quote bar also clears its tag, dropping the quoted message.
                close.setOnClickListener(v -> setAiPanelVisible(false, null));
            }
        }
        // The record presenter is created last, with this activity as its host.
        recordAudioPresenter = new IRecordAudioViewPresenterImpl(this);
    }

    /** Binds the views when that was not done yet, then refreshes title and security state. */
    protected void initChatView() {
        // Order matters: the views must be bound before the title and the security look touch
        // them; initViews returns at once when already done.
        initViews();
        inflateTitle();
        refreshSecurityMode();
        refreshHeaderStatus();
        refreshFeedbackWarning();
    }

    /** Restores the chat's look for the current security mode: the title is light on either mode's title bar, as in a person's chat. */
    protected void refreshSecurityMode() {
        if (titleTextView != null) {
            // Both branches pick a colour resource, so the title is recoloured on every call,
            // light in either mode.
            titleTextView.setTextColor(getResources().getColor(AKeyManager.isSecurity() ? app.im.R.color.sec_title_txt_color : app.im.R.color.unsec_title_txt_color));
        }
        refreshTitleState();
        refreshOpMenuIcon();
        updateAKeyIcon();
    }

    protected void refreshTitleState() {
        if (titleTextView != null) {
            titleTextView.setText(getDisplayName());
        }
    }

    /** The title's op button shows wherever chat ops are offered; elsewhere it stays as set. */
    protected void refreshOpMenuIcon() {
        // Visible when ops are enabled or in any group chat; this method never sets it gone, so in
        // other cases the button keeps whatever state it had.
        if (attachManageImg != null && (optionEnabled || isGroupChatPage())) {
            attachManageImg.setVisibility(View.VISIBLE);
        }
    }

    /** Shows whether a working hardware key is present. */
    protected void updateAKeyIcon() {
        if (authImg == null) {
            return;
        }
        boolean security = AKeyManager.isSecurity();
        // Fully opaque with a working key and half transparent without one; the icon itself always
        // stays.
        authImg.setAlpha(security ? 1.0f : 0.5f);
    }

    /**
     * The burn options of the input bar: the button switches burn-after-read on and off, and
     * the no-screenshot mark beside it switches the anti-screenshot mode.
     */
    protected void bindOptionViews(View panel, View button) {
        if (button != null) {
            button.setOnClickListener(v -> {
                if (!optionEnabled || isBurnForbidden()) {
                    return;
                }
                // Only an exact burn_after_read switches off: from antiShot a tap gives
                // burn_after_read, and from never_burn it also gives burn_after_read.
                burnMode = "burn_after_read".equals(burnMode) ? "never_burn" : "burn_after_read";
                setSwitchImg();
            });
        }
        View noShot = panel == null ? null : panel.findViewById(app.im.R.id.iv_noshot);
        if (noShot != null) {
            noShot.setOnClickListener(v -> {
                if (!optionEnabled || isBurnForbidden()) {
                    return;
                }
                // From never_burn or burn_after_read a tap gives antiShot, and only from antiShot
                // does it go back to never_burn.
                burnMode = "antiShot".equals(burnMode) ? "never_burn" : "antiShot";
                setSwitchImg();
            });
        }
    }

    protected void initInputLayout(View input, View record) {
        setupInputWatcher();
        // The input bar starts in text mode: the record area hides and the text input shows.
        if (record != null) {
            record.setVisibility(View.GONE);
        }
        if (input != null) {
            input.setVisibility(View.VISIBLE);
        }
    }

    protected void setupMessageList(View listLayout) {
        // Falls back to the bound pullDownList when the given layout is not a PullDownList, a null
        // included.
        initRecyclerView(listLayout instanceof PullDownList ? (PullDownList) listLayout : pullDownList);
    }

    /** A vertical list that starts from the bottom, as chats do. */
    protected void initRecyclerView(PullDownList list) {
        if (list == null) {
            return;
        }
        LinearLayoutManager manager = new LinearLayoutManager(this);
        // Stacking from the end keeps a short chat against the input bar, with the newest rows at
        // the bottom.
        manager.setStackFromEnd(true);
        list.setLayoutManager(manager);
        list.setBaseChatActivity(this);
        list.setOnPDListen(new PullDownList.DragListener() {
            @Override
            public void downDrag(int first, int last) {
                // Pulling down at the top loads the older records.
                if (first == 0 && chatPresenter != null) {
                    chatPresenter.pushUpChatRecord();
                }
            }

            @Override
            public void upDrag(int first, int last) {
                // Dragging the list up closes the keyboard.
                getIBaseActivity().closeInput();
            }
        });
    }

    /** The presenter hands over the adapter of the message list. */
    public void bindListViewAdapter(ChatAdapter adapter) {
        chatAdapter = adapter;
        if (pullDownList != null) {
            pullDownList.setAdapter(adapter);
        }
        // The click listeners are attached after the adapter is stored, since each setter does
        // nothing while chatAdapter is null.
        setCardClickListener();
        setArticleClickListener();
        setRedPacketClickListener();
    }

    /** The presenter tells that the rows changed. */
    public void notifyDataChanged() {
        if (chatAdapter != null) {
            chatAdapter.notifyDataSetChanged();
        }
    }

    /** Scrolls the list to row position; the last row when position is negative. */
    public void scrollListTo(int position) {
        // Nothing to scroll without a list, an adapter or rows; this guard also keeps the target
        // from becoming -1.
        if (pullDownList == null || chatAdapter == null || chatAdapter.getItemCount() == 0) {
            return;
        }
        // Clamped to the last row: with 10 rows, both -1 and 25 go to row 9, while 3 stays 3.
        int target = position < 0 ? chatAdapter.getItemCount() - 1 : Math.min(position, chatAdapter.getItemCount() - 1);
        pullDownList.smoothScroll(target, 0, 0, 1);
    }

    private void onRecordsLoaded(int count, boolean toBottom) {
        // A page of older records keeps the view on the last loaded row: with a count of 20 the
        // list goes to row 19, and a count of 0 leaves it where it was.
        if (toBottom) {
            scrollListTo(-1);
        } else if (count > 0) {
            scrollListTo(count - 1);
        }
    }

    /** Called by the list when the chat screen is ready for messages. */
    protected void onChatViewReady() {
        // A position saved earlier is restored only once the list reports it is ready.
        if (savedListPosition >= 0) {
            scrollListTo(savedListPosition);
        }
    }

    /** A last look at the layout once every part is set up. */
    protected void onPrepareLayout() {
        refreshServerBan();
    }

    /** The send button shows when there is text, the add button otherwise. */
    protected void setupInputWatcher() {
        if (inputEditText == null) {
            return;
        }
        inputEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Only afterTextChanged does work: the draft is mirrored and the onContentUpdate
                // hook gets the whole text after each change.
                inputDraft = s.toString();
                onContentUpdate(inputDraft);
            }
        });
    }

    /** Input with a draft gets the cursor at its end. */
    protected void prepareInputView() {
        refreshInputState();
    }

    protected void refreshInputState() {
        if (inputEditText == null) {
            return;
        }
        Editable text = inputEditText.getText();
        // The cursor goes to the end of whatever text is there, then the burn buttons are brought
        // in line with burnMode.
        inputEditText.setSelection(text.length());
        setSwitchImg();
    }

    /** The burn button shows the current burn mode. */
    protected void setSwitchImg() {
        View destroy = findViewById(app.im.R.id.destroy_btn);
        if (destroy != null) {
            // The burn button looks selected in both burn modes, the no-shot mark only in
            // antiShot; both views are looked up each call, so this works before initViews too.
            destroy.setSelected(!"never_burn".equals(burnMode));
        }
        View noShot = findViewById(app.im.R.id.iv_noshot);
        if (noShot != null) {
            noShot.setSelected("antiShot".equals(burnMode));
        }
    }

    protected void refreshBurnState() {
        // Forced back to never_burn when burning is not allowed, before the buttons are redrawn.
        if (isBurnForbidden()) {
            burnMode = "never_burn";
        }
        setSwitchImg();
    }

    protected void initChatState() {
        // Burn state first, so refreshInputState draws the buttons with the final burn mode.
        refreshBurnState();
        refreshInputState();
    }

    /** Resolves the group of a group chat from the launching intent. */
    protected void initChatTarget() {
        // The name comes from "aim_group", else from "aim_user"; it is turned into a simple name
        // before the lookup, and group keeps its old value when neither extra is set.
        String groupName = getIntent().getStringExtra("aim_group");
        if (groupName == null) {
            groupName = getIntent().getStringExtra("aim_user");
        }
        if (groupName != null) {
            group = GroupManager.getInstance().getGroupBySimpleName(
                    GroupManager.getInstance().getSimpleNameByGroupname(groupName));
        }
        // The chat type becomes group whatever was found, even when no name or no group matched.
        chatType = "group";
    }

    protected void initTopic() {
        // Without a topic the input's topic watcher is removed, so the input does not react to
        // topics.
        if (topic == null && faceLayout != null) {
            faceLayout.removeTopicWatcher();
        }
    }

    protected void initFunctionViews() {
        bindOptionViews(optionPanel, optionButton);
        if (emojiButton != null) {
            emojiButton.setVisibility(View.VISIBLE);
        }
    }

    protected void setEmojiVisibility(int visibility) {
        if (emojiButton != null) {
            emojiButton.setVisibility(visibility);
        }
    }

    /** The left tool of the input bar closes the panels and shows the keyboard. */
    protected void onLeftToolClick() {
        // All three panels close first, then the input takes focus and the keyboard is asked for.
        if (faceLayout != null) {
            faceLayout.hideFaceView();
            faceLayout.hideAddMoreView();
            faceLayout.hideVoiceView();
        }
        if (inputEditText != null) {
            inputEditText.requestFocus();
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(inputEditText, 0);
            }
        }
    }

    private void onVoiceButtonClick(View v) {
        if (faceLayout == null) {
            return;
        }
        // A toggle: an open voice panel gives way to the keyboard; otherwise the keyboard and the
        // other panels close before the voice panel shows.
        if (faceLayout.isVoiceViewVisible()) {
            faceLayout.hideVoiceView();
            onLeftToolClick();
        } else {
            getIBaseActivity().closeInput();
            faceLayout.hideFaceView();
            faceLayout.hideAddMoreView();
            faceLayout.displayVoiceView();
        }
    }

    protected void clearSearchInput() {
        inputDraft = "";
    }

    /** Shows the chat's title strings on the status line. */
    protected CharSequence getLoginStatusText(String status) {
        // A null status gives an empty string rather than null, so callers can set it straight on
        // a view.
        return status == null ? "" : new SpannableString(status);
    }

    protected boolean isValidChatName() {
        return !TextUtils.isEmpty(onlyWatchSomebody);
    }

    protected boolean isConnectionEffective() {
        // Needs both a logged-in app and a server not marked offline.
        return AKApplication.isAppHadLogin() && !isServerOffline;
    }

    /** In server-offline mode only local ops (copy 2, delete 7) are allowed. */
    protected boolean checkServerOffline(int opType) {
        if (!isServerOffline) {
            return false;
        }
        if (opType == 2 || opType == 7) {
            return false;
        }
        // Any other op is refused with a send-failure toast, and true tells the caller to stop.
        getIBaseActivity().showToast(R.string.send_message_failure);
        return true;
    }

    // ------------------------------------------------------------------ sending text

    /**
     * Checks and strips the text before it goes out: first is false when nothing may be sent;
     * second holds the text and the akey id of a mentioned user (or "").
     */
    protected Pair<Boolean, String[]> prepareSendTexts(String text, String atAkeyId) {
        // Empty or whitespace-only text is refused with a toast; in that case the text slot of the
        // result is "" rather than the input.
        if (TextUtils.isEmpty(text) || TextUtils.isEmpty(text.trim())) {
            getIBaseActivity().showToast(R.string.can_not_send_empty);
            return new Pair<>(false, new String[]{"", atAkeyId});
        }
        // Text goes out when the app is not in off-server mode, or in that mode for a plain chat;
        // only this path turns a null mention id into "".
        if (!AppConfigManager.getInstance().isOffServerModel() || isPlaintChat()) {
            return new Pair<>(true, new String[]{text, atAkeyId == null ? "" : atAkeyId});
        }
        // Off-server mode with an encrypted chat: refused, and the text is handed back unchanged.
        getIBaseActivity().showToast(R.string.send_message_failure);
        return new Pair<>(false, new String[]{text, atAkeyId});
    }

    protected Pair<Boolean, String[]> prepareSendContent(String text, String extra) {
        return prepareSendTexts(text, extra);
    }

    protected void checkAndSendText(String atAkeyId, String text, String destroy, boolean scroll, String attention) {
        sendTextMessage(atAkeyId, text, destroy, scroll, attention);
    }

    protected void sendTextMessage(String atAkeyId, String text, String destroy, boolean scroll, String attention) {
        // Plain text: no quoted message.
        sendTextMessage(atAkeyId, text, null, destroy, scroll, attention);
    }

    protected void sendReplyTextMessage(String atAkeyId, String text, ChatMessage quote, String destroy,
                                        boolean scroll, String attention) {
        sendTextMessage(atAkeyId, text, quote, destroy, scroll, attention);
    }

    /** Builds the text message, stores it, lists it and hands it to the presenter to send. */
    protected void sendTextMessage(String atAkeyId, String text, ChatMessage quote, String destroy,
                                   boolean scroll, String attention) {
        // The message is built before the presenter check, so with no presenter it is dropped
        // without being stored or listed.
        ChatMessage m = buildTextMessage(atAkeyId, text, quote, destroy, attention);
        if (chatPresenter == null) {
            Log.w(TAG, "no presenter, message not sent");
            return;
        }
        chatPresenter.sendMessage(m);
        // The message enters the pool after sendMessage, then the list goes to the bottom when
        // scroll is set.
        handleMsgPoolAfterSend(m, scroll);
    }

    protected ChatMessage buildTextMessage(String atAkeyId, String text, ChatMessage quote, String destroy, String attention) {
        ChatMessage m = new ChatMessage();
        // One time value feeds both the display date and the timestamp, so the two always agree.
        long time = getRightTime();
        // Group texts are encrypted by the group sender with the bound key; single chats go plain.
        boolean secure = isGroupChatPage() && AKeyManager.isSecurity();
        User me = UserManager.getInstance().getUserMe();
        // Own messages are marked read, and their status starts as inprogress.
        m.setReadStatus("read");
        m.setDir("send_message");
        // The sender is the own user's JID; with no user loaded it is built from the configured
        // user name.
        m.setFrom(me != null ? me.getJID() : StringUtils.getJidByName(AppConfigManager.getInstance().getUsername()));
        m.setType("text");
        // A null or empty destroy value means never_burn.
        m.setDestroy(TextUtils.isEmpty(destroy) ? "never_burn" : destroy);
        m.setContent(text);
        m.setTime(DateUtils.getDate(time));
        m.setTimestamp(Long.toString(time));
        m.setSecurity(secure ? "encryption" : "plain");
        MessageManager.setSecurity(m, secure);
        m.setChatType(chatType);
        m.setWith(getWith());
        m.setmAttention(attention == null ? "" : attention);
        // A new unique id on each build; resend, delete, receipts and playback all compare
        // messages by this id.
        m.setUniqueId(StringUtils.genMessageUniqueId());
        m.setStatus("inprogress");
        // An explicit mention id wins and is trimmed; otherwise each picked member whose
        // "@displayName" is still in the text is mentioned by JID, so a member picked as "@Ann"
        // whose "@Ann" was erased is left out, and with no matches no list is set.
        if (!TextUtils.isEmpty(atAkeyId)) {
            JSONArray at = new JSONArray();
            at.add(atAkeyId.trim());
            m.setmBeAtJidsList(at);
        } else if (memberUsers != null && !memberUsers.isEmpty()) {
            JSONArray at = new JSONArray();
            for (User u : memberUsers) {
                if (text.contains("@" + u.getDisplayName())) {
                    at.add(u.getJID());
                }
            }
            if (!at.isEmpty()) {
                m.setmBeAtJidsList(at);
            }
        }
        // A quote travels in the attachment as references: the quoted message's unique id, its
        // sender and its content.
        if (quote != null) {
            Attachment att = new Attachment();
            att.setRefUid(quote.getUniqueId());
            att.setRefSrc(quote.getFrom());
            att.setRefBody(quote.getContent());
            m.setAttachment(att);
        }
        return m;
    }

    /** After a send: the message is in the pool; the list goes to the bottom when asked. */
    protected void handleMsgPoolAfterSend(ChatMessage message, boolean scroll) {
        if (chatPresenter != null) {
            chatPresenter.addMessageIntoMessagePool(message);
        }
        if (scroll) {
            scrollListTo(-1);
        }
    }

    protected void afterSendMessage() {
        // Clears the mentions and the draft after a send and scrolls down; the input view itself
        // is not emptied here.
        if (memberUsers != null) {
            memberUsers.clear();
        }
        inputDraft = "";
        scrollListTo(-1);
    }

    protected void resendMessage(ChatMessage message) {
        if (message == null || chatPresenter == null) {
            return;
        }
        // The status goes back to inprogress before the presenter resends, and the rows redraw to
        // show it.
        message.setStatus("inprogress");
        chatPresenter.resendMessage(message);
        notifyDataChanged();
    }

    /** Puts text back into the input box, e.g. after withdrawing it. */
    protected void reEditText(String text) {
        if (inputEditText == null || text == null) {
            return;
        }
        // Cursor at the end, focus and keyboard, so editing can go on at once.
        inputEditText.setText(text);
        inputEditText.setSelection(text.length());
        inputEditText.requestFocus();
        if (inputMethodManager != null) {
            inputMethodManager.showSoftInput(inputEditText, 0);
        }
    }

    protected void reEditMessage(String text) {
        reEditText(text);
    }

    private Boolean insertMentions(List<User> users) {
        if (users == null || users.isEmpty() || inputEditText == null) {
            return false;
        }
        // Each user enters memberUsers once, checked with List.contains, while the "@name " text
        // is inserted for every pick.
        if (memberUsers == null) {
            memberUsers = new ArrayList<>();
        }
        StringBuilder b = new StringBuilder();
        for (User u : users) {
            if (!memberUsers.contains(u)) {
                memberUsers.add(u);
            }
            b.append('@').append(u.getDisplayName()).append(' ');
        }
        // Inserted at the cursor; a negative selection start, meaning no cursor, counts as
        // position 0.
        int at = Math.max(inputEditText.getSelectionStart(), 0);
        inputEditText.getText().insert(at, b.toString());
        return true;
    }

    // ------------------------------------------------------------------ quoting

    /** Shows or hides the quoted-message bar; its tag keeps the quoted message. */
    protected void setAiPanelVisible(boolean visible, ChatMessage message) {
        if (aiPanelView == null) {
            return;
        }
        aiPanelView.setTag(visible ? message : null);
        aiPanelView.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    protected void setReferenceVisible(boolean visible, ChatMessage message) {
        setAiPanelVisible(visible, message);
    }

    /** Quotes (or replies to) the message: the bar shows the sender and the text. */
    protected void showMessagePreview(ChatMessage message, String sender, boolean quote) {
        if (message == null) {
            return;
        }
        setAiPanelVisible(true, message);
        TextView preview = aiPanelView == null ? null : (TextView) aiPanelView.findViewById(app.im.R.id.chat_quote_text);
        if (preview != null) {
            // Non-text messages show their type word instead of their content; a null sender
            // leaves only ": " before it.
            String content = "text".equals(message.getType()) ? message.getContent() : message.getType();
            preview.setText((sender == null ? "" : sender) + ": " + content);
        }
    }

    // ------------------------------------------------------------------ the long-press menu

    /** The ops offered for a message: reply, copy, quote, forward, withdraw or delete, ... */
    protected Observable<ArrayList<MsgLongClickMenuItem>> buildLongClickMenu(ChatMessage message) {
        // Built inside fromCallable, so the menu is made on subscription, on whatever scheduler
        // the caller chooses.
        return Observable.fromCallable(() -> {
            ArrayList<MsgLongClickMenuItem> items = new ArrayList<>();
            if (message == null) {
                return items;
            }
            boolean text = "text".equals(message.getType());
            boolean sent = "send_message".equals(message.getDir());
            // Any non-empty destroy value other than never_burn, antiShot included, counts as
            // burning and drops reply, copy, quote, forward, QR and the page entries that check
            // it.
            boolean burn = !TextUtils.isEmpty(message.getDestroy()) && !"never_burn".equals(message.getDestroy());
            if (isGroupChatPage() && !burn) {
                items.add(new MsgLongClickMenuItem(0, ResourceUtils.getString(this, app.im.R.string.chat_menu_reply)));
            }
            if (text && !burn) {
                items.add(new MsgLongClickMenuItem(2, ResourceUtils.getString(this, app.im.R.string.chat_menu_copy)));
                items.add(new MsgLongClickMenuItem(21, ResourceUtils.getString(this, app.im.R.string.chat_menu_quote)));
            }
            if (!burn) {
                items.add(new MsgLongClickMenuItem(5, ResourceUtils.getString(this, R.string.transmit)));
            }
            if ("image".equals(message.getType()) && !burn) {
                items.add(new MsgLongClickMenuItem(15, ResourceUtils.getString(this, app.im.R.string.chat_menu_recognise_qr)));
            }
            // Withdraw needs a sent message whose status is success and that canEditMessage
            // accepts, so by default a sent text message.
            if (sent && "success".equals(message.getStatus()) && canEditMessage(message)) {
                items.add(new MsgLongClickMenuItem(19, ResourceUtils.getString(this, app.im.R.string.chat_menu_withdraw)));
            }
            if (burn && "recv_message".equals(message.getDir()) && !isGroupChatPage()) { // the group's 6 shares
                items.add(new MsgLongClickMenuItem(6, ResourceUtils.getString(this, app.im.R.string.chat_menu_destroy_now)));
            }
            addPageMenuItems(items, message, text, sent, burn);
            // Delete (7) is added last for every non-null message, burning ones included.
            items.add(new MsgLongClickMenuItem(7, ResourceUtils.getString(this, app.im.R.string.chat_menu_delete)));
            return items;
        });
    }

    /**
     * The entries that each page numbers its own way. The group's: 1 the attention mark, 8 only
     * the sender's messages, 9 the sender's special attention, 10 save as, 11 remove the sender,
     * 18 add to stickers, 22 translate. The single chat's: 10 save as, 13 move to a folder of
     * the chat with oneself, 16 translate, 17 the translation settings, 18 add to stickers.
     */
    private void addPageMenuItems(ArrayList<MsgLongClickMenuItem> items, ChatMessage message, boolean text, boolean sent, boolean burn) {
        boolean group = isGroupChatPage();
        // Received messages count as on the server; sent ones only once their status is success.
        boolean onServer = !sent || "success".equals(message.getStatus());
        String me = AppConfigManager.getInstance().getUsername();
        String from = message.getFrom();
        Group g = group ? GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(getWith())) : null;
        // The attention entry is for a group message that is not burning and is on the server,
        // offered to owners and managers, or to anyone when the board is not forbidden; its label
        // turns to cancel when the message is already a notice.
        if (g != null && !burn && onServer && (g.isOwnerOrManager(me) || !g.isForbiddenBlackBoard())) {
            items.add(new MsgLongClickMenuItem(1, ResourceUtils.getString(this, "attention".equals(message.getmAttention())
                    ? R.string.cancel_atten_msg : app.im.R.string.chat_menu_attention)));
        }
        // Entries 8, 9 and 11 are only for received messages whose sender is still a member of the
        // group.
        if (g != null && !sent && from != null && g.getMemberByJID(from) != null) {
            items.add(new MsgLongClickMenuItem(8, ResourceUtils.getString(this, app.im.R.string.chat_menu_only_member)));
            items.add(new MsgLongClickMenuItem(9, ResourceUtils.getString(this, g.isMemberInAttentionList(from)
                    ? R.string.cancel_attention_list : R.string.add_attention_list)));
            // The owner may remove anyone; a manager only members who are neither owner nor
            // manager.
            if (g.isOwner(me) || (g.isManager(me) && !g.isOwnerOrManager(from))) {
                items.add(new MsgLongClickMenuItem(11, ResourceUtils.getString(this, app.im.R.string.chat_menu_remove_member)));
            }
        }
        // Save as needs the attachment's file to be present locally.
        if (!burn && message.getAttachment() != null && FileUtil.checkPathValid(message.getAttachment().getSrcUri())) {
            items.add(new MsgLongClickMenuItem(10, ResourceUtils.getString(this, app.im.R.string.chat_menu_save_as)));
        }
        // Move to folder is only offered in the single chat whose peer is the own account.
        if ("single".equals(chatType) && UserManager.getInstance().isUserMebyJID(getWith()) && !burn && onServer) {
            items.add(new MsgLongClickMenuItem(13, ResourceUtils.getString(this, app.im.R.string.chat_menu_move_to_folder)));
        }
        // Adding an image to stickers is hidden when downloads are limited.
        if ("image".equals(message.getType()) && !burn && !AppConfigManager.getInstance().needLimitDownload()) {
            items.add(new MsgLongClickMenuItem(18, ResourceUtils.getString(this, app.im.R.string.chat_menu_add_sticker)));
        }
        if (text && !burn && UserManager.getInstance().isSupportAiTranslate()) {
            // The translate entry is code 22 on a group page and 16 on a single page; only single
            // pages add the settings entry 17.
            items.add(new MsgLongClickMenuItem(group ? 22 : 16, ResourceUtils.getString(this, app.im.R.string.chat_menu_translate)));
            if (!group) {
                items.add(new MsgLongClickMenuItem(17, ResourceUtils.getString(this, app.im.R.string.chat_menu_translate_settings)));
            }
        }
    }

    protected Observable<ArrayList<MsgLongClickMenuItem>> buildMessageObservable(ChatMessage message) {
        return buildLongClickMenu(message);
    }

    /** Shows the menu next to the message; a pick goes to onLongClickMenuItem. */
    protected void showLongClickMenu(ArrayList<MsgLongClickMenuItem> items, View anchor, ChatMessage message) {
        // No menu for no items, no anchor or a closing screen.
        if (items == null || items.isEmpty() || anchor == null || isFinishing()) {
            return;
        }
        if (longClickPopupWindow != null && longClickPopupWindow.isShowing()) {
            longClickPopupWindow.dismiss();
        }
        lastClickTime = System.currentTimeMillis();
        ListView list = new ListView(this);
        list.setAdapter(new LongClickMenuAdapter(this, items));
        PopupWindow window = new PopupWindow(list, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setOutsideTouchable(true);
        // The popup closes before the picked op runs.
        list.setOnItemClickListener((parent, view, position, id) -> {
            window.dismiss();
            onLongClickMenuItem(message, items.get(position), anchor);
        });
        longClickPopupWindow = window;
        window.showAsDropDown(anchor, 0, 0, Gravity.CENTER_HORIZONTAL);
    }

    public PopupWindow getLongClickPopupWindow() {
        return longClickPopupWindow;
    }

    public boolean isLongClickPopupShowing() {
        return longClickPopupWindow != null && longClickPopupWindow.isShowing();
    }

    /** Acts on the op picked in the long-press menu. */
    protected void onLongClickMenuItem(ChatMessage message, MsgLongClickMenuItem item, View view) {
        // Only copy (2) and delete (7) are handled here; every other code does nothing unless a
        // subclass overrides this method.
        switch (item.getmOpType()) {
            case 2:
                copyText(message.getContent());
                break;
            case 7:
                deleteMessage(message);
                break;
            default:
                break;
        }
    }

    protected void copyText(String text) {
        ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        // Without a clipboard service or text nothing is copied and no toast shows.
        if (cm != null && text != null) {
            cm.setPrimaryClip(ClipData.newPlainText("message", text));
            getIBaseActivity().showToast(app.im.R.string.chat_copy_success);
        }
    }

    protected void copyMessageContent(String text) {
        copyText(text);
    }

    protected void refreshCopyView() {
        if (longClickPopupWindow != null && longClickPopupWindow.isShowing()) {
            longClickPopupWindow.dismiss();
        }
    }

    /** Deletes the message here and from the list. */
    protected void deleteMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        // Removed from storage first, then from the list through the presenter when one is set.
        MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
        if (chatPresenter != null) {
            chatPresenter.removeMessage(message);
        }
    }

    /** A burn-after-read message is destroyed now: here, and for the sender. */
    protected void destroyMessageNow(ChatMessage message) {
        if (message == null) {
            return;
        }
        // The sender gets a destroy_receipts control message carrying the message's id before the
        // local copy is deleted.
        MessageManager.sendCtrlMessage(message.getFrom(), "destroy_receipts", message.getUniqueId(), chatType);
        deleteMessage(message);
    }

    protected void destroyMessage(ChatMessage message) {
        destroyMessageNow(message);
    }

    /** Deletes every message of the chat. */
    protected void destroyAllMessages() {
        // The confirmation dialog closes, the session's messages are deleted, then the list
        // reloads from the database.
        getIBaseActivity().dismissAlertDialog();
        MessageManager.getInstance().deleteSessionMessage(getWith(), false);
        if (chatPresenter != null) {
            chatPresenter.loadMessageFromDatabase(true, true);
        }
    }

    protected void destroyGroup() {
        destroyAllMessages();
    }

    protected void showDestroyAllDialog(int op) {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(this, R.string.dialog_group_destroy_alert),
                v -> destroyAllMessages());
    }

    protected void showDestroyDialog(int type) {
        showDestroyAllDialog(type);
    }

    /** Forwards the message: it waits in the transmit list while the target is picked. */
    protected void transmitMessage(ChatMessage message, Object tag) {
        prepareTransmitMessage(message, tag);
    }

    protected void prepareTransmitMessage(ChatMessage message, Object tag) {
        if (message == null) {
            return;
        }
        // A one-message list is set as waiting for transmit before the target picker starts;
        // multi-select and merge forward do the same here with that single message.
        ArrayList<ChatMessage> list = new ArrayList<>();
        list.add(message);
        MessageManager.getInstance().setWaitingForTransmit(list);
        GardeRexUtils.prepareTransmitMsg(message, this);
    }

    protected void startMultiSelect(ChatMessage message, Object tag) {
        prepareTransmitMessage(message, tag);
    }

    protected void startMergeForward(ChatMessage message, Object tag) {
        prepareTransmitMessage(message, tag);
    }

    protected void enterSelectModeWith(ChatMessage message) {
        startMultiSelect(message, null);
    }

    protected void shareMessage(ChatMessage message) {
        if (message == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_TEXT, message.getContent());
        startActivity(Intent.createChooser(send, null));
    }

    /** The local image of the message, when it is one, for the QR code reader. */
    protected String getQrCodeImageUri(ChatMessage message) {
        if (message == null || message.getAttachment() == null) {
            return null;
        }
        String src = message.getAttachment().getSrcUri();
        // Null unless the attachment's local path is valid.
        return FileUtil.checkPathValid(src) ? src : null;
    }

    protected String checkQrCodeSource(ChatMessage message) {
        return getQrCodeImageUri(message);
    }

    /** Shows the text of a file message that the data loss prevention rules let be viewed. */
    protected void openDlpViewer(ChatMessage message) {
        openFile(message);
    }

    protected void onNotifyMenuClick(ChatMessage message, View view) {
        if (message != null) {
            getIBaseActivity().showAlertDialog(message.getContent(), v -> getIBaseActivity().dismissAlertDialog());
        }
    }

    protected void handleCardClick(ChatMessage message) {
        if (message == null || message.getCardInfo() == null) {
            return;
        }
        IMMessage.CardInfo card = message.getCardInfo();
        if ("group".equals(card.cardType)) { // the group's preview, where one outside it asks to join
            GardeRexUtils.recogniseCardInfo(card, getIBaseActivity()).subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(GardeRexUtils.generateUGCHandleSubscriber(getIBaseActivity(), this, false, null));
            return;
        }
        // Other cards look up the user by name and open that user's info; an unknown name does
        // nothing.
        User u = UserManager.getInstance().getUserInfoByName(card.name);
        if (u != null) {
            GardeRexUtils.startUserInfoActivity(this, u.getJID());
        }
    }

    protected void showVoteInfo(ChatMessage message) {
        if (message != null) {
            getIBaseActivity().showAlertDialog(message.getContent(), v -> getIBaseActivity().dismissAlertDialog());
        }
    }

    protected void onAkeyIdClicked() {
        GardeRexUtils.startUserInfoActivity(this, getWith());
    }

    /** Card messages open the user they name. */
    protected void setCardClickListener() {
        if (chatAdapter != null) {
            chatAdapter.setmCardListener(v -> {
                Object tag = v.getTag();
                if (tag instanceof ChatMessage) {
                    handleCardClick((ChatMessage) tag);
                }
            });
        }
    }

    protected void setArticleClickListener() {
    }

    protected void setTransmitListener() {
    }

    protected void setVoteListener() {
    }

    protected void bindBaseAdapterListeners() {
        setCardClickListener();
    }

    protected void bindExtraAdapterListeners() {
        setArticleClickListener();
        setVoteListener();
    }

    protected void bindRemainingAdapterListeners() {
        setTransmitListener();
    }

    // ------------------------------------------------------------------ messages

    public List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> images = new ArrayList<>();
        // Only never_burn image rows are collected, in list order, so burn-after-read and antiShot
        // images are left out; with no presenter or items the list is empty.
        List<ChatMessageItem> items = chatPresenter == null ? null : chatPresenter.getChatItems();
        if (items == null) {
            return images;
        }
        for (ChatMessageItem item : items) {
            if (item.getValue() instanceof ChatMessage && "image".equals(item.getType())
                    && "never_burn".equals(((ChatMessage) item.getValue()).getDestroy())) {
                images.add((ChatMessage) item.getValue());
            }
        }
        return images;
    }

    /** A read receipt for a received message. */
    protected void sendReadReceipt(ChatMessage message) {
        // Receipts are sent only for received messages.
        if (message == null || !"recv_message".equals(message.getDir())) {
            return;
        }
        ArrayList<String> ids = new ArrayList<>();
        ids.add(message.getUniqueId());
        MessageManager.setReadToServer(ids, getWith(), chatType);
    }

    protected void markMessageRead(ChatMessage message) {
        if (message == null) {
            return;
        }
        // Marked read in memory, then in storage, then reported to the server, then the row
        // refreshes.
        message.setReadStatus("read");
        MessageManager.getInstance().updateReadStatusByUniqueId(message.getUniqueId(), "read");
        sendReadReceipt(message);
        if (chatPresenter != null) {
            chatPresenter.refreshMessageReadStatus(message);
        }
    }

    protected void openFile(ChatMessage message) {
        if (message == null || message.getAttachment() == null) {
            return;
        }
        GardeRexUtils.openFile(this, message.getAttachment().getSrcUri());
    }

    protected void openDownloadedFile(ChatMessage message) {
        openFile(message);
    }

    protected void openBurnMessage(ChatMessage message) {
        // The burn message is parked in the temporary store, and the viewer gets only its unique
        // id to find it there.
        MessageManager.addOneMsgIntoTmp(message);
        Intent intent = new Intent(this, BurnMsgViewActivity.class);
        intent.putExtra("message.im.key", message.getUniqueId());
        startActivity(intent);
    }

    protected void handleChatRefresh() {
        if (chatPresenter != null) {
            chatPresenter.loadMessageFromDatabase(true, false);
        }
    }

    /** Plays (or stops) the voice message of a tapped row. */
    protected void playAudioFromView(View view) {
        Object tag = view == null ? null : view.getTag();
        if (tag instanceof ChatMessage) {
            ChatMessage m = (ChatMessage) tag;
            // A tap on an unread voice message asks for it to be marked read once it plays.
            playAudioMessage(m, "unread".equals(m.getReadStatus()));
        }
    }

    /**
     * Switches between sending group notices ("attention") and ordinary messages; the notice
     * icon and the input hint follow.
     */
    protected void switchAttentionMode(boolean on) {
        attentionText = on ? "attention" : "";
        if (attentionIcon != null) {
            attentionIcon.setSelected(on);
        }
        if (inputEditText != null) {
            // The hint is emptied when the notice mode ends.
            inputEditText.setHint(on ? ResourceUtils.getString(this, R.string.attention_msg_mode) : "");
        }
    }

    /** Opens the group review a review message is about; its content names the review id. */
    protected void openReviewInfo(ChatMessage message) {
        if (message == null || TextUtils.isEmpty(message.getContent())) {
            return;
        }
        long reviewId;
        try {
            // The content is parsed as JSON: getLongValue gives 0 when review_id is absent, so
            // such a message opens review 0, while content that is not JSON is logged and ignored.
            com.alibaba.fastjson.JSONObject o = com.alibaba.fastjson.JSONObject.parseObject(message.getContent());
            reviewId = o.getLongValue("review_id");
        } catch (Exception e) {
            Log.w(TAG, "no review in message:" + e.getMessage());
            return;
        }
        Intent intent = new Intent(this, ReviewInfoActivity.class);
        intent.putExtra("review_id", reviewId);
        intent.putExtra("come_from", "come_from_chat");
        // The group's simple name, or null when the group is unknown.
        intent.putExtra("aim_group", group == null ? null : group.getSimpleName());
        startActivity(intent);
    }

    // ------------------------------------------------------------------ voice

    protected void onPlayAudio(ChatMessage message) {
        playAudioMessage(message, true);
    }

    protected void onRightAudioClick(View view) {
        Object tag = view.getTag();
        if (tag instanceof ChatMessage) {
            // Tapping one's own voice message plays it without marking anything read.
            playAudioMessage((ChatMessage) tag, false);
        }
    }

    protected void playAudio(ChatMessage message, boolean markRead) {
        playAudioMessage(message, markRead);
    }

    /** Plays the voice message, or stops it when it is the one playing. */
    protected void playAudioMessage(ChatMessage message, boolean markRead) {
        if (message == null || message.getAttachment() == null || mediaPlayer == null) {
            return;
        }
        // Decided before resetAudioState, which clears playingMessage; a second tap on the playing
        // row thus only stops playback.
        boolean same = playingMessage != null && message.getUniqueId().equals(playingMessage.getUniqueId());
        resetAudioState();
        if (same) {
            return;
        }
        String src = message.getAttachment().getSrcUri();
        // A missing file is reported through a toast event, and nothing plays.
        if (!FileUtil.checkPathValid(src)) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.media_file_does_not_exist));
            return;
        }
        try {
            mediaPlayer.reset();
            mediaPlayer.setDataSource(src);
            // When playback ends the state resets and the row is no longer marked as playing.
            mediaPlayer.setOnCompletionListener(mp -> resetAudioState());
            // prepare runs synchronously; a failure in reset, setDataSource, prepare or start
            // lands in the catch and resets the state.
            mediaPlayer.prepare();
            mediaPlayer.start();
            isAudioPlaying = true;
            playingMessage = message;
            if (chatAdapter != null) {
                chatAdapter.setClickAudioMessageId(message.getUniqueId());
            }
            // Only the first playback of an unread message marks it read.
            if (markRead && "unread".equals(message.getReadStatus())) {
                markMessageRead(message);
            }
        } catch (Exception e) {
            Log.w(TAG, "play audio failed:" + e.getMessage());
            resetAudioState();
        }
    }

    protected void resetAudioState() {
        isAudioPlaying = false;
        playingMessage = null;
        if (chatAdapter != null) {
            chatAdapter.setClickAudioMessageId(null);
        }
        if (mediaPlayer != null) {
            // stop and reset throw IllegalStateException on a player in the wrong state; that is
            // logged and the reset goes on.
            try {
                if (mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                mediaPlayer.reset();
            } catch (IllegalStateException e) {
                Log.w(TAG, "reset player:" + e.getMessage());
            }
        }
        notifyDataChanged();
    }

    /** Ends a recording in progress; send decides whether it goes out. */
    protected void stopRecordAudio(boolean send, boolean byTimeout) {
        if (recordAudioPresenter != null) {
            recordAudioPresenter.stopRecord(send, byTimeout);
        }
    }

    /**
     * While the voice panel is shown, touches on its record button drive the recorder; a voice
     * message that is playing stops first.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (faceLayout != null && faceLayout.isVoiceViewVisible() && recordAudioPresenter != null) {
            int action = event.getAction();
            // A press starts recording only when the presenter's recordFlag is 1, and first stops
            // any voice message playing; releases and moves always go to the presenter.
            if (action == MotionEvent.ACTION_DOWN && recordAudioPresenter.recordFlag() == 1) {
                if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                    mediaPlayer.stop();
                }
                recordAudioPresenter.handleRecordDownEvent(event);
            } else if (action == MotionEvent.ACTION_UP) {
                recordAudioPresenter.handleRecordUpEvent(event);
            } else if (action == MotionEvent.ACTION_MOVE) {
                recordAudioPresenter.handleTouchEvent(event);
            }
        }
        // The event still goes to the superclass, whose result is returned.
        return super.onTouchEvent(event);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (audioManager == null || proximitySensor == null || !isAudioPlaying) {
            return;
        }
        // Near when the reading is below the sensor's maximum range: with a range of 5, a reading
        // of 0 is near and 5 is far; near selects communication mode with the speaker off.
        boolean near = event.values[0] < proximitySensor.getMaximumRange();
        audioManager.setMode(near ? AudioManager.MODE_IN_COMMUNICATION : AudioManager.MODE_NORMAL);
        audioManager.setSpeakerphoneOn(!near);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public RecordAudioView getRecordAudioView() {
        if (recordAudioView == null) {
            recordAudioView = new RecordAudioViewImpl(getIBaseActivity());
        }
        return recordAudioView;
    }

    @Override
    public AudioSendCallback getAudioSend() {
        return this;
    }

    @Override
    public int getCancelBound() {
        return 0;
    }

    /** Sends a recorded voice message of duration seconds. */
    @Override
    public void sendAudioMessage(String uri, int duration) {
        if (chatPresenter == null) {
            return;
        }
        // Voice messages reuse the text builder with the voice notice as content, then become
        // audio with the file and its length attached.
        ChatMessage m = buildTextMessage(null, ResourceUtils.getString(this, R.string.you_send_a_voice), null,
                burnMode, attentionText);
        m.setType("audio");
        // antiShot is sent as burn_after_read, as images, files and videos are.
        if ("antiShot".equals(burnMode)) {
            m.setDestroy("burn_after_read");
        }
        Attachment att = new Attachment();
        att.setSrcUri(uri);
        att.setAudioLength(duration);
        m.setAttachment(att);
        chatPresenter.sendMessage(m);
        handleMsgPoolAfterSend(m, true);
    }

    // ------------------------------------------------------------------ translation

    /** Translating the text to send: 0 none, 1 waiting for the translation, 2 translated. */
    protected int translateState;
    /**
     * The id of the latest translation asked for; an answer whose id matches neither this nor the
     * received-message id goes to the failure branch.
     */
    private String translateRandomId;
    /** The id of the latest translation asked for a received message. */
    private String rcvTranslateRandomId;
    private TextView sendLanView;
    private TextView rcvLanView;

    /** The session's translate settings for this chat. */
    protected TranslateConfigData loadTranslateConfig() {
        // Type 2 for group chats and 1 for single chats.
        translateConfig = SessionManager.getInstance().getTranslateConfigByWith(getWith(), isGroupChatPage() ? 2 : 1);
        return translateConfig;
    }

    private boolean isTranslateSendOn() {
        // Needs server support, a loaded config and its send switch on.
        return UserManager.getInstance().isSupportAiTranslate() && translateConfig != null && translateConfig.getOpenSent();
    }

    /** The language sent text is translated into. */
    private String targetLanguage() {
        if (translateConfig == null) {
            return "";
        }
        // The translate-to language once the user set one or no source language is known;
        // otherwise the source language.
        if (translateConfig.getHadSetLan() || TextUtils.isEmpty(translateConfig.getSourceLan())) {
            return translateConfig.getTranslateToLan();
        }
        return translateConfig.getSourceLan();
    }

    /**
     * With translating of sent text on, the first send asks for the translation and puts it into
     * the input box (false: nothing is sent yet); the next send sends it.
     */
    protected boolean interceptTranslateSend(String text) {
        if (translateConfig == null) {
            loadTranslateConfig();
        }
        if (!isTranslateSendOn()) {
            return true;
        }
        // A three-step cycle: 0 asks for the translation and holds the send, 1 keeps holding while
        // waiting, and 2 resets to 0 and lets the translated text go; a failed request goes back
        // to 0.
        switch (translateState) {
            case 0:
                translateState = 1;
                requestTranslation(text, targetLanguage(), translation -> {
                    translateState = 2;
                    if (inputEditText != null) {
                        inputEditText.setText(translation);
                        inputEditText.setSelection(translation.length());
                    }
                    return null;
                }, () -> translateState = 0);
                return false;
            case 1:
                return false;
            default:
                translateState = 0;
                return true;
        }
    }

    protected boolean checkTranslateSend(String text) {
        return interceptTranslateSend(text);
    }

    /** Asks the server for the translation of text; done gets it, failed runs after a toast. */
    private void requestTranslation(String text, String lan, ResultCallback<String, Void> done, Runnable failed) {
        String randomId = "translate-" + StringUtils.genMessageUniqueId();
        translateRandomId = randomId;
        Observable.fromCallable(() -> {
            ak.smack.TranslateRequestIQ iq = new ak.smack.TranslateRequestIQ(translateConfig, text, randomId, lan, "");
            // A blocking IQ on the I/O thread; an answer of another type or without a response
            // fails the stream.
            org.jivesoftware.smack.packet.Stanza answer = ak.im.sdk.manager.XMPPConnectionManager.getInstance().sendIQDirectly(iq);
            if (!(answer instanceof ak.smack.TranslateRequestIQ) || ((ak.smack.TranslateRequestIQ) answer).getMResponse() == null) {
                throw new IllegalStateException("no translation");
            }
            return ((ak.smack.TranslateRequestIQ) answer).getMResponse();
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .as(this.<com.asim.protobuf.Garderex.TranslateInfoIQResponse>bindAutoDispose())
                .subscribe(response -> {
                    com.asim.protobuf.Garderex.TranslateInfoResponse info = response.getTransInfoRespsonse();
                    // Success needs return code 0, a result number of 1 and an id that is still
                    // current.
                    if (response.getResult().getReturnCode() == 0 && info.getTranRes().getNumber() == 1
                            && (randomId.equals(translateRandomId) || randomId.equals(rcvTranslateRandomId))) {
                        done.invoke(info.getTranslation());
                    } else {
                        String why = response.getResult().getDescription();
                        // The server's description is shown when there is one, else a generic
                        // failure string.
                        getIBaseActivity().showToast(TextUtils.isEmpty(why)
                                ? ResourceUtils.getString(this, R.string.lng_aitranslate_state_fail_4) : why);
                        failed.run();
                    }
                }, e -> {
                    getIBaseActivity().showToast(R.string.lng_aitranslate_state_fail_4);
                    failed.run();
                });
    }

    /**
     * The translate settings of the chat: translating what is sent and what is received, and
     * the language of each.
     */
    protected void openTranslationSetting(ChatMessage message) {
        loadTranslateConfig();
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        // The switches and language labels are rebuilt for each opening, replacing the earlier
        // fields.
        firstSwitch = new SwitchButton(this);
        secondSwitch = new SwitchButton(this);
        sendLanView = new TextView(this);
        rcvLanView = new TextView(this);
        layout.addView(row(app.im.R.string.chat_translate_sent, firstSwitch));
        layout.addView(sendLanView);
        layout.addView(row(app.im.R.string.chat_translate_received, secondSwitch));
        layout.addView(rcvLanView);
        // States are filled before the listeners attach, and with the no-event setter, so filling
        // them sends no change to the server.
        refreshTranslateStatusItems();
        refreshTranslateLanguage();
        firstSwitch.setOnCheckedChangeListener((b, checked) -> {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(this, R.string.waiting));
            // Type 1 is the send switch; the subscriber gets the new state to act on the result.
            SessionManager.getInstance().changeSessionTranslateConfig(this, translateConfig, 1, checked)
                    .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new TranslateSwitchSubscriber(this, checked));
        });
        secondSwitch.setOnCheckedChangeListener((b, checked) -> {
            getIBaseActivity().showPGDialog(ResourceUtils.getString(this, R.string.waiting));
            // Turning on sends the first language, turning off sends an empty language.
            changeRcvTranslateLanguage(checked ? firstLanguage() : "")
                    .subscribe(new CheckedSwitchSubscriber(this, checked));
        });
        sendLanView.setOnClickListener(v -> showLanguagePicker(true));
        rcvLanView.setOnClickListener(v -> showLanguagePicker(false));
        new AlertDialog.Builder(this).setView(layout).show();
    }

    private View row(int label, View control) {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        TextView text = new TextView(this);
        text.setText(label);
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        row.addView(control);
        return row;
    }

    /** The receive language: the one set before, else the first the server offers. */
    private String firstLanguage() {
        String lan = AppConfigManager.getInstance().getRcvTranslateLan();
        if (!TextUtils.isEmpty(lan)) {
            return lan;
        }
        List<ak.im.module.SupportTranslateLanInfo> all = AppConfigManager.getInstance().getSupportTranslateLanList();
        // Empty when none was set and the server offers no language.
        return all.isEmpty() ? "" : all.get(0).getKey();
    }

    /** Lists the languages the server translates into; a pick sets the send or receive one. */
    private void showLanguagePicker(boolean forSending) {
        ArrayList<ak.im.module.LanItemData> items = new ArrayList<>();
        ArrayList<String> names = new ArrayList<>();
        String current = forSending ? targetLanguage() : AppConfigManager.getInstance().getRcvTranslateLan();
        for (ak.im.module.SupportTranslateLanInfo info : AppConfigManager.getInstance().getSupportTranslateLanList()) {
            // Each item carries the key's hash as its id and is marked when its key is the current
            // language.
            items.add(new ak.im.module.LanItemData(info.getKey().hashCode(), info.getNativeName(), info.getNativeName(),
                    info.getKey().equals(current), info.getKey()));
            names.add(info.getNativeName());
        }
        ListView list = new ListView(this);
        list.setAdapter(new android.widget.ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(list).create();
        TranslateLanClickListener sendPick = new TranslateLanClickListener(this, items, dialog);
        list.setOnItemClickListener((parent, view, position, id) -> {
            // Send picks go to the TranslateLanClickListener with the dialog; receive picks go
            // straight to the server and close the dialog here.
            if (forSending) {
                sendPick.onItemClick(position);
            } else {
                getIBaseActivity().showPGDialog(ResourceUtils.getString(this, R.string.waiting));
                changeRcvTranslateLanguage(items.get(position).getTag()).subscribe(new ResultToastSubscriber(this));
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    /** Shows the switches as the settings now are. */
    protected void refreshTranslateStatusItems() {
        if (translateConfig == null) {
            loadTranslateConfig();
        }
        if (firstSwitch != null && translateConfig != null) {
            firstSwitch.setCheckedImmediatelyNoEvent(translateConfig.getOpenSent());
        }
        if (secondSwitch != null) {
            secondSwitch.setCheckedImmediatelyNoEvent(AppConfigManager.getInstance().hadSetRcvTranslate());
        }
        refreshTranslateLanguage();
    }

    /** Shows the languages chosen for sending and receiving. */
    protected void refreshTranslateLanguage() {
        // Reloads the config each time, so the labels follow the stored session.
        loadTranslateConfig();
        if (sendLanView != null) {
            sendLanView.setText(getString(app.im.R.string.chat_translate_language, nonEmpty(targetLanguage())));
        }
        if (rcvLanView != null) {
            rcvLanView.setText(getString(app.im.R.string.chat_translate_language,
                    nonEmpty(AppConfigManager.getInstance().getRcvTranslateLan())));
        }
    }

    private static String nonEmpty(String s) {
        return TextUtils.isEmpty(s) ? "-" : s;
    }

    protected Observable<String> changeRcvTranslateLanguage(String lan) {
        return AppConfigManager.getInstance().changeRcvTranslateLanToServer(lan)
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    protected void translateMessage(ChatMessage message) {
        translateMessage(message, null);
    }

    /** Shows the translation of a text message into the receive language. */
    protected void translateMessage(ChatMessage message, View view) {
        if (message == null || TextUtils.isEmpty(message.getContent())) {
            return;
        }
        if (!UserManager.getInstance().isSupportAiTranslate()) {
            getIBaseActivity().showToast(R.string.lng_aitranslate_state_fail_4);
            return;
        }
        if (translateConfig == null) {
            loadTranslateConfig();
        }
        // requestTranslation overwrites translateRandomId; the new id moves to
        // rcvTranslateRandomId and the send id is put back, so a pending send translation keeps a
        // valid id next to this one.
        String pendingSendId = translateRandomId;
        requestTranslation(message.getContent(), firstLanguage(), translation -> {
            getIBaseActivity().showAlertDialog(translation, v -> getIBaseActivity().dismissAlertDialog());
            return null;
        }, () -> { });
        rcvTranslateRandomId = translateRandomId;
        translateRandomId = pendingSendId;
    }

    // ------------------------------------------------------------------ the base view

    @Override
    public Context getContext() {
        return this;
    }

    @Override
    public ChatAdapter getAdapter() {
        return chatAdapter;
    }

    @Override
    public void showPGDialog(String title, String hintText) {
        getIBaseActivity().showPGDialog(title, hintText);
    }

    @Override
    public void showPGDialog(String title, String hintText, boolean canCancel) {
        getIBaseActivity().showPGDialog(title, hintText, canCancel);
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void showToast(int resID) {
        getIBaseActivity().showToast(resID);
    }

    @Override
    public void showToast(String data) {
        getIBaseActivity().showToast(data);
    }

    /** A message of this chat arrived, changed or went; null asks for a full reload. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CipherDeleteEvent event) {
        if (chatPresenter != null) {
            chatPresenter.handleRefreshEvent(event);
        }
    }

    /** A burn-after-read message was destroyed. */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        ChatMessage m = event.message;
        // Only messages of this chat are removed from the list.
        if (m != null && chatPresenter != null && getWith() != null && getWith().equals(m.getWith())) {
            chatPresenter.removeMessage(m);
        }
    }

    /** A file picked to send (request 6 of GardeRexUtils.handleFileSendAction) goes to this chat. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 6 returns a content URI that becomes a path; request 12 sends cameraFile when
        // checkMediaFile returns false.
        if (requestCode == 6 && resultCode == RESULT_OK && data != null && data.getData() != null) {
            sendFileMessage(FileUtil.getPath(this, data.getData()));
        } else if (requestCode == GardeRexUtils.REQUEST_SELECT_IMAGE && resultCode == RESULT_OK && data != null) {
            sendImageMessages(data.getStringArrayListExtra("imageUrl"));
        } else if (requestCode == 12 && resultCode == RESULT_OK && !getIBaseActivity().checkMediaFile(cameraFile)) {
            sendImageMessages(java.util.Collections.singletonList(cameraFile.getAbsolutePath()));
        } else if (requestCode == 14 && resultCode == RESULT_OK && data != null) {
            sendVideoMessage(data.getStringExtra("video_path_key"), data.getStringExtra("video_thumb_key"));
        }
    }

    /** Sends the clip recorded (request 14 of GardeRexUtils.startVideoRecord) as a video message; the sender uploads it. */
    protected void sendVideoMessage(String path, String thumb) {
        Attachment att = attachmentOf(path);
        if (att == null) return;
        att.setThumbUri(thumb);
        sendAttachment("video", R.string.you_send_a_video, att);
    }

    /** Sends the local file as a file message; the sender uploads it first. */
    protected void sendFileMessage(String path) {
        Attachment att = attachmentOf(path);
        if (att == null) return;
        att.setFileStatus("download");
        sendAttachment("file", R.string.you_send_a_file, att);
    }

    /** The local file as an attachment; null, with the user told, where it can't be sent. */
    private Attachment attachmentOf(String path) {
        // A missing presenter gets the same missing-file toast as a bad path; sendAttachment calls
        // the presenter without its own check, relying on this one.
        if (chatPresenter == null || TextUtils.isEmpty(path) || !new File(path).isFile()) {
            getIBaseActivity().showToast(R.string.media_file_does_not_exist);
            return null;
        }
        File f = new File(path);
        Attachment att = new Attachment();
        att.setSrcUri(f.getAbsolutePath());
        att.setFilename(f.getName());
        // The size is stored as a decimal string of the byte count.
        att.setSize(Long.toString(f.length()));
        return att;
    }

    /** Sends the attachment as a message of the type, with the text that says what was sent. */
    private void sendAttachment(String type, int text, Attachment att) {
        ChatMessage m = buildTextMessage(null, ResourceUtils.getString(this, text), null, burnMode, attentionText);
        m.setType(type);
        if ("antiShot".equals(burnMode)) {
            m.setDestroy("burn_after_read");
        }
        m.setAttachment(att);
        chatPresenter.sendMessage(m);
        handleMsgPoolAfterSend(m, true);
    }

    /** Red packet messages open the packet's detail (with the group for a group chat). */
    protected void setRedPacketClickListener() {
        if (chatAdapter != null) {
            chatAdapter.setRedPacketClickListener(v -> {
                Object tag = v.getTag();
                if (tag instanceof ChatMessage && ((ChatMessage) tag).getRedPacketMessageBody() != null) {
                    ak.im.modules.redpacket.RedPackageDetailActivity.start(this, isGroupChatPage() ? getWith() : null,
                            ((ChatMessage) tag).getRedPacketMessageBody());
                }
            });
        }
    }

    /** Sends each image picked in the image picker (request 17) as an image message of this chat. */
    protected void sendImageMessages(List<String> paths) {
        if (paths == null || chatPresenter == null) {
            return;
        }
        for (String path : paths) {
            // Bad paths are skipped with a toast while the rest still go out, each as its own
            // message.
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                getIBaseActivity().showToast(R.string.media_file_does_not_exist);
                continue;
            }
            // Empty content; the attachment comes from a message that generateOneImageMessage
            // builds, with antiShot passed as 1.
            ChatMessage m = buildTextMessage(null, "", null, burnMode, attentionText);
            m.setType("image");
            boolean antiShot = "antiShot".equals(burnMode);
            if (antiShot) {
                m.setDestroy("burn_after_read");
            }
            m.setAttachment(MessageManager.generateOneImageMessage(path, getWith(), chatType, null, null,
                    antiShot ? 1 : 0, null, null, null).getAttachment());
            chatPresenter.sendMessage(m);
            handleMsgPoolAfterSend(m, true);
        }
    }
}
