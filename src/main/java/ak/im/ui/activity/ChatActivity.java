/*
 * Runs the one-to-one conversation screen for five kinds of session, chosen by chatType: a contact
 * or the user's own private cloud ("single"), a channel, a bot, a feedback session, and the
 * satellite session that getWith and getName also recognise. onCreate calls init, which resolves
 * the counterpart into user, channel or bot from the "aim_user" extra. init then binds the core
 * service, builds the presenter and wires the views in initData, showing or hiding controls per
 * session type before loading stored messages. Clicks on message rows and long-press menu choices
 * are dispatched from the adapter listeners set in setupAdapterListeners and from
 * onLongClickMenuItem. EventBus subscribers on the main thread refresh the header, title, tools
 * and feedback state, or close the screen when its counterpart goes away, while onPause, initData
 * and onSendClick keep the per-conversation draft in TempSaveMessage.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.FeedbackSession;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.NightLockData;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import ak.im.module.UserLastSeenData;
import ak.im.modules.display_name.OrgDepartmentManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.AKCoreService;
import im.ui.view.ChatAdapter;
import im.ui.view.ChatUtilGridView;
import im.ui.view.MiYunClassifyListAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import app.presenter.impl.ChatPresenterImpl;
import app.presenter.impl.MiYunPresenterImpl;
import ak.view.AKeyDialog;

import aidl.ICoreService;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.sqlite.SQLiteDiskIOException;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.asim.protobuf.Garderex;
import com.tbruyelle.rxpermissions2.RxPermissions;

import display.DisplayNameUtil;

import app.event.AKBotEvent;
import event.AiAutoReplyChangedEvent;
import app.event.BotSupportEvent;
import app.event.ChatMessageEvent;
import event.ChatRefreshEvent;
import event.CustomerBotDisplayChangedEvent;
import event.FeedbackMasterChangedEvent;
import event.FeedbackSupportChangedEvent;
import event.MessageReportEvent;
import event.MessagesRemovedEvent;
import app.event.PresenceChangedEvent;
import event.QuoteMessageRemovedEvent;
import event.OnlineStateChangedEvent;
import event.RefreshChatToolEvent;
import event.RefreshSipCallMsgEvent;
import event.SessionRemovedEvent;
import app.event.SupportCustomServiceChangeEvent;
import app.event.RefreshFeedbackAiReplyEvent;
import app.event.AlertTextEvent;
import app.event.ToastEvents;
import event.ChatNameActionEvent;
import event.UserDeletedEvent;
import event.UserInfoChangedEvent;
import event.UserStatusChangedEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import listener.ItemClickListener;

import media.AudioDownloadHelper;

import ui.MiYunView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kotlin.Pair;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.pjsip.pjsua2.app.VoIpManager;

import rx.RxObserver;

import app.resources.DensityUtil;

import app.util.TimeRangeFormatter;

/**
 * 聊天界面
 */
public class ChatActivity extends BaseChatActivity implements MiYunView {
    /**
     * Counterpart of the conversation. init sets at most one of user, channel and bot according to
     * chatType, and a feedback session also uses user. getWith, getName, getDisplayName and
     * inflateTitle pick their branch by chatType or by which of these is non-null, so when the
     * matching field is unset the with-JID comes back null.
     */
    private User user;
    private AKChannel channel;
    private AKBot bot;

    /**
     * Set from the binder in onServiceConnected and cleared in onServiceDisconnected. It stays
     * null until the asynchronous bind started in setupService completes.
     */
    protected ICoreService connectionService = null;
    private ImageView robotIcon;
    private Disposable feedbackAiDisposable;

    /**
     * Passed to bindService in setupService and to unbindService in onDestroy. On connection the
     * interface is also handed to the tool grid, so the grid's actions can reach the core service.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.i("ChatActivity", "connect asimcoreservice  OK");
            connectionService = ICoreService.Stub.asInterface(service);

            // The grid is assigned in initData; this check keeps a connection that arrives without
            // a grid from throwing.
            if (chatUtilGridView != null) {
                chatUtilGridView.setConnectionService(connectionService);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

            connectionService = null;
        }

    };

    private ChatUtilGridView chatUtilGridView;
    /**
     * Starts true, so the first refreshHeaderStatus for a contact queries last-seen data once even
     * when a cached status already exists. It is then cleared, and later queries happen only while
     * the cached status is -1.
     */
    private boolean lastSeenQueried = true;


    ChatPresenterImpl chatPresenterImpl;
    /**
     * Feedback-session data and its auto-reply flag. Both are loaded in init for feedback chats
     * and reloaded by RefreshFeedbackAiReplyEvent, and the robot icon image follows
     * autoReplyEnabled.
     */
    FeedbackSession feedbackSession = null;
    boolean autoReplyEnabled = false;
    boolean feedbackAiBusy = false;
    /**
     * Time of the last accepted robot-icon click; onRobotIconClick drops clicks that come less
     * than 1000 ms after it.
     */
    long lastAiClickTime = 0L;
    /**
     * Created on the first header tap in onHeaderStatusClick and reused for every later tap.
     */
    AKeyDialog knowDialog = null;
    /**
     * Subscriber for the feedback user status query started in initFeedbackView, kept so onDestroy
     * can dispose it.
     */
    RxObserver feedbackStatusObserver = null;

    /**
     * Rebuilds the tool grid when another component asks for it. refreshToolOperations returns
     * early for sessions that are not temporary, so other chats are unaffected.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshChatToolEvent event) {
        refreshToolOperations();
    }

    @Override
    public boolean isBlackBord() {
        return false;
    }

    /**
     * Opens conversation settings only in security mode; otherwise it shows a toast and stops.
     * When the chat's name equals the logged-in username (the private cloud), it opens the
     * classify screen instead of the single-chat settings, which receive the current with-JID as
     * "aim_user".
     */
    private void onSettingClick(View v) {
        if (!AKeyManager.isSecurity()) {
            getIBaseActivity().showToast(R.string.no_sec_mode_forbidden_check_attach);
            return;
        }
        Intent intent = new Intent();
        if (AppConfigManager.getInstance().getUsername().equals(getName())) {
            intent.setClass(context, MiYunClassifyActivity.class);
        } else {
            intent.putExtra("aim_user", getWith());
            intent.setClass(context, SingleChatSettingActivity.class);
        }
        startActivity(intent);
    }

    /**
     * Reads the classify item from the tag of the clicked row's title view, then moves the given
     * messages into that directory.
     */
    private void onClassifyItemClick(List list , View vx){
        View titleView = vx.findViewById(R.id.miyun_classify_item_title);
        AsimMiYunClassifyItem item = (AsimMiYunClassifyItem) titleView.getTag();
        moveToClassify(item , list);
    }
    /**
     * Directory picker dialog. showToolView dismisses any earlier instance before creating a new
     * one, so at most one is open.
     */
    AKeyDialog classifyDialog;

    private void onChannelInfoClick(View v) {
        GardeRexUtils.startChannelInfoActivity(this, getName());
    }

    private void onChannelAvatarClick(View v) {
        GardeRexUtils.startChannelInfoActivity(this, getName());
    }

    private void onBotInfoClick(View v) {
        GardeRexUtils.startBotInfoActivity(this, getName());
    }

    private void onBotAvatarClick(View v) {
        GardeRexUtils.startBotInfoActivity(this, getName());
    }

    /**
     * MiYunView callback that shows or hides the directory picker. Any open dialog is dismissed
     * first, and with isShow false that is the whole effect. With isShow true, the classify items
     * from MessageManager are sorted by their natural order, and a row click moves messageList
     * into the chosen directory.
     */
    @Override
    public void showToolView(boolean isShow, final List<ChatMessage> messageList) {
        Log.i("ChatActivity", "mDialog is null:" + (classifyDialog == null) + " isShow:" + isShow);
        if (classifyDialog != null) {
            classifyDialog.dismiss();
        }
        if (isShow) {
            classifyDialog = new AKeyDialog(context);
            LayoutInflater factory = LayoutInflater.from(context);
            final View myView = factory.inflate(R.layout.alert_dialog_with_title, null);

            ListView listView = (ListView) myView.findViewById(R.id.alert_dialog_with_title_listview);
            MiYunClassifyListAdapter adapter = new MiYunClassifyListAdapter(context);
            adapter.setClickListener(v -> onClassifyItemClick(messageList , v));
            ArrayList classifyItems = MessageManager.getInstance().getClassifyItemList();
            Collections.sort(classifyItems);
            adapter.setData(classifyItems);
            listView.setAdapter(adapter);

            classifyDialog.setView(myView); classifyDialog.setCanceledOnTouchOutside(true); classifyDialog.show();
        }
    }

    /**
     * Closes the picker before moving, so the dialog can't be used for a second move. Nothing is
     * moved when no classify presenter exists, and in this file one is created only for the
     * private-cloud chat.
     */
    private void moveToClassify(AsimMiYunClassifyItem item, List list) {
        showToolView(false, null);
        MiYunPresenterImpl presenter = classifyPresenter;
        if (presenter != null) {
            presenter.moveItemsToClassify(item.getDirectoryId(), list);
        }
    }

    /**
     * Only temporary sessions get a rebuilt grid; init marks a single chat as temporary when the
     * peer is someone other than the user and is not the assistant. The list always starts with
     * OP_COMMON, adds VoIP when it is supported globally, and adds video MCU only when both
     * VoIpManager checks pass. OP_USER_ONLY is added for every chat type except bot. Example: VoIP
     * on and MCU off in a single chat gives [OP_COMMON, OP_VOIP, OP_USER_ONLY].
     */
    private void refreshToolOperations() {
        if (!isTempSession) {
            return;
        }
        ArrayList<Integer> operations = new ArrayList<>();
        operations.add(ChatUtilGridView.OP_COMMON);
        if (AppConfigManager.getInstance().isGlobalSupportVoip()) {
            operations.add(ChatUtilGridView.OP_VOIP);
        }
        if (VoIpManager.getInstance().isSupportVideoMcu() && VoIpManager.getInstance().isThreeTeeVideoServer()) {
            operations.add(ChatUtilGridView.OP_VIDEO_MCU);
        }
        faceLayout.handleSecondLineToolIcon("single");
        if (!"bot".equals(chatType)) {
            operations.add(ChatUtilGridView.OP_USER_ONLY);
        }
        chatUtilGridView.refreshOP(operations);
    }

    /**
     * Resolves the counterpart from the "aim_user" extra. The literal "operator" is mapped to the
     * feedback session key. Any other value is turned into a JID by name, and the raw extra is
     * kept when that lookup returns empty text.
     */
    @Override
    protected String getWithFromIntent() {
        String with;
        with = getIntent().getStringExtra("aim_user");
        if ("operator".equals(with)) {//admin运营者
            with = UserManager.getFeedBackWithByJid(with);
        } else {
            String jid = StringUtils.getJidByName(with);
            if (!TextUtils.isEmpty(jid)) {
                with = jid;
            }
        }

        return with;
    }

    /**
     * Sets the counterpart fields and plainChat by chatType, and finishes the activity with an
     * early return when the counterpart can't be found. The order matters: setupService needs the
     * counterpart fields for getWith, and it must run before initData because it initialises the
     * views and creates the presenter that initData wires up and loads messages through.
     */
    private void init() {

        String withX = getIntent().getStringExtra("aim_user");


        Log.d("ChatActivity", "modify user key,jid:" + withX + "," + chatType);
        // In a single chat the own JID means the private cloud; any other JID must be in the
        // contacts. A chat with the assistant is plain, and every other contact chat is a
        // temporary session.
        if ("single".equals(chatType)) {
            boolean isMe = UserManager.getInstance().isUserMebyJID(withX);
            if (isMe) {
                user = UserManager.getInstance().getPrivateCloud();
            } else {
                user = UserManager.getInstance().getUserIncontacters(withX);
                plainChat = GardeRexUtils.isAKeyAssistant(withX);
                isTempSession = !plainChat;
            }
            if (user == null) {
                Log.w("ChatActivity", "user is null at chat activity:" + withX);
                finish();
                return;
            }
        } else if ("channel".equals(chatType)) {
            // Channel and bot lookups use the bare name, so "name@domain" becomes "name"; the bot
            // branch below does the same split.
            if (withX.contains("@")) {
                withX = withX.split("@")[0];
            }
            channel = ChannelManager.getSingleton().getChannelByName(withX);
            if (channel == null) {
                finish();
                Log.w("ChatActivity", "illegal channel so finish current activity:" + withX);
                return;
            }
            plainChat = true;
        } else if ("bot".equals(chatType)) {
            if (withX.contains("@")) {
                withX = withX.split("@")[0];
            }
            bot = BotManager.getSingleton().getBotByName(withX);
            if (bot == null) {
                finish();
                Log.w("ChatActivity", "illegal bot so finish current activity:" + withX);
                return;
            }


            plainChat = true;
        } else if ("feedback".equals(chatType)) {
            // Feedback peers need not be contacts. When the session exists but the contact lookup
            // fails, a User is built from the FeedbackSession, with its name taken as the part of
            // the JID before "@". If neither a contact nor a session with feedback data is found,
            // the screen closes.
            user = UserManager.getInstance().getUserIncontacters(withX);
            AKSessionBean ss = SessionManager.getInstance().getAKSession(withX);
            if (ss != null) {
                feedbackSession = ss.getFeedbackSession();
                // autoReplyEnabled stays false when the session carries no FeedbackSession.
                autoReplyEnabled = feedbackSession != null && feedbackSession.isIs_auto_reply();
                if (feedbackSession != null && user == null) {
                    user = new User();
                    user.setJID(withX);
                    user.setAkeyId(feedbackSession.getAkeyId());
                    user.setNickName(feedbackSession.getNickName());
                    user.setPhone(feedbackSession.getPhone());
                    user.setName(withX.split("@")[0]);
                    user.setHeadImgThumb(feedbackSession.getPhoto_original_key());
                }
            }
            if (user == null) {
                Log.w("ChatActivity", "user is null at chat activity:" + withX);
                finish();
                return;
            }
            plainChat = false;
        }




        setupService();

        initData();
        //仅浏览消息时隐藏输入相关功能
        if (AppConfigManager.getInstance().isOnlyReadSession() && plainChat) {
            // Only plain chats lose their input controls in read-only mode; a temporary contact
            // chat keeps them.
            avatarView.setVisibility(View.GONE);
            audioButton.setVisibility(View.GONE);

            fileToolBtn.setVisibility(View.GONE);
            emojiButton.setVisibility(View.GONE);
            faceLayout.hideEmotionView();
        }

        onPrepareLayout();
    }

    /**
     * Wires the shared views, then customises them per chat type, restores any saved draft and
     * finally loads messages from the database through the presenter. The tool grid is prepared
     * with an empty name rather than null when getName returns null.
     */
    private void initData() {
        initChatView();
        initSatelliteListeners();
        leftToolButton.setOnClickListener(v -> onLeftToolButtonClick(v));
        titleBackView.setOnClickListener(v -> onBackClick(v));
        findViewById(R.id.chat_voice_btn).setOnClickListener(voiceButtonClickListener);
        String inputText = inputEditText.getText().toString();
        setupInputWatcher();
        inputEditText.setSelection(inputText.length(), inputText.length());
        inputEditText.setText(inputText);
        sendButton.setOnClickListener(v -> onSendClick(v));
        bindOptionViews(optionPanel, optionButton);
        setupMessageList(messageListLayout);
        chatUtilGridView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
        String name = getName();
        if (name == null) {
            name = "";
        }
        chatUtilGridView.prepare(getIBaseActivity(), name, chatType, AppConfigManager.getInstance().isSupportFileSend());
        // isMe marks the private cloud. Its avatar gets no click handler, and the isAssistant,
        // isChannel and isBot flags set below decide later whether topic support is set up.
        boolean isMe = UserManager.getInstance().isUserMebyJID(getWith());
        boolean isAssistant = false;
        boolean isChannel = false;
        boolean isBot = false;
        if ("single".equals(chatType)) {
            if (!isMe) {
                leftImage.setOnClickListener(v -> onAvatarClick(v));
            }
            new SparseIntArray(8);
            // The assistant chat hides the option, file and add-more controls, removes the
            // send/plus toggle watcher and keeps the send button visible.
            if (GardeRexUtils.isAKeyAssistant(name)) {
                optionEnabled = false;
                optionButton.setVisibility(View.GONE);
                fileToolBtn.setVisibility(View.GONE);
                faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
                faceLayout.handleSecondLineToolIcon("ak_assistant");
                faceLayout.removeSendPlusWatcher();
                sendButton.setVisibility(View.VISIBLE);
                isAssistant = true;
            } else {
                // For the private cloud this creates the classify presenter used by the long-press
                // classify item and by showToolView. Other contacts get the temporary-session tool
                // grid.
                if (isMe) {
                    classifyPresenter = new MiYunPresenterImpl(this, user.getJID(), getIBaseActivity());
                    optionEnabled = false;
                    optionButton.setVisibility(View.GONE);
                    faceLayout.handleSecondLineToolIcon("ak_cloud");
                } else {
                    refreshToolOperations();
                }
            }
            // For the assistant the settings icon is made INVISIBLE rather than GONE, so it keeps
            // the space it occupies in the title bar.
            if (GardeRexUtils.isAKeyAssistant(getName())) {
                attachManageImg.setVisibility(View.INVISIBLE);
            } else {
                attachManageImg.setVisibility(View.VISIBLE);
                attachManageImg.setOnClickListener(v -> onSettingClick(v));
            }
        } else if ("feedback".equals(chatType)) {
            initFeedbackView();
        } else if ("channel".equals(chatType)) {
            // Channels show no avatar, emoji, voice or option controls, and the info icon opens
            // channel details instead of settings. The avatar listener is still set even though
            // the view is GONE.
            leftImage.setVisibility(View.GONE);
            leftImage.setOnClickListener(v -> onChannelAvatarClick(v));
            emojiButton.setVisibility(View.GONE);
            optionEnabled = false;
            optionButton.setVisibility(View.GONE);
            findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
            faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
            faceLayout.handleSecondLineToolIcon("channel");
            faceLayout.removeSendPlusWatcher();
            sendButton.setVisibility(View.VISIBLE);
            attachManageImg.setVisibility(View.VISIBLE);
            fileToolBtn.setVisibility(View.GONE);
            attachManageImg.setImageResource(R.drawable.ic_channel_info);
            attachManageImg.setOnClickListener(v -> onChannelInfoClick(v));
            isChannel = true;
        } else if ("bot".equals(chatType)) {
            // Bots reuse the channel info icon and load the bot's menu into the input area; custom
            // bots also get the extra hiding in aiBotUi. this.bot is non-null here because init
            // finishes the activity otherwise.
            leftImage.setVisibility(View.GONE);
            leftImage.setOnClickListener(v -> onBotAvatarClick(v));
            optionEnabled = false;
            optionButton.setVisibility(View.GONE);
            attachManageImg.setVisibility(View.VISIBLE);
            attachManageImg.setImageResource(R.drawable.ic_channel_info);
            attachManageImg.setOnClickListener(v -> onBotInfoClick(v));
            faceLayout.initMenu(this.bot.menu);
            faceLayout.handleSecondLineToolIcon("bot");
            AKBot bot = this.bot;
            if (bot != null && bot.isCustom) {
                aiBotUi();
            }
            isBot = true;
        } else {
            "session_type_my_satellite".equals(chatType);
        }
        //恢复草稿
        CharSequence draft = TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
        // Drafts and their burn mode are keyed by the with-JID and written by onPause. When a
        // draft exists, its text goes back into the input with the cursor at the end, and a stored
        // burn mode replaces the current one before the switch image is updated. With no draft,
        // the stale map entry is removed.
        if (draft != null) {
            inputEditText.setText(draft);
            inputEditText.setSelection(draft.length(), draft.length());
            String draftBurnMode = TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
            if (draftBurnMode != null) {
                burnMode = draftBurnMode;
                setSwitchImg();
            } else {
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
            }
        } else {
            TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
        }
        // Topic handling is set up only for contact and feedback chats; the assistant, channels
        // and bots remove the topic watcher instead.
        refreshInputState();
        if (!isAssistant && !isChannel && !isBot) {
            initTopic();
        } else {
            faceLayout.removeTopicWatcher();
        }
        // Messages are loaded only after every listener and control above is in place, then the
        // base class is told the view is ready.
        chatPresenter.loadMessageFromDatabase(true, true);
        onChatViewReady();
    }

    /**
     * Hides the voice, destroy, no-screenshot and read-only buttons for custom bots and forces the
     * send button on. refreshServerBan calls this again after refreshing the input bar, so these
     * buttons end up hidden.
     */
    private void aiBotUi() {
        findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        findViewById(R.id.iv_noshot).setVisibility(View.GONE);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        faceLayout.aiBotHide();
    }

    /**
     * Feedback chats offer only text and file sending, plus the robot icon when the config enables
     * AI auto-reply display. For any session other than the operator one, a banner shows the
     * peer's key ID and a status fetched in the background.
     */
    private void initFeedbackView() {
        leftToolButton.setVisibility(View.GONE);
        findViewById(R.id.chat_voice_btn).setVisibility(View.GONE);
        faceLayout.findViewById(R.id.chat_add_more_btn).setVisibility(View.GONE);
        findViewById(R.id.destroy_btn).setVisibility(View.GONE);
        findViewById(R.id.iv_noshot).setVisibility(View.GONE);
        findViewById(R.id.iv_only_read).setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        findViewById(R.id.iv_tool_file_new).setVisibility(View.VISIBLE);
        findViewById(R.id.iv_tool_file_new).setOnClickListener(v -> onFileToolClick(v));
        robotIcon = (ImageView) findViewById(R.id.iv_ai_robot);
        robotIcon.setVisibility(AppConfigManager.getInstance().showAiAutoReply() ? View.VISIBLE : View.GONE);
        robotIcon.setImageResource(autoReplyEnabled ? R.drawable.session_robot_icon : R.drawable.robot_no);
        robotIcon.setOnClickListener(v -> onRobotIconClick(v));
        authImg.setImageResource(R.drawable.ic_auth_green);
        faceLayout.removeSendPlusWatcher();
        // The lookup chain throws when the session map has no entry for this chat; the rest of the
        // banner setup is then skipped and the exception printed.
        if (!isFeedbackOperator()) {
            try {
                FeedbackSession session = SessionManager.getInstance().getFeedbackSessionMap()
                        .get(getWith()).getFeedbackSession();
                // Key IDs longer than 8 characters are cut to 8 plus "...": "ABCDEFGHIJK" shows as
                // "ABCDEFGH...". Shorter or empty IDs are shown unchanged.
                findViewById(R.id.feedback_layout).setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.feedback_layout_akey))
                        .setText(!TextUtils.isEmpty(session.getAkeyId()) && session.getAkeyId().length() > 8
                                ? session.getAkeyId().substring(0, 8) + "..." : session.getAkeyId());
                String userName = UserManager.getInstance().getUserNameByJid(getWith());
                TextView statusText = (TextView) findViewById(R.id.feedback_layout_status);
                ImageView statusIcon = (ImageView) findViewById(R.id.feedback_layout_status_icon);
                statusText.setVisibility(View.GONE);
                statusIcon.setVisibility(View.GONE);
                // The status icon and text start hidden and become visible only for deleted,
                // locked or cancelled users. Any other status, or an error, keeps them hidden.
                feedbackStatusObserver = new RxObserver<Garderex.UserStatusType>() {
                    @Override
                    public void onNext(Garderex.UserStatusType type) {
                        switch (type) {
                            case DELETED_USER:
                                statusIcon.setImageResource(R.drawable.feedback_status_delete);
                                statusIcon.setVisibility(View.VISIBLE);
                                statusText.setVisibility(View.VISIBLE);
                                statusText.setText(ResourceUtils.getString(ChatActivity.this.context, R.string.had_delete));
                                break;
                            case LOCKEDUSER:
                                statusText.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.VISIBLE);
                                statusText.setText(ResourceUtils.getString(ChatActivity.this.context, R.string.had_limit));
                                statusIcon.setImageResource(R.drawable.feedback_status_limit);
                                break;
                            case CANCELEDUSER:
                                statusText.setVisibility(View.VISIBLE);
                                statusIcon.setVisibility(View.VISIBLE);
                                statusText.setText(ResourceUtils.getString(ChatActivity.this.context, R.string.had_cancel));
                                statusIcon.setImageResource(R.drawable.feedback_status_cancel);
                                break;
                            default:
                                statusText.setVisibility(View.GONE);
                                statusIcon.setVisibility(View.GONE);
                                break;
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        statusText.setVisibility(View.GONE);
                        statusIcon.setVisibility(View.GONE);
                    }
                };
                // Queried on the IO scheduler and delivered on the main thread, because the
                // observer touches views.
                UserManager.getInstance().queryFeedbackUserStatus(userName).subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread()).subscribe(feedbackStatusObserver);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each satellite action shows the same not-connected toast.
     */
    private void initSatelliteListeners() {
        faceLayout.setSatelliteSignalListener(v -> onSatelliteSignalClick(v));
        faceLayout.setSatelliteInfoListener(v -> onSatelliteInfoClick(v));
        faceLayout.setSatelliteSendListener(v -> onSatelliteSendClick(v));
        faceLayout.setSatelliteAutoSendListener(v -> onSatelliteAutoSendClick(v));
    }

    private void onSatelliteSignalClick(View v) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteInfoClick(View v) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteSendClick(View v) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    private void onSatelliteAutoSendClick(View v) {
        getIBaseActivity().showToast(R.string.satellite_not_connect_hint);
    }

    /**
     * Starts the file-send flow for this chat by name; the feedback file button uses it.
     */
    private void onFileToolClick(View v) {
        GardeRexUtils.handleFileSendAction(getIBaseActivity(), getName());
    }

    /**
     * Runs inside map on the IO scheduler. A non-zero return code throws, which sends the chain to
     * onFeedbackAiError instead of onFeedbackAiResult.
     */
    private Garderex.SetAutoReplyResponse checkFeedbackAiResponse(Garderex.SetAutoReplyResponse response) throws Exception {
        Log.i("ChatActivity", "setFeedbackAi:" + response);
        if (response.getResult().getReturnCode() != 0) {
            throw new Exception();
        }
        long startTime = System.currentTimeMillis();
        while (feedbackAiBusy && System.currentTimeMillis() - startTime < 30000L) {}
        return response;
    }

    /**
     * Both outcomes dismiss the progress dialog opened in onRobotIconClick. The toast reflects the
     * state that was requested, not a re-read of the session.
     */
    private void onFeedbackAiResult(boolean enable, Garderex.SetAutoReplyResponse response) {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(enable ? R.string.feedback_hint_9 : R.string.feedback_hint_10);
    }

    private void onFeedbackAiError(Throwable e) {
        getIBaseActivity().dismissPGDialog();
        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.add_new_user_failure));
    }

    /**
     * The icon state is not flipped here. autoReplyEnabled and the icon change only when a
     * RefreshFeedbackAiReplyEvent event for this session, or for "all", arrives.
     */
    private void onRobotIconClick(View v) {
        // Without a loaded feedback session the toggle can't be sent, so the icon is hidden.
        if (feedbackSession == null) {
            Log.i("ChatActivity", "feedbackSession is null");
            robotIcon.setVisibility(View.GONE);
            return;
        }
        //防双击
        if (System.currentTimeMillis() - lastAiClickTime < 1000L) {
            return;
        }
        // Example: a click at 10 000 ms is accepted; one at 10 700 ms is dropped (700 < 1000); one
        // at 11 200 ms is accepted again.
        lastAiClickTime = System.currentTimeMillis();
        getIBaseActivity().showPGDialog("");
        // Requests the opposite of the current flag. The disposable is kept so onDestroy can
        // cancel a pending request.
        boolean enable = !autoReplyEnabled;
        feedbackAiDisposable = AppConfigManager.getInstance().setFeedbackAi(feedbackSession.getSessionId(), enable)
                .map(response -> checkFeedbackAiResponse(response))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onFeedbackAiResult(enable, response), e -> onFeedbackAiError(e));
    }

    @Override
    protected void refreshHeaderStatus(){
        User user = this.user;
        boolean isMeCloud=false;
        String aiKeyId="";
        if (user != null) {
            User me = UserManager.getInstance().getUserMe();
            String userName = user.getName();
            // Example: the user name "abc#srv" splits into two parts, so aiKeyId becomes "@", the
            // server ID shown for that user, and a space; the name "abc" leaves aiKeyId empty.
            if (userName.contains("#")&&userName.split("#").length>1){
                aiKeyId = UserManager.getInstance().getShowServerIdWithAkeyIdByUserName(user);
                aiKeyId="@"+aiKeyId+" ";
            }
            if (me != null && me.getJID().equals(getWith())) {
                isMeCloud = true;
            }
        }
        // Every chat type other than "single" counts as a group here, feedback included, so its
        // status line is hidden unless it is the operator session.
        boolean isGroup = !"single".equals(chatType);
        boolean isAkeyAssistant =  GardeRexUtils.isAKeyAssistant(getWith());
        boolean isGoneStatus = isGroup || isAkeyAssistant||forwardSource!=null;
        boolean isOperatorFeedback = "feedback".equals(chatType) && getWith() != null && getWith().startsWith("operator");
        if (isOperatorFeedback || (bot != null && bot.isCustom && bot.isEnable())) {
            //运营者多端
            headerTextView.setVisibility(View.VISIBLE);
            headerTextView.setText(ResourceUtils.getString(context, R.string.feedback_hint_2));
        } else if (isGoneStatus) {
            headerTextView.setVisibility(View.GONE);
        } else {
            headerTextView.setVisibility(View.VISIBLE);
            String loginStatus = UserManager.getInstance().getAvailablePlatform(getWith());
            // The private cloud shows a configured long-time text instead of a platform status,
            // and tapping the line opens the dialog from onHeaderStatusClick.
            if (isMeCloud) {//我的私有云视为在线
                loginStatus=AppConfigManager.getInstance().getChatLongTime(true,false,null);
                headerTextView.setOnClickListener(v -> {
                    onHeaderStatusClick(v);
                });
            } else {
                if (!loginStatus.equals(ResourceUtils.getString(context, R.string.offline))) {
                    loginStatus = loginStatus + "-" + ResourceUtils.getString(context, R.string.chat_set_6);
                }
            }
            if (loginStatus.equals(ResourceUtils.getString(context, R.string.offline))) {
                loginStatus = loginStatus + "-" + ResourceUtils.getString(context, R.string.chat_set_6);
            }
            headerTextView.setText(getLoginStatusText(aiKeyId+loginStatus));
            Pair<Integer,String> status = UserManager.getInstance().getUserLastSeenStatus(this.user);
            // The private cloud and login statuses 1 and 2 stop here and keep the platform text,
            // so no last-seen query is made.
            if(isMeCloud || AppConfigManager.getInstance().getLoginStatus()==1
                    || AppConfigManager.getInstance().getLoginStatus()==2
                    ){
                return;
            }
            // Queries on the first call, or whenever the cached status is -1. The header is hidden
            // while the query runs. On success, the entry is stored in the friend last-seen map
            // and refreshHeaderStatus runs again; with lastSeenQueried now false, the rerun reads
            // the cached status unless it is still -1.
            if(this.user!=null && (status.getFirst() == -1 || lastSeenQueried)){
                lastSeenQueried = false;
                //status is -1,(all friend ) query last seen
                headerTextView.setVisibility(View.GONE);
                ArrayList<String> usernames = new ArrayList<>();
                usernames.add(this.user.getName());
                UserManager.getInstance().queryFriendsLastSeen(usernames).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).as(bindAutoDispose()).subscribe(new RxObserver<Garderex.FriendLastSeenQueryResponse>() {

                    @Override
                    public void onNext(Garderex.FriendLastSeenQueryResponse response) {
                        if(response.getResult().getReturnCode()==0) {
                            if (!response.getUserLastSeenInfoList().isEmpty()) {
                                Garderex.UserLastSeenInfo info = response.getUserLastSeenInfoList().get(0);
                                UserManager.getInstance().getFriendLastSeenDataHashMap().put(info.getUsername(), new UserLastSeenData(info));
                                if (ChatActivity.this.user != null && ChatActivity.this.user.getName().equals(info.getUsername()))
                                    refreshHeaderStatus();
                            }
                        }
                    }

                    @Override
                    public void onError(Throwable throwable) {
                        Log.e("ChatActivity", "queryFriendsLastSeen error is " + throwable.getMessage());
                    }
                });
            }else {
                // A cached status of 1 is shown in green and any other positive value in gray;
                // zero or lower hides the line.
                if (status.getFirst() > 0) {
                    headerTextView.setTextColor(getResources().getColor((status.getFirst() == 1? R.color.main_green : R.color.bonchat_txt_gray)));
                    headerTextView.setVisibility(View.VISIBLE);
                    headerTextView.setText(status.getSecond());
                } else {
                    headerTextView.setVisibility(View.GONE);
                }
            }

        }
    }

    /**
     * Forwarded-message views keep their title; otherwise the avatar, subtitle and title are
     * rebuilt.
     */
    protected void reloadTitle() {
        if(forwardSource!=null){
            return;
        }
        inflateTitle();
    }

    /**
     * Installs this screen's click listeners on every adapter the base class binds.
     */
    @Override
    public void bindListViewAdapter(ChatAdapter adapter) {
        Log.i("ChatActivity", "bind list and mAdapter");
        super.bindListViewAdapter(adapter);
        setupAdapterListeners(adapter);
    }

    /**
     * Each listener drops clicks when isIgnoreClick says so and reads the ChatMessage from the
     * clicked view's tag. Long-press listeners are attached only when no forwarded content is
     * shown. The base class adds its own listeners afterwards through the three bind calls, and
     * call rows get a separate listener last.
     */
    private void setupAdapterListeners(ChatAdapter adapter) {
        if (adapter == null) {
            Log.w("ChatActivity", "mAdapter is null implement listener failed");
            return;
        }
        adapter.setLeftAvatarClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                new Intent();
                // Avatar views carry the User under a fixed tag key, and both sides open that
                // user's profile.
                User clickedUser = (User) view.getTag(-835572091);
                GardeRexUtils.startUserInfoActivity(ChatActivity.this, clickedUser.getJID());
            }
        });
        adapter.setRightAvatarClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                new Intent();
                User clickedUser = (User) view.getTag(-835572091);
                GardeRexUtils.startUserInfoActivity(ChatActivity.this, clickedUser.getJID());
            }
        });
        if (forwardSource == null) {
            adapter.setmRefHeadLongClickListener(longClickListener);
            adapter.setMessageContentLongClickListener(longClickListener);
        }
        adapter.setSentFailedClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                // Only messages in the "error" state are resent, and only when canResend allows
                // it; otherwise a send-failure toast is shown.
                ChatMessage message = (ChatMessage) view.getTag();
                if (message.getStatus().equals("error")) {
                    if (ChatActivity.this.canResend()) {
                        ChatActivity.this.resendMessage(message);
                    } else {
                        ChatActivity.this.getIBaseActivity().showToast(R.string.send_file_failure);
                    }
                }
            }
        });
        adapter.setLeftAudioClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                // Passes whether the received audio is still unread along to playAudio.
                ChatMessage message = (ChatMessage) view.getTag();
                boolean isUnread = "unread".equals(message.getReadStatus());
                ChatActivity.this.playAudio(message, isUnread);
            }
        });
        adapter.setRightAudioClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatActivity.this.onRightAudioClick(view);
            }
        });
        adapter.setFileClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                // A missing local file starts a download unless one is already running for the
                // message's unique ID. A present file is opened instead. Received files first send
                // a read receipt; the message is then marked downloaded and read, saved on
                // MessageManager's handler, and the list is refreshed. Directories open in the
                // folder preview after being placed in MessageManager's temporary slot, and other
                // files open directly.
                ChatMessage message = (ChatMessage) view.getTag();
                if (!FileUtil.checkPathValid(message.getAttachment().getSrcUri())) {
                    if (!DownloadFileManager.getInstance().isDownloading(message.getUniqueId())) {
                        Log.i("ChatActivity", "not isDownloading:" + DownloadFileManager.getInstance()
                                .addDownloadFileRunnable(message, message.getUniqueId(), ChatActivity.this));
                    } else {
                        Log.i("ChatActivity", "isDownloading");
                    }
                } else {
                    if ("recv_message".equals(message.getDir())) {
                        ChatActivity.this.sendReadReceipt(message);
                    }
                    Log.i("ChatActivity", "downloaded and open file");
                    message.getAttachment().setFileStatus("download");
                    message.setReadStatus("read");
                    MessageManager.getInstance().executeHandler(() -> MessageManager.getInstance()
                            .updateFileSrcUriOrDownloadStatus(message.getUniqueId(), message.getAttachment()));
                    ChatActivity.this.notifyDataChanged();
                    if ("directory".equals(message.getAttachment().getAkcType())) {
                        MessageManager.addOneMsgIntoTmp(message);
                        GardeRexUtils.startFolderPreviewActivity(ChatActivity.this.getIBaseActivity(),
                                message.getUniqueId(), null, message.getAttachment().isReadOnly());
                    } else {
                        ChatActivity.this.openFile(message);
                    }
                }
            }
        });
        adapter.setImageClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatMessage message = (ChatMessage) view.getTag();
                // Messages that never burn open the gallery preview, which receives the unique IDs
                // of every image message in the chat plus the clicked message. Burning images open
                // alone, through the temporary slot.
                if ("never_burn".equals(message.getDestroy())) {
                    Intent intent = new Intent();
                    ArrayList<String> uniqueIds = new ArrayList<>();
                    for (ChatMessage imageMessage : ChatActivity.this.getAllImageMessage()) {
                        uniqueIds.add(imageMessage.getUniqueId());
                    }
                    intent.putStringArrayListExtra("message.im.key", uniqueIds);
                    intent.putExtra("message.im.key.count", message);
                    intent.putExtra("unstable_chat", false);
                    intent.setClass(ChatActivity.this.context, ChatImagePreviewActivity.class);
                    GardeRexUtils.startActivityWithoutAnimation(ChatActivity.this, intent);
                } else {
                    Intent intent = new Intent();
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.putExtra("message.im.key", message.getUniqueId());
                    intent.setClass(ChatActivity.this.context, ImagePreviewActivity.class);
                    ChatActivity.this.startActivity(intent);
                }
            }
        });
        adapter.setVideoClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatMessage message = (ChatMessage) view.getTag();
                // The first open of an unread video marks it read, sends a receipt and updates the
                // presenter, even when the 1000 ms guard below then skips the preview.
                if ("unread".equals(message.getReadStatus())) {
                    message.setReadStatus("read");
                    ChatActivity.this.sendReadReceipt(message);
                    ChatActivity.this.chatPresenter.refreshMessageReadStatus(message);
                }
                long currentTime = System.currentTimeMillis();
                if (currentTime - ChatActivity.this.lastClickTime > 1000L) {
                    ChatActivity.this.lastClickTime = System.currentTimeMillis();
                    GardeRexUtils.startVideoPreviewActivity(ChatActivity.this, message);
                }
            }
        });
        adapter.setRightBurnClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                // Both burn handlers save the first visible row, so the list position can be
                // restored after the viewer closes.
                ChatActivity.this.savedListPosition = ChatActivity.this.pullDownList.getFirstVisiblePosition();
                GardeRexUtils.openBurnMessage(ChatActivity.this, (ChatMessage) view.getTag());
            }
        });
        adapter.setLeftBurnClickListener(new ItemClickListener(this) {
            @Override
            public void onClick(View view) {
                if (isIgnoreClick()) {
                    return;
                }
                ChatActivity.this.savedListPosition = ChatActivity.this.pullDownList.getFirstVisiblePosition();
                // Picks the viewer by type: images and videos use their previews, and everything
                // else the burn viewer. Messages that are not text, image or video need their
                // attachment on disk. If it is missing, the click either shows the download-limit
                // toast or starts an audio download and returns, so a second click is needed to
                // open it.
                ChatMessage message = (ChatMessage) view.getTag();
                Intent intent = new Intent();
                intent.putExtra("start_mode_key", true);
                if ("image".equals(message.getType())) {
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.setClass(ChatActivity.this.context, ImagePreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", message.getUniqueId());
                } else if ("video".equals(message.getType())) {
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.setClass(ChatActivity.this.context, VideoPreviewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", message.getUniqueId());
                } else {
                    if (!"text".equals(message.getType())) {
                        Attachment attachment = message.getAttachment();
                        if (attachment == null) {
                            android.util.Log.e("ChatActivity", "click burn audio >> attachment=null");
                            return;
                        }
                        if (!FileUtil.checkPathValid(attachment.getSrcUri())) {
                            if (AppConfigManager.getInstance().needLimitDownload()) {
                                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
                                return;
                            }
                            AudioDownloadHelper.downloadAudio(message);
                            return;
                        }
                    }
                    MessageManager.addOneMsgIntoTmp(message);
                    intent.setClass(ChatActivity.this.context, BurnMsgViewActivity.class);
                    intent.putExtra("burn_message_left_or_right_tag", "left");
                    intent.putExtra("burn_message_single_or_group_tag", "single");
                    intent.putExtra("message.im.key", message.getUniqueId());
                }
                // Only the start is throttled. A click within 1000 ms of lastClickTime, which the
                // video handler also sets, still places the message in the temporary slot but
                // opens nothing.
                long currentTime = System.currentTimeMillis();
                if (currentTime - ChatActivity.this.lastClickTime > 1000L) {
                    ChatActivity.this.lastClickTime = System.currentTimeMillis();
                    ChatActivity.this.startActivity(intent);
                }
            }
        });
        bindBaseAdapterListeners();
        bindExtraAdapterListeners();
        bindRemainingAdapterListeners();
        // Call-record rows get their own listener, constructed with this activity.
        adapter.setmCallClickListener(new ChatCallClickListener(this, this));
    }

    /**
     * Audio played through this base-class hook is treated as unread.
     */
    @Override
    protected void onPlayAudio(ChatMessage message) {
        playAudio(message, true);
    }

    /**
     * Dispatches a long-press menu choice by its op type. -1 does nothing, and the popup is closed
     * before the server-offline check can stop the action. Type 0 is handled in its own block and
     * then passes through the chain below, which has no branch for 0.
     */
    @Override
    protected void onLongClickMenuItem(ChatMessage message, MsgLongClickMenuItem menuItem, View view) {
        int type = menuItem.getmOpType();
        Log.i("ChatActivity", "getmOpType is " + type);
        if (type == -1)
            return;

        if (longClickPopupWindow != null)
            longClickPopupWindow.dismiss();
        if(checkServerOffline(type)){
            return;
        }
        if (type == 0) {//回复
            chatPresenter.jumpToMessageListBottom();
            String from = message.getFrom();

            // The sender comes from the own user or the contacts. An unknown sender gets no
            // preview, but the input still takes focus and the keyboard opens.
            User u;
            if (UserManager.getInstance().isUserMebyJID(from)) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(from);
            }
            if (u != null) {
                showMessagePreview(message, u.getDisplayName(), false);
            } else
                Log.i("ChatActivity", "OP_REPLY failed,u is null," + from);
            inputEditText.requestFocus();
            inputMethodManager.showSoftInput(inputEditText, 0);
        }
        String displayName = "";
        if (21 == type) {//引用
            chatPresenter.jumpToMessageListBottom();
            String from = message.getFrom();
            User u;
            if (UserManager.getInstance().isUserMebyJID(from)) {
                u = UserManager.getInstance().getUserMe();
            } else {
                u = UserManager.getInstance().getUserIncontacters(from);
            }
            // In a feedback chat the quoted sender may not be a contact. Operator messages use the
            // stored feedback user's nick name, and others use the nick name from the feedback
            // session map. The preview is shown when a user was found or a non-empty name was
            // resolved.
            if(u == null && "feedback".equals(chatType)){
                if(from.startsWith("operator")){
                    User feedBackUser = UserManager.getInstance().loadFeedBackUser();
                    displayName = feedBackUser.getNickName();
                }else{
                    String userName = UserManager.getFeedBackWithByJid(from);
                    AKSessionBean session = SessionManager.getInstance().getFeedbackSessionMap().get(userName);
                    if(session != null && session.getFeedbackSession() != null)
                        displayName = session.getFeedbackSession().getNickName();
                }
            }else if(u != null)
                displayName = u.getDisplayName();
            if (u != null || !TextUtils.isEmpty(displayName))
                showMessagePreview(message, displayName, true);
            else
                Log.i("ChatActivity", "OP_REPLY failed,u is null," + from + ",displayName is " + displayName);
        } else if (2 == type) {//复制
            copyText(message.getContent());
        } else if (5 == type) {
            startMultiSelect(message, view.getTag());
        } else if (6 == type) {//阅后即焚
            destroyMessageNow(message);
        } else if (7 == type || 19 == type) {//删除或撤回
            // Messages tied to a server box that is not online can't be deleted or withdrawn. The
            // alert names that server ID and uses a different text for delete and for withdraw.
            if (!TextUtils.isEmpty(AppConfigManager.getInstance().getServerIdByJid(message.getWith())) && !AppConfigManager.getInstance().isOnlineBoxByJid(message.getWith())) {
                String content = 7 == type ? getString(R.string.box_content_61, AppConfigManager.getInstance().getServerIdByJid(message.getWith())) : getString(R.string.box_content_62, AppConfigManager.getInstance().getServerIdByJid(message.getWith()));
                getIBaseActivity().showAlertDialog(content, ResourceUtils.getString(context, R.string.know), v -> onBoxOfflineDialogClick(v), true);
                return;
            }
            // Withdraw is allowed for 5 minutes (300 000 ms) after the message timestamp, measured
            // against DateUtils.getRightTime. Example: sent at 1 000 000 and now at 1 301 000
            // gives 301 000 > 300 000, so a toast is shown and nothing is deleted. The timestamp
            // must parse as a long.
            long currentTime = DateUtils.getRightTime();
            long date = Long.parseLong(message.getTimestamp());
            long RANG_MINUTE = 5 * 60 * 1000;//5 minute
            if (19 == type && (currentTime - date) > RANG_MINUTE) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.five_withdraw_hint));
                return;
            }
            // Delete and withdraw both remove the message here; a withdraw then shows a dialog
            // that puts its text back into the input.
            deleteMessage(message);
            if (19 == type) {
                getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.withdraw_alart_content), v -> onWithdrawConfirm(message, v));
            }
        } else if (20 == type) {
            // Shows the message's storage value as the dialog text.
            getIBaseActivity().showAlertDialog("" + message.getMsgStorage(), v -> onStorageDialogClick(v));
        } else if (10 == type) {//另存为附件
            // The presenter's attachment check runs first, and a failing check ends the action.
            if (!chatPresenter.beforeOpCheckMessageAttach(message, true)) {
                return;
            }
            String s = "android.permission.WRITE_EXTERNAL_STORAGE";
            // With the permission missing, handlePermissionDenied can stop the action by returning
            // false. Otherwise the media permissions are requested on Android 13 and later, or the
            // storage read and write pair before it, and the attachment is saved only when the
            // request reports them all granted.
            if (GardeRexUtils.judgeThePermission(s)) {
                GardeRexUtils.saveAsMsgAttachment(message);
            } else {
                if (!GardeRexUtils.handlePermissionDenied(getIBaseActivity(), ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication.getAppName()), s, true)) {
                    return;
                }
                /*
                判断权限是否存在，不存在的情况下申请权限
                 */
                RxPermissions rxPermissions = getIBaseActivity().getRxPermissions();

                Observable<Boolean> observable;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    observable = rxPermissions.request("android.permission.READ_MEDIA_IMAGES",
                            "android.permission.READ_MEDIA_VIDEO");
                } else {
                    observable = rxPermissions.request("android.permission.READ_EXTERNAL_STORAGE",
                            "android.permission.WRITE_EXTERNAL_STORAGE");
                }
                observable.as(bindAutoDispose()).subscribe(aBoolean -> {
                    if (aBoolean) {
                        GardeRexUtils.saveAsMsgAttachment(message);
                    }
                });
            }
        } else if (12 == type) {
            String type0 = message.getType();
            if ("file".equals(type0) && !"download".equals(message.getStatus())) {
                //被举报文件必须下载，才能进行已读回执
                getIBaseActivity().showToast(R.string.first_download);
                return;
            }
            if ("audio".equals(type0) && "unread".equals(message.getReadStatus())) {
                //被举报音频必须先听一下，才能进行已读回执
                getIBaseActivity().showToast(R.string.first_listen);
                return;
            }

            // After the download and listen checks, the user confirms and a MessageReportEvent is
            // posted on EventBus; cancel only dismisses the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setPositiveButton(ResourceUtils.getString(context, R.string.confirm), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    EventBus.getDefault().post(new MessageReportEvent(ChatActivity.this, message, null));
                }
            });
            builder.setNegativeButton(ResourceUtils.getString(context, R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.setMessage(ResourceUtils.getString(context, R.string.report_msg_confim));
            builder.setCancelable(true);
            AutoSizeUtils.cancelAutoSize((Activity) context);
            builder.show();
        } else if (13 == type) {
            // Classify works on one message. In a channel, a long-pressed article item becomes its
            // own message built from the ArticleMsgInfo on the view tag. Nothing happens without a
            // classify presenter, which this file creates only for the private cloud.
            ChatMessage msg = message;
            //针对订阅号文章中的单个条目进行处理
            if ("articles".equals(message.getType()) && "channel".equals(chatType)) {
                IMMessage.ArticleMsgInfo articleMsgInfo = (IMMessage.ArticleMsgInfo) view.getTag();
                msg = MessageManager.generateOneArticleMessage(articleMsgInfo, chatType, getWith());
            }
            if (classifyPresenter != null) {
                showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait));
                classifyPresenter.queryMiyunClassify(msg);
            }
        } else if (14 == type) {//合并转发
            startMergeForward(message, view.getTag());
        } else if (15 == type){ //qr code recognition
            String strCheckResult = checkQrCodeSource(message);
            if (strCheckResult==null){
                Log.w("ChatActivity","check failed");
            }
            GardeRexUtils.recogniseQRCode(strCheckResult , getIBaseActivity() , this);
        }else if (16 == type) {//翻译
            translateMessage(message);
        }else if (17 == type) {//翻译设置
            openTranslationSetting(message);
        } else if (18 == type) {//收藏表情添加
            // Adding an emoticon needs unrestricted downloads and an attachment with a numeric
            // size no larger than MAX_EMOTICON_SIZE, and each failed check shows a toast and
            // stops. Example: a size of "abc" fails parsing and shows the add-failed toast.
            if(AppConfigManager.getInstance().needLimitDownload()){
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
                return;
            }
            //校验操作
            if (message.getAttachment() == null) {
                Log.d("ChatActivity", "download img failed,img getAttachment is empty");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                return;
            }
            if (TextUtils.isEmpty(message.getAttachment().getSize())) {
                Log.d("ChatActivity", "download img failed,img size is empty");
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
                return;
            }
            try {

                long size = Long.parseLong(message.getAttachment().getSize());
                if (size > BroadcastActions.MAX_EMOTICON_SIZE) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_choose_out));
                    return;
                }

            } catch (NumberFormatException e) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));

                e.printStackTrace();
                Log.d("ChatActivity", "download img failed,size is ilg");
                return;
            }

            // addEmoticon ignores the emitted value. It runs on the IO scheduler because it may
            // download the image, and its result is reported on the main thread. Only a false
            // result or an error shows a toast; success is silent.
            Observable.just("")
                    .observeOn(Schedulers.io())
                    .subscribeOn(Schedulers.io())
                    .map(
                            (s) -> addEmoticon(message, s)
                    )
                    .observeOn(AndroidSchedulers.mainThread())
                    .as(bindAutoDispose())
                    .subscribe(new RxObserver<Boolean>() {
                        @Override
                        public void onNext(Boolean success) {
                            if (!success) {
                                getIBaseActivity().showToast(ResourceUtils.getString(ChatActivity.this.context, R.string.emoticon_add_failed));
                            }
                        }

                        @Override
                        public void onError(Throwable e) {
                            e.printStackTrace();
                            Log.d("ChatActivity", " failed " + e.getMessage());
                            getIBaseActivity().showToast(ResourceUtils.getString(ChatActivity.this.context, R.string.emoticon_add_failed));

                        }
                    });

        } else if (22 == type) {
            onNotifyMenuClick(message, view);
        }

    }

    private void onBoxOfflineDialogClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Closes the withdraw notice and puts the withdrawn text back into the input for editing.
     */
    private void onWithdrawConfirm(ChatMessage message, View v) {
        getIBaseActivity().dismissAlertDialog();
        reEditText(message.getContent());
    }

    private void onStorageDialogClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    private void onAlertDialogClick(View v) {
        getIBaseActivity().dismissAlertDialog();
    }

    /**
     * Runs off the main thread. Sent messages whose original file is still on disk are uploaded
     * directly. Otherwise the image is downloaded, and a trailing ".encr" (5 characters) is cut
     * from the returned path, so "/d/a.jpg.encr" becomes "/d/a.jpg"; if that file is missing, the
     * attachment's source URI is used. Returns false only when the download fails or yields an
     * empty path, and true once the upload is handed to EmoticonManager.
     */
    private static Boolean addEmoticon(ChatMessage message, String s) {
        if (message.getDir().equals("send_message")) {
            String srcUri = message.getAttachment().getSrcUri();
            if (FileUtil.isFileExist(srcUri)) {
                //原图存在时直接上传
                Log.d("ChatActivity", "add local ,img is exist");
                EmoticonManager.Companion.getInstance().upLoadToServer(srcUri);
                return true;
            } else {
                Log.d("ChatActivity", "add local ,img is not exist");
            }
        }

        if (FileUtil.downloadImageSource(message)) {
            String filePath = FileUtil.getImgPath(message);
            if (TextUtils.isEmpty(filePath)) {
                Log.d("ChatActivity", "img path is empty");
                return false;
            }
            Log.d("ChatActivity", "start add emoticon ");
            //文件已经加密,需要去掉.encr
            if (filePath.endsWith(".encr")) {
                filePath = filePath.substring(0, filePath.length() - 5);
            }
            if (!FileUtil.isFileExist(filePath)) {
                if (message.getAttachment() != null) {
                    filePath = message.getAttachment().getSrcUri();
                    Log.d("ChatActivity", "lwx new path is " + filePath);
                }
            }
            EmoticonManager.Companion.getInstance().upLoadToServer(filePath);
            return true;
        } else {
            Log.d("ChatActivity", "download img failed");
            return false;
        }
    }

    /**
     * Handles the end of a full sync. Channels and bots ignore it. A contact chat closes when the
     * peer, compared by the part before "@", is neither a contact nor the logged-in user;
     * otherwise messages are refreshed when canRefreshOnReconnect allows it.
     */
    @Override
    protected void handleSyncAllFinish() {
        if ("channel".equals(chatType)) {
            Log.w("ChatActivity", "channel do not need to handle this event");
            return;
        }
        if ("bot".equals(chatType)) {
            Log.w("ChatActivity", "bot do not need to handle this event");
            return;
        }
        String withJid = getWith();

        if (withJid != null) {
            withJid = withJid.split("@")[0];
        }
        if (!(UserManager.getInstance().contactersContainsKey(withJid)) && !AppConfigManager.getInstance().getUsername().equals(withJid)) {
            Log.w("ChatActivity", "user is not exist finish chat activity");
            finish();
            return;
        }
        Log.i("ChatActivity", "handle all sync finish event in chat");
        if (canRefreshOnReconnect()) {
            chatPresenter.handleSyncAllFinishEvent();
        }
    }

    /**
     * A SIP call record for this conversation is added to the message pool and then passed to
     * handleMsgPoolAfterSend, as happens after a send. Records for other conversations are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshSipCallMsgEvent event) {
        Log.e("ChatActivity", "refresh sip call msg");
        ChatMessage msg = event.message;
        if (msg == null) {
            Log.w("ChatActivity", "RefreshSipCallMSGEvent message is null");
            return;
        }
        if (!msg.getWith().equals(getWith())) {
            return;
        }
        chatPresenter.addMessageIntoMessagePool(msg);
        Log.i("ChatActivity", "Vo onEventMainThread-RefreshSipCallMSGEvent:" + msg.getType());

        handleMsgPoolAfterSend(msg, true);
    }


    /**
     * Every op value leads to the same confirmation, and confirming destroys all messages.
     */
    @Override
    protected void showDestroyAllDialog(int op) {
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.dialog_group_destroy_alert), v -> onDestroyAllConfirm(v));

    }

    /**
     * Only removal of this conversation's session matters. The screen closes when the session is
     * gone, and always closes for the private cloud, even while a session is still found.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SessionRemovedEvent event) {
        String sessionId = event.with;
        if (!getWith().equals(sessionId)) return;

        AKSessionBean session = SessionManager.getInstance().getAKSession(getWith());
        if ((session == null) || UserManager.getInstance().isUserMebyJID(sessionId)) {
            Log.w("ChatActivity", "session is null so finish this activity");
            finish();
        }
    }

    /**
     * Releases the audio mode, keyboard, media player reference, pending subscriptions and service
     * binding. The body is wrapped so that a failure, such as unbinding a connection that was
     * never bound because init returned before setupService, can't skip super.onDestroy in the
     * finally block.
     */
    @Override
    public void onDestroy() {
        try {
            if (this.audioManager != null) {
                this.audioManager.setMode(AudioManager.MODE_NORMAL);
            }

            if (inputMethodManager != null) {
                inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(),
                        InputMethodManager.HIDE_IMPLICIT_ONLY);
                inputMethodManager = null;
            }
            if(feedbackStatusObserver != null){
                feedbackStatusObserver.dispose();
            }
            mediaPlayer = null;
            if(feedbackAiDisposable!=null){
                feedbackAiDisposable.dispose();
            }
            unbindService(serviceConnection);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }

    @Override
    public void finish() {
        super.finish();
    }

    /**
     * Leaving the screen stops the proximity sensor, playback and any recording, clears the
     * current-chat marker set in onResume, and saves the input as a draft with the current burn
     * mode. Blank input removes any existing draft instead, so the next initData restores nothing.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if(this.audioManager!=null){
            this.audioManager.setMode(AudioManager.MODE_NORMAL);
        }
        sensorManager.unregisterListener(this);
        updateAKeyIcon();
        if (this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.stop();
        }

        if (this.isAudioPlaying) {
            this.isAudioPlaying = false;
        }
        if (this.chatAdapter != null && !TextUtils.isEmpty(this.chatAdapter.getClickAudioMessageId())) {
            resetAudioState();
        }

        try {
            // A recording still held down is stopped with different flags than an idle one, and
            // its touch state is reset; failures are only printed.
            if(recordAudioPresenter.isTouchDown()){
                stopRecordAudio(false, true);
                recordAudioPresenter.setTouchDown(false);
            }else{
                stopRecordAudio(false, false);
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }
        // Set again in onResume, so the application sees no current chat while this screen is
        // paused.
        AKApplication.setsCurrentChatUser(null);

        //当退出聊天页面时候，将页面中输入框中的内容存入到Map中
        CharSequence chatMsg = inputEditText.getText();
        if (!chatMsg.toString().trim().isEmpty()) {
            TempSaveMessage.getInstance().saveMessage(getWith(), chatMsg, this.burnMode, null, false);
        } else if(chatMsg.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith())) {
            TempSaveMessage.getInstance().removeList(getWith());
        }
    }

    /**
     * Restores only the pending camera capture file path, if one was saved under
     * "mTempCaptureImgFile".
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        String file = savedInstanceState.getString("mTempCaptureImgFile", null);
        if (file != null)
            cameraFile = new File(file);
    }

    /**
     * Closes the screen when a single-chat peer is no longer a contact (the private cloud
     * excepted) or a channel is no longer followed. Otherwise it refreshes the title and key icon,
     * marks this JID as the application's current chat, and reapplies the server-offline input
     * state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        String uJid = getWith();
        sensorManager.registerListener(this, proximitySensor,
                SensorManager.SENSOR_DELAY_NORMAL);

        if("single".equals(chatType) && !UserManager.getInstance().contactersContainsKey(uJid) && !UserManager.getInstance().isUserMebyJID(uJid)) {//与好友单聊的时候被删除的人
            Log.w("ChatActivity", "user not exist in your friend list:" + uJid);
            finish();
            return;
        }
        else if("channel".equals(chatType) && (channel == null || !ChannelManager.getSingleton().isFollowChannel(channel.name))) {
            Log.w("ChatActivity", "channel not exist in your channel list:" + uJid);
            finish();
            return;
        }

        titleTextView.setText(getDisplayName());
        updateAKeyIcon();

        AKApplication.setsCurrentChatUser(uJid);
        Log.d("ChatActivity", "onResume end on " + DateUtils.getCurDateStr());
        initChatView();
        refreshServerBan();
    }

    /**
     * Remembers the first visible row and hides the keyboard when the screen is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        savedListPosition = pullDownList.getFirstVisiblePosition();
        if (inputMethodManager != null)
            inputMethodManager.hideSoftInputFromWindow(this.inputEditText.getWindowToken(), 1);
    }

    /**
     * Server-offline mode blocks input in every chat except the operator feedback session, using a
     * fixed mask; otherwise getInputBarMask decides the mask. Custom bots get their buttons hidden
     * again after the refresh.
     */
    @Override
    protected void refreshServerBan() {
        boolean serverOffline;
        if (AppConfigManager.getInstance().isOffServerModel() && !isFeedbackOperator()) {
            serverOffline = true;
        } else {
            serverOffline = false;
        }
        isServerOffline = serverOffline;
        faceLayout.refreshInputBar(serverOffline ? 131072 : getInputBarMask(), false, false);
        if (!serverOffline) {
            AKBot bot = this.bot;
            if (bot != null && bot.isCustom) {
                aiBotUi();
            }
        }
    }

    @Override
    public void refreshTitle() {
        reloadTitle();
    }

    /**
     * Fixed answers for the base class: this is a single-chat page and never shows sender names.
     */
    @Override
    protected boolean isGroupChatPage() {
        return false;
    }

    @Override
    protected boolean isSingleChatPage() {
        return true;
    }

    @Override
    protected boolean needShowSenderName(ChatMessage message) {
        return false;
    }

    /**
     * Only updates for this conversation's with-JID refresh the list.
     */
    @Override
    protected void onSessionUpdated(String with) {
        if (with != null && with.equals(getWith())) {
            notifyDataChanged();
        }
    }

    /**
     * The warning banner appears only in feedback chats for non-master users, when a day or night
     * warning is enabled and the top tip is hidden. With the night warning on, server-offline mode
     * and a non-zero night-lock type, the night tip is shown: type 1 uses a fixed text, and other
     * types format the lock's time range. Outside feedback chats, the same layout is shown only
     * for enabled custom bots.
     */
    @Override
    protected void refreshFeedbackWarning() {
        boolean isFeedback = "feedback".equals(chatType);
        int visibility = View.GONE;
        if (isFeedback && !AppConfigManager.getInstance().isFeedBackMaster() && (AppConfigManager.getInstance()
                .isShowFeedbackWarningView() || AppConfigManager.getInstance().isShowFeedbackWarningViewNight())
                && topTipView.getVisibility() != View.VISIBLE) {
            feedbackWarningLayout.setVisibility(View.VISIBLE);
            if (AppConfigManager.getInstance().isShowFeedbackWarningViewNight()) {
                NightLockData nightLockData = AppConfigManager.getInstance().getGlobalNightLockData();
                if (AppConfigManager.getInstance().isOffServerModel() && nightLockData.getType() != 0
                        && AppConfigManager.getInstance().isShowFeedbackWarningViewNight()) {
                    String tip = nightLockData.getType() == 1
                            ? ResourceUtils.getString(this, R.string.lng_nicklock_inlock_feedback_tip2)
                            : ResourceUtils.getString(this, R.string.lng_nicklock_inlock_feedback_tip,
                            TimeRangeFormatter.INSTANCE.convertTimeRange(nightLockData.getTz(), nightLockData.getTime()));
                    nightLockTipText.setText(tip);
                    nightLockTipLayout.setVisibility(View.VISIBLE);
                    feedbackWarningTip.setVisibility(View.GONE);
                } else if (AppConfigManager.getInstance().isShowFeedbackWarningView()) {
                    feedbackWarningTip.setVisibility(View.VISIBLE);
                    nightLockTipLayout.setVisibility(View.GONE);
                } else {
                    feedbackWarningLayout.setVisibility(View.GONE);
                }
            } else {
                feedbackWarningTip.setVisibility(View.VISIBLE);
                nightLockTipLayout.setVisibility(View.GONE);
            }
        } else {
            // visibility stays GONE unless the bot branch changes it, so every other chat type
            // hides the layout.
            if ("bot".equals(chatType)) {
                AKBot bot = this.bot;
                if (bot != null && bot.isCustom && bot.isEnable()) {
                    visibility = View.VISIBLE;
                }
            }
            feedbackWarningLayout.setVisibility(visibility);
        }
    }

    /**
     * Switches title bar colours and icons between security mode and normal mode. In normal mode,
     * a chat that isPlaintChat rejects hides its message list, stops recording and refreshes the
     * input bar with the masked state, while plain chats keep the list and get dark input text.
     */
    @Override
    protected void refreshSecurityMode() {
        // The back-arrow drawable is bounded to 25 by 23 dp, converted to pixels for this screen.
        int padding = DensityUtil.dipToPx(this, 25.0F);
        final int padding_screen = DensityUtil.dipToPx(this, 23.0F);
        if (AKeyManager.isSecurity()) {//安全模式
            this.titleBarLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.btn_title_back_selector);
            drawable.setBounds(0, 0, padding, padding_screen);
            titleBackView.setCompoundDrawablesRelative(drawable, null, null, null);
            attachManageImg.setBackgroundResource(R.drawable.sec_title_selector);
            titleTextView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            titleSubText.setTextColor(ContextCompat.getColor(this, R.color.gray_99));
            // The header status is re-evaluated only in security mode; normal mode just recolours
            // it.
            refreshHeaderStatus();
            if ("channel".equals(chatType) || "bot".equals(chatType)) {
                attachManageImg.setImageResource(R.drawable.ic_channel_info);
            } else {
                attachManageImg.setImageResource(R.drawable.ic_other_op);
            }

            pullDownList.setVisibility(View.VISIBLE);
            if (selectTextView != null && cancelTextView != null) {
                selectTextView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
                cancelTextView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            }
            if(GardeRexUtils.isAKeyAssistant(getWith())){
                authImg.setImageResource(R.drawable.ic_auth_green);
            }
        } else {
            this.titleBarLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            Drawable drawable = ContextCompat.getDrawable(this, R.drawable.ic_back_white);
            drawable.setBounds(0, 0, padding, padding_screen);
            titleBackView.setCompoundDrawables(drawable, null, null, null);
            titleTextView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            titleSubText.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            headerTextView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            if ("channel".equals(chatType) || "bot".equals(chatType)) {
                attachManageImg.setImageResource(R.drawable.ic_channel_info_unse);
            } else {
                attachManageImg.setImageResource(R.drawable.ic_other_op_unse);
            }
            attachManageImg.setBackgroundResource(R.drawable.unsec_title_selector);
            if (attentionIcon != null) {
                attentionIcon.setBackgroundResource(R.drawable.unsec_title_selector);
            }
            if (!isPlaintChat()) {
                Log.w("ChatActivity", "hide chat list");
                pullDownList.setVisibility(View.GONE);
                boolean isSatelliteChatSession = false;
                int maskRes = getInputBarMask();
                stopRecordAudio(false,false);
                faceLayout.refreshInputBar(maskRes, isSatelliteChatSession, false);
            } else {
                pullDownList.setVisibility(View.VISIBLE);
                inputEditText.setHintTextColor(getResources().getColor(R.color.grayText));
                inputEditText.setTextColor(getResources().getColor(R.color.black));
            }
            if(GardeRexUtils.isAKeyAssistant(getWith())){
                authImg.setImageResource(R.drawable.ic_auth_white);
            }
            refreshTitleState();
        }
        refreshOpMenuIcon();
        updateAKeyIcon();
    }

    /**
     * Mask for the input bar: 256 in normal mode for a chat that isPlaintChat rejects, and 0
     * otherwise. The assistant without custom-service support always gets 262144, whatever the
     * mode. Example: security off with a regular contact gives 256, and security on gives 0.
     */
    private int getInputBarMask() {
        int maskRes = !AKeyManager.isSecurity() && !isPlaintChat() ? 256 : 0;
        if (GardeRexUtils.isAKeyAssistant(getWith()) && !AppConfigManager.getInstance().isSupportCustomService()) {
            return 262144;
        }
        return maskRes;
    }

    /**
     * Closes at once if nobody is logged in. Any exception during init is logged and the screen is
     * finished, so the user does not stay on a partly set-up chat.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(!AKApplication.isAppHadLogin()){
            finish();
            return;
        }
        setContentView(R.layout.chat_activity);
        try {

            init();
        } catch (Exception e) {
            Log.e("ChatActivity", "onCreate failed");
            GardeRexUtils.logException(e);
            finish();
            return;
        }
    }

    /**
     * Binds the core service with an explicit class and package, then builds the views and a
     * presenter for this with-JID and chat type. getWith depends on the counterpart fields, so
     * this must follow their assignment in init. The presenter takes over any emoticon path
     * waiting in pendingEmoticonPath.
     */
    private void setupService() {

        Intent intent = new Intent();
        intent.setClass(context, AKCoreService.class);
        intent.setPackage(getPackageName());
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        initViews();
        chatPresenterImpl = new ChatPresenterImpl(this, getIBaseActivity(), getWith(), chatType);
        chatPresenter = chatPresenterImpl;
        chatPresenterImpl.pendingEmoticonPath = pendingEmoticonPath;
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    @Override
    public void dismissPGDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    @Override
    public void showPGDialog(String title, String msg) {
        getIBaseActivity().showPGDialog(title, msg);
    }

    @Override
    public void showPGDialog(String title, String msg,boolean isIgnoreCallBack) {
        getIBaseActivity().showPGDialog(title, msg , isIgnoreCallBack);
    }

    /**
     * Loading uses the group-loading text as its message.
     */
    @Override
    public void showLoading(boolean showLoading) {
        if (showLoading) {
            showPGDialog(null, ResourceUtils.getString(context, R.string.load_group_ing));
        } else {
            dismissPGDialog();
        }
    }

    @Override
    public void showToast(int resid) {
        getIBaseActivity().showToast(resid);
    }

    /**
     * The private cloud gets a fixed icon and title, then returns before the org subtitle, auth
     * badge and display-name title are set. Other counterparts load their avatar, and when no
     * counterpart is set the satellite image is used. The auth badge is shown for the assistant
     * and the operator feedback session.
     */
    @Override
    public void inflateTitle() {
        if (user != null) {
            if (UserManager.getInstance().isUserMebyJID(getWith())) {
                // 设置私有云图标
                GlideImageManager.getInstance().loadImageFromResource(leftImage, R.drawable.private_cloud);
                titleTextView.setText(ResourceUtils.getString(getContext(), R.string.ak_cloud));
                return;
            }
            setEmojiVisibility(View.VISIBLE);
            titleSubText.setText(getOrgName());

            GlideImageManager.getInstance().displayUserAvatar(user, leftImage);
        } else if (channel != null) {
            GlideImageManager.getInstance().displayChannel(channel.avatarKey, leftImage);
        }else if(bot != null){
            // The third argument is the AI-bot head for custom bots and the default bot image
            // otherwise.
            AKBot bot = this.bot;
            GlideImageManager.getInstance().displayBot(bot.avatarKey, leftImage, bot.isCustom?R.drawable.ai_bot_head:R.drawable.ic_default_bot);
        }else {
            // 我的卫星
            GlideImageManager.getInstance().displayResourceImage(leftImage, R.drawable.ic_my_satellite);
        }
        if (GardeRexUtils.isAKeyAssistant(getWith()) || isFeedbackOperator()) {
            authImg.setVisibility(View.VISIBLE);
        }
        titleTextView.setText(getDisplayName());
    }

    /**
     * Short org name for a contact, and null for channels, bots and the satellite session.
     */
    @Nullable
    public String getOrgName(){
        if (user != null) {
            return OrgDepartmentManger.getUserSimpleOrgName(user);
        }
        return null;
    }

    /**
     * The feedback operator user gets a title built from the server's enterprise ID; other users
     * get their display name without the org group. Channels and bots use their nick, and anything
     * else gets the satellite title.
     */
    @Override
    @Nullable
    public String getDisplayName() {
        String displayName = "";
        if (user != null) {
            if(user.getName().equals("operator"))
                displayName = ResourceUtils.getString(context, R.string.feedback_session_title, AppConfigManager.getInstance().getServer().getEnterpriseId());
            else
                displayName = DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(user);
        } else if (channel != null) {
            displayName = channel.nick;
        } else if (bot != null) {
            displayName = bot.nick;
        } else {
            displayName = ResourceUtils.getString(context, R.string.my_satellite);
        }
        return displayName;
    }

    /**
     * Derives the conversation key from the counterpart: a contact's JID, a channel or bot JID
     * built from its name, the fixed "my_satellite" key, or, for feedback, the key UserManager
     * maps the user's JID to. Returns null when the matching field is unset or the chat type is
     * unknown.
     */
    @Override
    protected String getWith() {
        String withJid = null;
        if ("single".equals(chatType)) {
            if (user == null) {
                Log.e("ChatActivity", "null user get null with");
                return null;
            } else {
                withJid = user.getJID();
            }
        } else if ("channel".equals(chatType)) {
            if (channel == null) {
                Log.e("ChatActivity", "null user get null with");
                withJid = null;
            } else {
                withJid = GardeRexUtils.getChannelJid(channel.name);
            }
        } else if ("bot".equals(chatType)) {
            if (bot == null) {
                Log.e("ChatActivity", "null user get null with");
                withJid = null;
            } else {
                withJid = GardeRexUtils.getBotJid(bot.name);
            }
        } else if ("session_type_my_satellite".equals(chatType))
            withJid = "my_satellite";
        else if ("feedback".equals(chatType)) {
            if (user == null) {
                Log.e("ChatActivity", "null user get null with");
                withJid = null;
            } else
                withJid = UserManager.getFeedBackWithByJid(user.getJID());
        } else {
            Log.e("ChatActivity", "illegal chat session:" + chatType);
            withJid = null;
        }

        return withJid;
    }

    /**
     * Like getWith, but returns the bare name; feedback chats use the user's name, not the mapped
     * key.
     */
    @Override
    protected String getName() {
        String name = null;
        if ("single".equals(chatType)) {
            if (user == null) {
                Log.e("ChatActivity", "null user get null with");
                name = null;
            } else {
                name = user.getName();
            }
        } else if ("feedback".equals(chatType)) {
            if (user == null) {
                Log.e("ChatActivity", "null user get null with");
                name = null;
            } else {
                name = user.getName();
            }
        }else if ("channel".equals(chatType)) {
            if (channel == null) {
                Log.e("ChatActivity", "null channel get null with");
                name = null;
            } else {
                name = channel.name;
            }
        }else if ("bot".equals(chatType)) {
            if (bot == null) {
                Log.e("ChatActivity", "null bot get null with");
                name = null;
            } else {
                name = bot.name;
            }
        } else if ("session_type_my_satellite".equals(chatType)) {
            name = "my_satellite";
        } else {
            Log.w("ChatActivity", "illegal chat session:" + chatType);
            name = null;
        }

        return name;
    }

    /**
     * Channels and bots ignore contact deletion. Single and feedback chats close when the deleted
     * user is the same object or has the same JID.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserDeletedEvent event) {
        if ("channel".equals(chatType)){
            Log.w("ChatActivity","channel session ignore this user delete event");
            return;
        }else if("bot".equals(chatType)){
            Log.w("ChatActivity","bot session ignore this user delete event");
            return;
        }
        if (event.user == user || (event.user != null && user != null && event.user.getJID().equals(user.getJID()))) {
            Log.w("ChatActivity", "delete you so finish");
            finish();
        } else {
            Log.w("ChatActivity", "other user:" + event.user + ",cur usr:" + user);
        }
    }

    /**
     * Removes each listed unique ID from the presenter's pool. An entry that can't be read as a
     * string is skipped, and IDs not in the pool are only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessagesRemovedEvent event) {
        if (event == null) {
            return;
        }
        if (event.uniqueIds == null) {
            Log.w("ChatActivity", "array is empty");
            return;
        }
        JSONArray array = event.uniqueIds;
        for (int i = 0; i < array.length(); i++) {
            String uuid = null;
            try {
                uuid = array.getString(i);
            } catch (JSONException e) {
                e.printStackTrace();
                continue;
            }
            final ChatMessage message = chatPresenter.getOneMessageByUid(uuid);
            if (message == null) {
                Log.w("ChatActivity", "message is not in message pool so do not need remove it from pool");
            } else
                chatPresenter.removeMessage(message);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatRefreshEvent event) {
        handleChatRefresh();
    }

    /**
     * Finishes when the action equals the constant compared here and the event name equals this
     * chat's name.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatNameActionEvent event) {
        if("vadfasf".equals(event.action)){
            if(getName().equals(event.name)){
                finish();
            }

        }
    }

    /**
     * For the first action constant, a matching bot chat closes. For the second, the bot's menu is
     * reloaded into the input area from the bot this screen holds.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent AKBotEvent) {
        if("vadfasf".equals(AKBotEvent.action)){
            if(getName().equals(AKBotEvent.name)){
                finish();
            }
        }else if("VVBEQVRF".equals(AKBotEvent.action)){
            if(getName().equals(AKBotEvent.name)){
                faceLayout.refreshMenu(bot.menu);
            }
        }
    }

    /**
     * Presence changes refresh the header only when they are for this chat's bare JID.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(PresenceChangedEvent event) {
        if (event.getBareJid().toString().equals(getWith())) {
            refreshHeaderStatus();
        }
    }

    /**
     * Matches the event user's name against the part of the with-JID before "@", so "alice@host"
     * matches "alice". The title is reset only when it differs, and the org subtitle is always
     * reset.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserInfoChangedEvent event) {
        String uJid = getWith();
        if (uJid == null) {
            Log.w("ChatActivity", "user info changed:" + event);
            return;
        }
        String[] temp = uJid.split("@");
        if (temp[0].equals(event.user.getName())) {
            if (!titleTextView.getText().equals(getDisplayName()))
                titleTextView.setText(getDisplayName());
            titleSubText.setText(getOrgName());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(UserStatusChangedEvent event) {
        if (user != null && user.getName().equals(event.getName())) {
            refreshHeaderStatus();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(OnlineStateChangedEvent event) {
        refreshHeaderStatus();
    }

    /**
     * True when this chat's key equals the key mapped from "operator", the same mapping
     * getWithFromIntent applies to that literal.
     */
    private boolean isFeedbackOperator() {
        return UserManager.getFeedBackWithByJid("operator").equals(getWith());
    }

    /**
     * Removes the event's message from the presenter, with no check for this conversation here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageEvent event) {
        ChatMessage message = event.getChatMessage();
        chatPresenter.removeMessage(message);
    }

    @Override
    protected ChatUtilGridView getChatUtilGridView() {
        return chatUtilGridView;
    }

    /**
     * Closes channel or bot chats when that feature is switched off; the two checks run
     * independently.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent event) {
        if(!AppConfigManager.isSupportChannel() && "channel".equals(chatType)){
            Log.w("ChatActivity","not support channel any more so finish chat");
            finish();
        }

        if(!AppConfigManager.isSupportBot() && "bot".equals(chatType)){
            Log.w("ChatActivity","not support bot any more so finish chat");
            finish();
        }
    }

    /**
     * Only the assistant chat reacts, because getInputBarMask makes its input mask depend on
     * custom-service support.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SupportCustomServiceChangeEvent event) {
        if(GardeRexUtils.isAKeyAssistant(getName())){
            refreshServerBan();
        }
    }



    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AlertTextEvent event) {
        getIBaseActivity().showAlertDialog(event.getStr(), ResourceUtils.getString(context, R.string.know), v -> onAlertDialogClick(v), true);
    }

    /**
     * Applies the server's auto-reply state after a toggle. Events for this session or for "all"
     * dismiss the progress dialog and reload the session from the map; a missing entry throws
     * inside the try and is only logged.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RefreshFeedbackAiReplyEvent event) {
        Log.i("ChatActivity", "RefreshFeedbackAiReplyEvent :" + event.getId()+","+feedbackSession);
        if(feedbackSession!=null && (event.getId().equals(feedbackSession.getSessionId()) || event.getId().equals("all"))){
            try {
                getIBaseActivity().dismissPGDialog();
                feedbackSession = SessionManager.getInstance().getFeedbackSessionMap().get(getWith()).getFeedbackSession();
                autoReplyEnabled = feedbackSession.isIs_auto_reply();
                robotIcon.setImageResource(autoReplyEnabled? R.drawable.session_robot_icon : R.drawable.robot_no);
            }catch (Exception ex){
                GardeRexUtils.logException(ex);
            }

        }
    }

    /**
     * Shows or hides the robot icon when the auto-reply display setting changes; robotIcon is set
     * only after initFeedbackView has run.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AiAutoReplyChangedEvent event) {
        if("feedback".equals(chatType)){
            if(robotIcon != null)
                robotIcon.setVisibility(AppConfigManager.getInstance().showAiAutoReply()?View.VISIBLE : View.GONE);
        }
    }
    /**
     * Closes a feedback chat when the current master flag differs from event.isOld().
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackMasterChangedEvent event) {
        if("feedback".equals(chatType)){
            if(AppConfigManager.getInstance().isFeedBackMaster()!=event.isOld()){
                finish();
            }
        }
    }
    /**
     * Closes a feedback chat when feedback support is turned off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedbackSupportChangedEvent event) {
        if("feedback".equals(chatType)){
            if(!AppConfigManager.getInstance().supportFeedback()){
                finish();
            }
        }
    }
    /**
     * Closes the screen for every chat type when customer-bot display is turned off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CustomerBotDisplayChangedEvent event) {
        if(!AppConfigManager.getInstance().isDisplayCustomerBot()){
            finish();
        }
    }

    /**
     * Shared long-press listener for message contents and referenced heads. Presses within 500 ms
     * of lastClickTime are consumed without a menu; this listener reads that time but never
     * updates it. For article items the view tag is the article info, so the ChatMessage is taken
     * from the parent view's tag. The menu is built on the IO scheduler and shown on the main
     * thread, and the press is always consumed.
     */
    View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(final View v) {
            long s = System.currentTimeMillis();
            //防双击
            if(s - lastClickTime < 500L){
                return true;
            }
            getIBaseActivity().closeInput();
            Object tag = v.getTag();
            final ChatMessage message = (ChatMessage) (tag instanceof IMMessage.ArticleMsgInfo
                    ? ((View) v.getParent()).getTag() : tag);
            s = System.currentTimeMillis();
            buildLongClickMenu(
                    message
            ).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<ArrayList<MsgLongClickMenuItem>>() {
                @Override
                public void onNext(ArrayList<MsgLongClickMenuItem> result) {
                    showLongClickMenu( result , v , message);
                }
            });
            Log.d("ChatActivity", "message content long click, return true");

            return true;
        }

    };

    /**
     * Hides the quote panel when the message it quotes is removed; a panel quoting another
     * message, or none, stays as it is.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(QuoteMessageRemovedEvent event) {
        if (event.message == null) return;
        if (aiPanelView.getTag() != null) {
            ChatMessage chatMessage = (ChatMessage) aiPanelView.getTag();
            if (event.message.getUniqueId().equals(chatMessage.getUniqueId())) {
                aiPanelView.setTag(null);
                aiPanelView.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Creates the explanation dialog once with its tip and close button, then shows it on every
     * tap.
     */
    private void onHeaderStatusClick(View v) {
        if (knowDialog == null) {
            knowDialog = new AKeyDialog(this);
            knowDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know), new CloseDialogListener(this));
            knowDialog.setTip(ResourceUtils.getString(context, R.string.chat_set_5));
        }
        knowDialog.show();
    }

    /**
     * Plain chats are the assistant, channels, bots and feedback sessions. This differs from the
     * plainChat field set in init, which is false for feedback chats.
     */
    @Override
    public boolean isPlaintChat() {
        return GardeRexUtils.isAKeyAssistant(getWith()) || "channel".equals(chatType) || "bot".equals(chatType)|| "feedback".equals(chatType);
    }

    private void onDestroyAllConfirm(View v) {
        destroyAllMessages();
    }

    private void onLeftToolButtonClick(View v) {
        onLeftToolClick();
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onSendClick(View v) {
        if(bot!=null && bot.isEnable() && bot.isCustom && bottomView!=null && bottomView.getVisibility()==View.VISIBLE){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.ai_waitting_hint));
            return;
        }

        String msg = GardeRexUtils.checkTextBeforeSend(inputEditText.getText().toString());
        if (TextUtils.isEmpty(msg)) {
            getIBaseActivity().showToast(R.string.can_not_send_empty);
        } else {
            if (!interceptTranslateSend(msg)) {
                Log.i("ChatActivity", "toTranslateSendMsg");
                return;
            }

            Pair<Boolean, String[]> pair = prepareSendTexts(msg, "");
            if (!pair.getFirst()) {
                return;
            }
            msg = pair.getSecond()[0];
            String atAkeyId = pair.getSecond()[1];
            try {
                if(AppConfigManager.getInstance().checkSensitive(msg)){
                    getIBaseActivity().showToast(R.string.lng_sensitive_text_fobid_send_info);
                    return;
                }
                // Text longer than contentSizeLimit is sent in chunks, but only when no @key ID is
                // present. string2Asii inspects the four characters just before the limit. For a
                // result of 4, the character just before the limit is tested, and "d83d" or "d83c"
                // moves the cut one place left, as the comment below describes. Any other result
                // cuts at limit − 4 + result. Example with limit 1000: a result of 2 cuts at 998,
                // and the rest is handled on the next pass.
                while (true) {
                    /* 超过长度限制时分段发送，
                     * 分割点落在表情编码中间时调整截取位置，避免表情被截断
                     */
                    ChatMessage quoteMessage = null;
                    // Every chunk quotes the message held in the quote panel's tag, if one is
                    // there.
                    if(aiPanelView.getTag() != null){
                        quoteMessage = (ChatMessage) aiPanelView.getTag();
                    }
                    if (msg.length() > AppConfigManager.getInstance().contentSizeLimit() && TextUtils.isEmpty(atAkeyId)) {
                        int indexList = StringUtils.string2Asii(msg.substring(AppConfigManager.getInstance().contentSizeLimit() - 4, AppConfigManager.getInstance().contentSizeLimit()));

                        if (indexList == 4) {
                            String emojiString = msg.substring(AppConfigManager.getInstance().contentSizeLimit() - 1, AppConfigManager.getInstance().contentSizeLimit());
                            String emoji = StringUtils.string2Unicode(emojiString);
                            if ("d83d".equals(emoji) || "d83c".equals(emoji)) {
                                if (quoteMessage != null) {
                                    sendTextMessage(atAkeyId, msg.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 1), quoteMessage, this.burnMode, true, "");
                                    msg = msg.substring(AppConfigManager.getInstance().contentSizeLimit() - 1, msg.length());
                                } else {
                                    checkAndSendText(atAkeyId, msg.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 1), burnMode, true, "");
                                    msg = msg.substring(AppConfigManager.getInstance().contentSizeLimit() - 1, msg.length());
                                }
                            } else {
                                if (quoteMessage != null) {
                                    sendTextMessage(atAkeyId, msg.substring(0, AppConfigManager.getInstance().contentSizeLimit()), quoteMessage, this.burnMode, true, "");
                                    msg = msg.substring(AppConfigManager.getInstance().contentSizeLimit(), msg.length());
                                } else {
                                    checkAndSendText(atAkeyId, msg.substring(0, AppConfigManager.getInstance().contentSizeLimit()), burnMode, true, "");
                                    msg = msg.substring(AppConfigManager.getInstance().contentSizeLimit(), msg.length());
                                }
                            }
                        } else {
                            if (quoteMessage != null) {
                                sendTextMessage(atAkeyId, msg.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 4 + indexList), quoteMessage, this.burnMode, true, "");
                                msg = msg.substring(AppConfigManager.getInstance().contentSizeLimit() - 4 + indexList, msg.length());
                            } else {
                                checkAndSendText(atAkeyId, msg.substring(0, AppConfigManager.getInstance().contentSizeLimit() - 4 + indexList), burnMode, true, "");
                                msg = msg.substring(AppConfigManager.getInstance().contentSizeLimit() - 4 + indexList, msg.length());
                            }
                        }

                        // In anti-screenshot mode only the first chunk is sent; the loop stops
                        // with a toast, and the remainder is lost when the input is cleared below.
                        if("antiShot".equals(this.burnMode)){
                            getIBaseActivity().showToast(R.string.noshot_limit4words);
                            break;
                        }
                    } else {
                        if (quoteMessage != null) {
                            sendTextMessage(atAkeyId, msg, quoteMessage, this.burnMode, true, "");
                        } else {
                            checkAndSendText(atAkeyId, msg, this.burnMode, true, "");
                        }
                        break;
                    }
                }
                // Showing bottomView marks the custom bot as busy, which the check at the top of
                // this method reads.
                if(bot!=null && bot.isEnable() && bot.isCustom) {
                    if(bottomView!=null)
                        bottomView.setVisibility(View.VISIBLE);
                }
                inputDraft = "";
                inputEditText.setText("");
                clearSearchInput();
                TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());//清除会话的草稿
                TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());//清除正常消息销毁方式
                if(aiPanelView.getTag() != null){
                    setAiPanelVisible(false, null);
                }
            }
            catch (SQLiteDiskIOException e){
                // A database I/O error shows its own toast and leaves the input as typed, because
                // the clearing steps above were skipped.
                e.printStackTrace();
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.db_exception_msg_cant_display));
                if(aiPanelView.getTag() != null){
                    setAiPanelVisible(false, null);
                }
            }
            catch (Exception e){
                // msg is shortened only after each chunk's send returns, so after a failure it
                // holds the text from the failed chunk onwards, and that text is put back into the
                // input.
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.send_message_failure));
                e.printStackTrace();
                inputEditText.setText(msg);
                if(aiPanelView.getTag() != null){
                    setAiPanelVisible(false, null);
                }
            }
        }

    }

    /**
     * Asks the server to stop the AI bot's reply, identified by the bot name and the unique ID of
     * the presenter's getBigSendMsg message; the response arrives on the main thread.
     */
    public Observable<Garderex.InterceptBotMsgResponse> stopAi() {
        return AppConfigManager.getInstance().stopAiBotRequest(bot.name,((ChatPresenterImpl)this.chatPresenter).getBigSendMsg().getUniqueId()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }

    private void onAvatarClick(View v) {
        GardeRexUtils.startUserInfoActivity(this, getWith());
    }

    /**
     * Any successful result closes the face, voice and add-more panels. Request 20 returns chosen
     * users, which are added as mentions through mentionHandler.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            if(aiPanelView.getTag() != null){
                ChatMessage chatMessage = (ChatMessage) aiPanelView.getTag();
            }
            if (requestCode == 20) {
                GardeRexUtils.handleSelectUsers(getIBaseActivity(), data, mentionHandler);
            }
        }
    }



}
