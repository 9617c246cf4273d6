/*
 * Runs a one-to-one chat screen for the "unstable" chat type, where subclasses supply the list
 * view, adapter and dialogs and this base keeps the message data behind them in step. Outgoing
 * text, file, image, video, audio and card messages are built here, saved through
 * UnstableChatManager, announced on EventBus or by broadcast, and appended as rows. Two
 * collections are shared: messagePool, an id-keyed map of the chat's messages, and chatItems, the
 * ordered rows the adapter displays, which also hold time, screenshot and tips rows. Incoming
 * changes arrive through EventBus subscribers and two broadcast receivers, and each replaces, adds
 * or removes a row, or falls back to a full refresh. onCreate must run before any pool access
 * because it creates messagePool, and onResume reloads the chat user and unstable key from the
 * intent, finishing the screen when either is missing.
 */
package ak.im.ui.activity;

import aidl.ICoreService;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.ContextBroadcaster;
import app.im.R;
import app.presenter.impl.PasscodePresenter;
import task.SecureModeOffTask;
import ak.im.module.AKImageInfo;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.ChatMessageItem;
import ak.im.module.ChatMessageSorter;
import ak.im.module.ChatTimeStamp;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UnstableChatManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.service.AKCoreService;
import ak.im.ui.activity.settings.SecuritySettingActivity;
import im.ui.view.FaceRelativeLayout;
import im.ui.view.PullDownList;
import im.ui.view.ChatAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.SoundMeter;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.AutoSizeUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyDialog;
import display.DisplayNameUtil;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;

import app.event.MessageEvent;
import app.event.CipherDeleteEvent;
import app.event.ChatMessageSavedEvent;
import event.RestartChatEvent;
import event.ChatMessageRefreshEvent;
import event.SendMessageEvent;
import event.MessageSortedEvent;
import event.ToastEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import callback.RecordAudioView;
import callback.AudioRecordHost;
import callback.AudioSendCallback;
import chatview.AdapterContainer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import listener.ItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.pjsip.pjsua2.app.VoIpManager;

import broadcast.AudioRecordPresenter;
import recordview.RecordAudioViewImpl;

/**
 * Acts as its own SensorEventListener, so proximity readings can switch played audio between
 * earpiece and speaker. It is also its own AudioSendCallback, which getAudioSend hands to the
 * recording host so that finished recordings come back through sendAudioMessage.
 */
public abstract class AChatActivity extends ActivitySupport implements SensorEventListener,
        AdapterContainer, AudioRecordHost, AudioSendCallback {

    private static final String Tag = "AChatActivity";
    /**
     * Static, so a single value is shared by every instance of every subclass rather than held per
     * screen.
     */
    protected static Uri mediaUri;
    protected TextView titleView;
    protected TextView subtitleView;
    protected FaceRelativeLayout faceLayout;
    protected RelativeLayout rootLayout;
    protected boolean isReady = true;
    protected boolean isPlayingAudio = false;
    /**
     * Created together with the activity; onSensorChanged rewinds it to the start whenever the
     * audio route changes, and onTouchEvent stops it while the voice panel is in use.
     */
    protected MediaPlayer mediaPlayer = new MediaPlayer();
    protected boolean isInCall = false;
    protected AudioManager audioManager;
    protected SensorManager sensorManager;
    protected Sensor proximitySensor;
    protected PullDownList messageList;
    protected ChatAdapter chatAdapter = null;
    //list connection chat items, real display the content.
    protected List chatItems = null;
    protected ImageView securityIconView;
    protected EditText inputEditText = null;
    protected View inputView = null;
    protected File tempFile = null;
    protected String lastText;
    protected int mSecurityFlag = 0;
    protected long mSecurityEnabledTime;
    protected String attention = "";
    /**
     * isScrolling lets refreshScrollPosition move toward a target below the visible range;
     * isPositioning is true only for the duration of scrollToBottom and lets the last item be
     * positioned even when it is already on screen.
     */
    protected boolean isScrolling;
    protected boolean isPositioning;
    /**
     * Filled in by serviceConnection once the bind started in onCreate completes; it is null
     * before that and after a disconnect.
     */
    protected ICoreService coreService = null;
    protected boolean isServiceConnected = false;
    /**
     * Recorded when refreshScrollPosition scrolls down to a target below the view; in the shown
     * code it is only read back for logging.
     */
    private int scrollTargetPosition;

    /**
     * onResume, onKeyDown and onTouchEvent all call into this controller, so it has to be assigned
     * before the first resume.
     */
    AudioRecordPresenter recordController;
    /**
     * Created lazily by getRecordAudioView on first request and then reused.
     */
    RecordAudioView recordAudioView;
    /**
     * Holds the ACTION_DOWN time and is then overwritten on ACTION_UP with the elapsed press
     * duration in milliseconds.
     */
    private long touchDownTime;
    /**
     * Created as a LinkedHashMap in onCreate and keyed by the message id string, which is the
     * value saveUnstableMessage returned. Every method that touches it relies on onCreate having
     * run first.
     */
    private Map messagePool = null;
    protected Group group = null;
    protected User chatUser = null;
    protected String chatType = null;
    /** 不稳定聊天的key */
    protected String unstableChatKey = null;
    protected Handler handler = new Handler();
    protected boolean isEnabled = true;
    protected SoundMeter soundMeter;
    /**
     * Attaches to AKCoreService through its AIDL stub; the bind is made in onCreate and released
     * in onDestroy.
     */
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Log.i(Tag, "connect asimcoreservice  OK");
            coreService = ICoreService.Stub.asInterface(service);
            isServiceConnected = true;
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            coreService = null;
        }
    };
    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps reacting while the
     * activity exists, even while it is paused.
     */
    private BroadcastReceiver systemReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BroadcastActions.ACTION_MODIFY_USER_KEY.equals(action)) {//如果修改了用户的key一致性，则退出本界面
                String jid = intent.getStringExtra("aim_user");
                Log.d(Tag, "modify user key,jid:" + jid);
                if (jid.equals(chatUser.getJID())) {
                    finish();
                }
            } else if (BroadcastActions.ACTION_CALL_STATE.equals(action)) {
                Log.i(Tag, "CALLSTATE_RECVDESTROY");
                UnStableCallInfo info = intent
                        .getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
                /**如果是销毁不稳定会话的请求**/
                if (info != null && chatUser != null && chatUser.getJID().equals(info.getJID())
                        && ("callstate_destroy".equals(info.getState()) || "callstate_senddestroy_ok".equals(info.getState())
                        || "callstate_senddestroy_err".equals(info.getState()))) {
                    //销毁必须检查对应的jid
                    Log.i(Tag, "CALLSTATE_RECVDESTROY this activity jid:" + chatUser.getJID()
                            + " which jid:" + info.getJID());
                    // All three destroy states close the screen, but only callstate_destroy builds
                    // a toast from the partner's display name plus two resource strings; the
                    // send-destroy results close silently.
                    if ("callstate_destroy".equals(info.getState())) {
                        Intent intentProgressBar = new Intent(
                                BroadcastActions.ACTION_SHOW_TOAST);
                        intentProgressBar.putExtra(
                                "toast_content_string_key",
                                chatUser.getDisplayName()
                                        + ResourceUtils.getString(ContextBroadcaster.getResource(),
                                        R.string.already)
                                        + ResourceUtils.getString(ContextBroadcaster.getResource(),
                                        R.string.unstablechatcall_state_disconnected));
                        ContextBroadcaster.get().sendBroadcast(intentProgressBar);
                    }
                    finish();
                }
            } else if (BroadcastActions.ACTION_AKEY_STATUS.equals(action)) {
                Log.e(Tag, "refreshViewOnAUKeyStatusChange");
                refreshSecurityView();
            } else if ((Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) ||
                    Intent.ACTION_SCREEN_OFF.equals(action)) && mIsSecurityWindow
                    && AppConfigManager.getInstance().isSecurityAutoClose()) {
                // Closing system dialogs, which is broadcast for example when the home key is
                // pressed, or turning the screen off finishes the screen only when it is a
                // security window and the auto-close setting is on.
                finish();
            }
        }

    };
    /** 本Activity消息的广播接收器 */
    private BroadcastReceiver chatReceiver = new BroadcastReceiver() {

        // Registered in onResume and unregistered in onPause, so these actions are handled only
        // while the screen is in the foreground.
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.i(Tag, "recv one action:" + action);
            if (BroadcastActions.ACTION_SEND_RESULT.equals(action)) {
                IMMessage rslt = intent
                        .getParcelableExtra("immessage.sendmessage.key.message");
                Log.i(Tag, "send result,status:" + rslt.getStatus());
                // The parcel is read as an IMMessage and cast to ChatMessage; updateMessageItem
                // then replaces the matching row, or refreshes everything when the row is not
                // found.
                ChatMessage message = (ChatMessage) rslt;
                updateMessageItem(message);
            } else if (BroadcastActions.ACTION_DESTROY_AUDIO.equals(action)) {
                IMMessage message = (ChatMessage) intent
                        .getParcelableExtra("message.prop.type.chat");
                // Playback stops only for an audio message belonging to this chat; every other
                // type and every other chat only logs.
                if(message != null && message.getType()!=null
                        && message.getType().equals("audio")
                        && message.getWith().equals(getWith())) {
                    Log.d(Tag, "receive destroy audio message, we invoke stop play audio.");
                    stopPlayAudio();
                }else {
                    Log.d(Tag, "receive destroy audio message, but msg is null or msg type is not audio.");
                }
            } else if(BroadcastActions.ACTION_UNSTABLE_DESTROY.equals(action)) {
                String unstableKey = intent.getStringExtra("unstable.key");
                String jid = intent.getStringExtra("aim_user");
                //收到了销毁不稳定会话广播，就finish这个界面
                if (unstableKey == null || jid == null || !unstableKey.equals(unstableChatKey)
                        || !jid.equals(chatUser.getJID())) {
                    //jid有可能和这个界面的jid不同或者和这个会话的key不同
                    Log.i(Tag, "not this unstale chat!!");
                } else {
                    // Both the unstable key and the jid must match this screen's, so a destroy
                    // aimed at another unstable chat leaves this one open.
                    finish();
                }
            } else if(BroadcastActions.ACTION_SCROLL_BOTTOM.equals(action)) {
                scrollToBottom();
            }
        }
    };
    /**
     * Destroy mode given to outgoing audio messages by sendAudioMessage.
     */
    protected String defaultDestroy = "never_burn";
    /**
     * Stays -1 until refreshMessagePool runs; after that it is the size of the fetched list,
     * hidden messages included. For example, 10 fetched with 3 hidden leaves 7 in the pool but a
     * count of 10.
     */
    protected int messageCount = -1;
    /**
     * Mirrors the audio mode last applied by onSensorChanged.
     */
    int audioMode = 0;

    /**
     * Reads the static AKeyManager flag on every call, so isHidden and getUnstableMessages follow
     * security changes without caching them.
     */
    protected boolean isSecurityOn() {
        boolean securityOn = AKeyManager.isSecurity();
        return securityOn;
    }

    /**
     * Callback of verifySecurityCode, started from onActivityResult for request 40. Results 1 and
     * 2 show failure toasts, 3 shows the running toast and reopens the chat through startChat, and
     * any other value does nothing.
     */
    private void onSecurityVerified(int ret) {
        switch (ret) {
            case 1:
                this.showToast(ResourceUtils.getString(context, R.string.setup_passcode_failed));
                break;
            case 2:
                this.showToast(ResourceUtils.getString(context, R.string.security_switch_fail_for_net_err));
                break;
            case 3:
                Log.i(Tag, "is open security:" + AKeyManager.isSecurity());
                showToast(ResourceUtils.getString(context,
                        R.string.sec_mode_running));
                startChat(getWith());
                break;
        }
    }

    /**
     * Opens the attachment's source path through GardeRexUtils.openFile; a null message or a null
     * attachment only logs.
     */
    protected void openAttachment(ChatMessage message) {
        if (message == null) {
            Log.w(Tag, "msg is null");
            return;
        }
        Attachment att = message.getAttachment();
        if (att == null) {
            Log.w(Tag, "att is null");
            return;
        }
        String path = att.getSrcUri();
        GardeRexUtils.openFile(this, path, message, null);
    }

    /**
     * Callback of SecureModeOffTask; a true argument reopens the chat and stops any playing audio,
     * while false does nothing.
     */
    private void onSecurityModeChanged(boolean isNowSecurity) {
        if (isNowSecurity) {
            getIBaseActivity().showToast(R.string.sec_mode_stop);
            startChat(getWith());
            if (isPlayingAudio) {
                stopPlayAudio();
            }
        }
    }

    /**
     * With security on, it is switched off through SecureModeOffTask. To switch it on, the user needs a
     * non-empty binding id without "@" and a working key. Otherwise the binding dialog or a toast
     * is shown.
     */
    protected void onSecurityToggle() {
        boolean securityOn = AKeyManager.isSecurity();
        if (securityOn) {
            // The method reference makes the task report back to onSecurityModeChanged.
            new SecureModeOffTask(context, this::onSecurityModeChanged, true).exec();
        } else {
            if (UserManager.getInstance().getUserMe().getBindingID() == null
                    || UserManager.getInstance().getUserMe().getBindingID().length() == 0) {
                showBindingDialog();
            } else {
                if (UserManager.getInstance().getUserMe().getBindingID() == null
                        || !UserManager.getInstance().getUserMe().getBindingID().contains("@")) {
                    // A binding id without "@" still needs a working key; when there is none, a
                    // toast is shown instead of enabling security.
                    if (AKeyManager.getInstance().getWorkingAKey() == null) {
                        showToast(ResourceUtils.getString(context,
                                R.string.switch_security_mode_after_no_office));
                    } else {
                        enableSecurityMode();
                    }

                } else {
                    // A binding id that contains "@" leads to the binding dialog, the same as an
                    // empty one.
                    showBindingDialog();
                }
            }
        }
    }

    /** 滚动到列表底部。 */
    protected void scrollToBottom() {
        // Targets the last row, itemCount - 1: with 30 rows the target is 29, and with none it is
        // -1, which refreshScrollPosition ignores. isPositioning is raised just around the call so
        // that the guard which skips an already visible last item lets this call through.
        if(chatAdapter != null) {
            isScrolling = true;
            isPositioning = true;
            refreshScrollPosition(chatAdapter.getItemCount() - 1);
            isPositioning = false;
        }
    }

    /**
     * Returns the index of the row whose message has msg's unique id, found by binary search on
     * timestamps, or -1. No insertion index is computed.
     */
    protected int findInsertPosition(ChatMessage msg) {
        if (msg == null || chatItems == null) {
            Log.w(Tag, "target is null or mChatItems is null");
            return -1;
        }
        int index = -1, start = 0, end, mid = 0;
        //binary search by timestamp for the position of the message
        end = chatItems.size() - 1;
        // Trace: rows [time 100, A ts 100, B ts 105], searching for B. mid 1 is A, and "105" >=
        // "100" moves start to 2; mid 2 matches B's id and 2 is returned. Equal timestamps always
        // move the search right.
        while (start <= end) {
            mid = (start + end) / 2;
            ChatMessageItem item = (ChatMessageItem) chatItems.get(mid);
            if ("time".equals(item.getType())) {
                ChatTimeStamp timestamp = (ChatTimeStamp) item.getValue();
                String t1 = msg.getTimestamp();
                String t2 = "" + timestamp.timeStampLong;
                // A message without a timestamp stops the search when it meets a time row, and the
                // result is -1.
                if (t1 == null) {
                    Log.w(Tag, "t1 or t2 is null,t2:" + t2);
                    break;
                } else if (t1.compareTo(t2) >= 0) {
                    start = mid + 1;
                    continue;
                } else if (t1.compareTo(t2) < 0) {
                    end = mid - 1;
                }
            } else if ("screenshot".equals(item.getType()) || "tips".equals(item.getType())) {
                String t2 = ((ChatMessage) item.getValue()).getTimestamp();
                if (msg.getTimestamp().compareTo(t2) >= 0) {
                    start = mid + 1;
                    continue;
                } else {
                    end = mid - 1;
                }
            } else {
                //一般的消息，根据时间戳进行排序，所以参照这个进行二分法查找
                IMMessage message = (ChatMessage) item.getValue();
                //找到了，返回这个位置
                if (message.getUniqueId().equals(msg.getUniqueId())) {
                    // Only a match on the unique id ends the search with a position.
                    return mid;
                } else if (msg.getTimestamp().compareTo(message.getTimestamp()) >= 0) {
                    start = mid + 1;
                    continue;
                } else if (msg.getTimestamp().compareTo(message.getTimestamp()) < 0) {
                    end = mid - 1;
                }
            }

        }
        // index is never reassigned, so leaving the loop always returns -1.
        Log.w(Tag, "cant find right position,start:" + start + ",mid:" + mid + ",end:" + end);
        return index;
    }

    /**
     * Shows the gray icon while security mode is off and the normal icon while it is on.
     */
    protected void updateSecurityIcon(ImageView view) {
        boolean security = AKeyManager.isSecurity();
        if (!security) {
            view.setImageResource(R.drawable.skey_gray_unstable);
        } else {
            view.setImageResource(R.drawable.skey_normal);
        }
    }

    /**
     * Rebuilds messagePool from the full unstable message list that UnstableChatManager returns.
     * The pool is cleared before the list is read, so a null list leaves it empty with
     * messageCount 0.
     */
    protected void refreshMessagePool(boolean checkCode) {
        Log.d(Tag, "refresh msg pool start on: " + DateUtils.getCurDateStr());
        if (MessageManager.getInstance() == null) {
            Log.w(Tag, "MessageManager instance null");
            return;
        }
        List<ChatMessage> messages = UnstableChatManager.getIntance().getUnStableMessageList();

        messagePool.clear();
        if (messages == null) {
            Log.i(Tag, "messages is null,some error happened,pls check it,with:" + getWith()
                    + ",unstle:" + unstableChatKey);
            messages = new ArrayList<>();
        }
        for (int i = 0, count = messages.size(); i < count; i++) {
            ChatMessage msg = messages.get(i);
            // shouldHideMessage can delete invalid received messages from the database, so a
            // refresh also purges them.
            if (!shouldHideMessage(msg)) {
                messagePool.put(msg.getId(), msg);
            }
        }
        messageCount = messages.size();
        //更新下未读计数
        refreshUnreadState();
        Log.d(Tag, "refresh msg pool end on: " + DateUtils.getCurDateStr()
                + ",msg-pool-size:" + messagePool.size());
    }

    /**
     * Called after the pool is rebuilt and whenever an unread message is received or removed.
     */
    protected abstract void refreshUnreadState();

    /**
     * Fallback used when removeMessage or updateMessageItem cannot locate a message's row.
     */
    protected abstract void refreshAllMessages();

    /**
     * Called from systemReceiver when the key status broadcast arrives.
     */
    protected abstract void refreshSecurityView();

    /** 更新聊天界面中某条消息的状态或者样式。 */
    protected void onSendError(ChatMessage message) {
        updateMessageItem(message);
    }

    /**
     * Removes the message from the pool and the rows. When the row is not found, everything is
     * reloaded through refreshAllMessages instead.
     */
    protected void removeMessage(ChatMessage msg) {
        ChatMessageItem timeStamp, progressMessage;
        int index = findInsertPosition(msg);
        if ("unread".equals(msg.getReadStatus())) {
            refreshUnreadState();
        }
        messagePool.remove(msg.getId());
        if (index != -1) {
            //消息前面的时间分割线一并删除
            timeStamp = (index > 0) ? (ChatMessageItem) chatItems.get(index - 1) : null;
            progressMessage = (ChatMessageItem) chatItems.get(index);
            if (timeStamp != null && "time".equals(timeStamp.getType())) {
                chatItems.remove(timeStamp);
            }
            chatItems.remove(progressMessage);
            // Up to two rows may go at once, so the whole data set is reported changed.
            chatAdapter.notifyDataSetChanged();
        } else {
            Log.w(Tag, "Can't find message in message pool,refresh all message," + msg.toString());
            Log.w(Tag, "Can't find message in message pool,keys" + messagePool.keySet().toString());
            //无法找到该消息，则刷新所有消息
            refreshAllMessages();
        }
    }

    /**
     * Re-sends a file message after the user confirms. When the source file is gone, the message
     * is dropped from the store, the pool and the rows instead.
     */
    protected void resendFile(ChatMessage message) {
        Log.i(Tag, "resend file: " + message + " to: " + getWith());
        long time = getRightTime();
        Attachment att = message.getAttachment();
        if (att == null) {
            Log.w(Tag, "att is null");
            return;
        }
        String srcUri = att.getSrcUri();
        File file = new File(srcUri);
        if (file != null && !file.exists()) {
            getIBaseActivity().showToast(R.string.media_file_does_not_exist);
            // The deletion goes by unique id, while the pool removal uses the numeric id, because
            // the pool is keyed by that id.
            MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
            messagePool.remove(message.getId());
            int idx = indexOfMessage(message);
            if (idx != -1) {
                chatItems.remove(idx);
            }
            chatAdapter.notifyDataSetChanged();
            return;
        }
        // The message is restamped with the current time so it is timed as a new send, then saved,
        // announced and put back in its row.
        message.setTime(DateUtils.getDate(time));
        message.setTimestamp(Long.toString(time));
        UnstableChatManager.getIntance().updateUnStableIMMessage(message);
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(message));
        messagePool.put(message.getId(), message);
        updateMessageItem(message);
    }

    /**
     * Builds a file message and then saves, announces and shows it. The message is added to
     * messagePool and chatItems as well.
     */
    protected void sendFile(Uri uri, boolean isImg) {
        ChatMessage msg;
        long time;
        msg = new ChatMessage();
        time = getRightTime();
        String abPath = getFilePath(uri);
        Log.i(Tag, "send file uri: " + uri + " to: " + getWith() + ",abp:" + abPath);
        boolean isSecMsg = isEncryptionRequired();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("file");
        msg.setDestroy("never_burn");
        msg.setmAttention("");
        msg.setContent(ResourceUtils.getString(context,
                R.string.you_send_a_file));
        msg.setTime(DateUtils.getDate(time));
        msg.setTimestamp("" + time);
        // The security string and MessageManager.setSecurity are both driven by
        // isEncryptionRequired, so the partner's binding and the current mode decide together.
        msg.setSecurity(isSecMsg ? "encryption" : "plain");
        MessageManager.setSecurity(msg, isSecMsg);
        msg.setEncryptVer(1L);
        msg.setChatType(chatType);
        msg.setWith(getWith());
        Attachment att;
        att = new Attachment();
        att.setSrcUri(abPath);
        att.setFileStatus("download");
        //这里需要判断是否为图片
        if (isImg) {
            msg.setImageFile(true);
            // When no thumbnail can be made, the message is marked "error" but is still saved and
            // listed, so the failure shows in its row.
            AKImageInfo info = GardeRexUtils.generateAKImageThumb(abPath);
            if (info != null) {
                att.setThumbUri(info.thumbnailPath);
                att.setWidth(Integer.toString(info.width));
                att.setHeight(Integer.toString(info.height));
                att.setThumbSize(Long.toString(new File(info.thumbnailPath).length()));
            } else {
                Log.w(Tag, "return null send failed");
                msg.setStatus("error");
            }
        } else {
            msg.setImageFile(false);
        }
        msg.setAttachment(att);
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        msg.setUnStableChatOwner(unstableChatKey);
        // The returned database row id becomes the message id and the pool key.
        long res = UnstableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId(Long.toString(res));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        //添加进入消息池，等待显示
        messagePool.put(msg.getId(), msg);
        addMessageToList(msg);
    }

    protected void sendImage(Uri uri) {
        Log.i(Tag, "send image uri: " + uri + " to: " + getWith());
        sendImagePath(getFilePath(uri));
    }

    /**发送图片，从已经下载到本地的文件路径。
     *
     */
    protected void sendImagePath(String abPath) {
        Log.i(Tag,"send image uri: " + abPath + " to: " + getWith());
        ChatMessage imageMsg = MessageManager.generateOneImageMessage(abPath,
                getWith(), "unstable", "", "never_burn", 0,null,null, null);
        imageMsg.setUnStableChatOwner(unstableChatKey);
        sendUnstableMessage(imageMsg);
    }

    /**
     * Saves the message, uses the row id as its id, announces it and appends a row; it does not
     * put the message into messagePool.
     */
    private void sendUnstableMessage(ChatMessage any) {
        long messageId = UnstableChatManager.getIntance().saveUnstableMessage(any);
        any.setId(Long.toString(messageId));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(any));
        addMessageToList(any);
    }

    /**
     * Resend path for text and card messages. Security is recomputed against the current mode, the
     * message is restamped and updated in the store, then broadcast with ACTION_SEND_MESSAGE
     * before its row is replaced.
     */
    protected void sendExistingMessage(ChatMessage any) {
        ChatMessage msg = any;
        boolean isSecMsg = isEncryptionRequired();
        msg.setSecurity(isSecMsg ? "encryption" : "plain");
        MessageManager.setSecurity(msg, isSecMsg);
        long time = getRightTime();
        msg.setTime(DateUtils.getDate(time));
        msg.setTimestamp(Long.toString(time));
        UnstableChatManager.getIntance().updateUnStableIMMessage(msg);
        Intent intent = new Intent(BroadcastActions.ACTION_SEND_MESSAGE);
        intent.putExtra("immessage.sendmessage.key.message", msg);
        sendBroadcast(intent);
        messagePool.put(any.getId(), any);
        updateMessageItem(any);
    }

    /**
     * Builds, saves, announces and shows a text message with the given destroy mode.
     */
    protected void sendTextMessage(String msg, String destroy) {
        ChatMessage imMessage = new ChatMessage();
        boolean isSecMsg = isEncryptionRequired();
        long time = getRightTime();
        Log.i(Tag,"send a unstable msg");
        imMessage.setReadStatus("read");
        imMessage.setDir("send_message");
        imMessage.setFrom(UserManager.getInstance().getUserMe().getJID());
        imMessage.setType("text");
        imMessage.setDestroy(destroy);
        imMessage.setContent(msg);
        imMessage.setTime(DateUtils.getDate(time));
        imMessage.setTimestamp("" + time);
        imMessage.setSecurity(isSecMsg ? "encryption" : "plain");
        MessageManager.setSecurity(imMessage, isSecMsg);
        imMessage.setChatType(chatType);
        imMessage.setWith(getWith());
        imMessage.setUniqueId(StringUtils.genMessageUniqueId());
        imMessage.setUnStableChatOwner(unstableChatKey);
        //将消息插入到数据库
        long messageId = UnstableChatManager.getIntance().saveUnstableMessage(imMessage);
        //messageId为-1表示消息未能存入数据库
        if(messageId == -1L) {
            // These checks only explain a failed save to the user. The message still takes id "-1"
            // and is announced and listed.
            String rootPath = FileUtil.getSDCardRootDirectory();
            if(rootPath == null) {
                getIBaseActivity().showToast(R.string.sdcard_not_mount);
            }else {
                File f = null;
                try {
                    f = new File(rootPath);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                //低于1M就不显示了
                if (f == null || f.getUsableSpace() < 1048576) {
                    getIBaseActivity().showToast(R.string.sdcard_full_your_msg_can_not_display);
                }else {
                    Log.i(Tag, "encounter unknown exception when saving message");
                }

            }
        }
        imMessage.setId(Long.toString(messageId));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(imMessage));
        addMessageToList(imMessage);
    }

    /**
     * Builds a video message. A valid thumbUri gives the thumbnail and its size; otherwise a frame
     * is taken from the video and saved.
     */
    protected void sendVideo(String destPath, String thumbUri, String destroy, int attType) {
        Log.i(Tag, "send video uri: " + destPath + ", thumb uri: " + thumbUri
                + ", destroy: " + destroy + " to: " + getWith());
        ChatMessage msg;
        Attachment att;
        long time;
        msg = new ChatMessage();
        time = getRightTime();
        boolean isSecMsg = isEncryptionRequired();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("video");
        // "antiShot" is stored as burn_after_read; every other value is stored as given.
        if("antiShot".equals(destroy)) {
            msg.setDestroy("burn_after_read");
        } else {
            msg.setDestroy(destroy);
        }
        msg.setmAttention("");
        msg.setContent(ResourceUtils.getString(context,
                R.string.you_send_a_video));
        msg.setTime(DateUtils.getDate(time));
        msg.setTimestamp("" + time);
        msg.setSecurity(isSecMsg ? "encryption" : "plain");
        MessageManager.setSecurity(msg, isSecMsg);
        msg.setEncryptVer(1L);
        msg.setChatType(chatType);
        msg.setWith(getWith());
        att = new Attachment();
        att.setSrcUri(destPath);//获得视频文件名
        // 判断是否已生成缩略图，没有的话则由程序生成
        if (FileUtil.checkPathValid(thumbUri)) {
            int[] res = ImageUtil.readBitmapSize(thumbUri);
            att.setWidth(res[0]+ "");
            att.setHeight(res[1]+"");
            att.setThumbUri(thumbUri);//获得视频文件缩略图的thumbUrl
        } else {
            // 使用程序自动选择缩略图
            String filename = FileUtil.getEmoticonPath("" + System.currentTimeMillis());
            Bitmap bitmap = ImageUtil.getVideoThumbnail(destPath);
            att.setWidth(bitmap.getWidth()+"");
            att.setHeight(bitmap.getHeight()+"");
            ImageUtil.saveImage(bitmap, filename);
            att.setThumbUri(filename);//设置程序选择的文件名
        }
        att.setAttType(attType);
        //设置attachment
        msg.setAttachment(att);
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        // initChatType finishes for any other type, so in practice the owner key is always set
        // here.
        if ("unstable".equals(chatType)) {
            msg.setUnStableChatOwner(unstableChatKey);
        }
        long res = UnstableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId(Long.toString(res));
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        addMessageToList(msg);
    }

    /**
     * A short tap on the message list closes the face, add-more and voice panels and the soft
     * input. Example: down at 1000 ms and up at 1400 ms gives 400 < 550, so the panels close,
     * while a 600 ms press leaves them open.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_UP) {
            // ACTION_UP turns the stored down time into a duration, so it has to be read before
            // the ACTION_DOWN branch stores a new time.
            touchDownTime = System.currentTimeMillis() - touchDownTime;
            View v = getCurrentFocus();
            if (isTouchInView(messageList, ev) && touchDownTime < 550) {
                faceLayout.hideFaceView();
                faceLayout.hideAddMoreView();
                if (faceLayout.isVoiceViewVisible()) {
                    faceLayout.hideVoiceView();
                }
                if (v != null) {
                    getIBaseActivity().closeInput();
                }
            }
        }
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            touchDownTime = System.currentTimeMillis();
        }

        return super.dispatchTouchEvent(ev);
    }

    /** 触摸点的纵坐标是否落在该view的范围内 */
    private boolean isTouchInView(View view, MotionEvent event) {
        boolean inView = false;
        if (view != null) {
            // The initial values are overwritten by getLocationInWindow. Only the vertical span is
            // tested, and a Y exactly on the top or bottom edge counts as outside.
            int[] location = {view.getLeft(), view.getTop()};
            view.getLocationInWindow(location);
            int top = location[1];
            int bottom = view.getHeight() + top;
            if (event.getRawY() > top && event.getRawY() < bottom) {
                inView = true;
            }
        }
        return inView;
    }

    /**
     * Info dialog whose confirm button leads to the security settings screen.
     */
    protected void showBindingDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setIcon(android.R.drawable.ic_dialog_info);
        adb.setTitle(ResourceUtils.getString(context, R.string.akey_status));
        adb.setMessage(ResourceUtils.getString(context, R.string.akey_binding_notify_2));
        adb.setPositiveButton(ResourceUtils.getString(context, R.string.confirm), this::openSecuritySettings);
        Dialog dialog = adb.create();
        AutoSizeUtils.cancelAutoSize(this);
        dialog.show();

    }

    /**
     * Cancels the dialog and starts SecuritySettingActivity with the "recraete_flag" extra set to
     * true.
     */
    private void openSecuritySettings(DialogInterface dialog, int which) {
        dialog.cancel();
        Intent intent = new Intent();
        intent.putExtra("recraete_flag", true);
        intent.setClass(this.context, SecuritySettingActivity.class);
        startActivity(intent);
    }

    /**
     * Yes starts onResendConfirmed for the message and No only dismisses; a touch outside also
     * cancels.
     */
    protected void showResendDialog(ChatMessage message) {
        AKeyDialog dialog = new AKeyDialog(this);
        dialog.setTip(ResourceUtils.getString(context, R.string.resend_msg_confim))
                .setPositiveButton(ResourceUtils.getString(context, R.string.yes),
                        view -> onResendConfirmed(dialog, message, view))
                .setNegativeButton(ResourceUtils.getString(context, R.string.no),
                        view -> dismissResendDialog(dialog, view));
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * The status is set to "inprogress" before resending. Any exception sets "error" and
     * onSendError redraws the row, so the user sees the failure.
     */
    private void onResendConfirmed(AKeyDialog dialog, ChatMessage message, View view) {
        try {
            dialog.dismiss();
            message.setStatus("inprogress");
            //文本和名片重新发送，其他类型按文件重发
            if (!"text".equals(message.getType()) && !"card".equals(message.getType())) {
                resendFile(message);
            } else {
                sendExistingMessage(message);
            }
        } catch (Exception e) {
            Log.d(Tag, "Repeat abnormal capture");
            message.setStatus("error");
            onSendError(message);
            e.printStackTrace();
        }
    }

    private static void dismissResendDialog(AKeyDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * The face, voice and add-more panels are hidden for every OK result, even when the request
     * code is not handled.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent resultIntent) {
        super.onActivityResult(requestCode, resultCode, resultIntent);
        if (resultCode == RESULT_OK) {
            faceLayout.hideFaceView();
            faceLayout.hideVoiceView();
            faceLayout.hideAddMoreView();
            String ak_id;
            switch (requestCode) {
                // The chosen contact or group id arrives under "ucg-n" and is sent as a card with
                // the current attention value.
                case 26:
                    ak_id = resultIntent.getStringExtra("ucg-n");
                    sendCard(ak_id, attention);
                    break;
                // 40 is the request code enableSecurityMode passes to queryUserASKeyDataState; the
                // entered passcode is verified and the outcome reaches onSecurityVerified.
                case 40:
                    String pwd = resultIntent.getStringExtra("passcode");
                    AKeyManager.getInstance().verifySecurityCode(getIBaseActivity(),
                            "akey.passcode.secmode", pwd, Garderex.SecurityOperate.OpenSafeMode,
                            this::onSecurityVerified
                        );
                    break;
                default:
                    break;
            }
        }

    }

    /**
     * With the passcode switch on, the passcode query with request 40 comes first; otherwise the
     * mode is set directly and a failed setSecMode returns quietly.
     */
    private void enableSecurityMode() {
        if (AKeyManager.getInstance().isPasscodeSwitchOn()) {
            PasscodePresenter.Companion.getInstance().queryUserASKeyDataState(getIBaseActivity(),
                    Garderex.SecurityOperate.OpenSafeMode, 40, null);
        } else {
            boolean isSuccess = AKeyManager.getInstance().setSecMode(this, "running_switch_on");
            if (!isSuccess) {
                return;
            }
            getIBaseActivity().showToast(ResourceUtils.getString(context,
                    R.string.sec_mode_running));
            startChat(getWith());
        }
    }

    /**
     * Closes the soft input before finishing, so the keyboard does not stay up after the screen is
     * gone.
     */
    @Override
    public void finish() {
        getIBaseActivity().forceCloseInput();
        super.finish();
    }

    @Override
    public ChatAdapter getAdapter() {
        return chatAdapter;
    }

    /**
     * Collects, in row order, only image rows whose message is "never_burn"; burn-after-read
     * images are left out.
     */
    public List<ChatMessage> getAllImageMessage() {
        List<ChatMessage> list = new ArrayList<>();
        ChatMessage message;
        for (ChatMessageItem item : (List<ChatMessageItem>) chatItems) {
            if ("image".equals(item.getType()) &&
                    "never_burn".equals(((ChatMessage) item.getValue()).getDestroy())) {
                message = (ChatMessage) item.getValue();
                list.add(message);
            }
        }
        return list;
    }

    /**
     * Accuracy changes are ignored; only the readings in onSensorChanged matter.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {

    }

    @Override
    @NotNull
    public AudioSendCallback getAudioSend() {
        return this;
    }

    @Override
    @NotNull
    public RecordAudioView getRecordAudioView() {
        // Created on first request and reused on every later call.
        if(recordAudioView == null) {
            recordAudioView = new RecordAudioViewImpl(getIBaseActivity());
        }
        return recordAudioView;
    }

    /**
     * Null when there is no chat user; callers compare message partners against this value.
     */
    protected String getWith() {
        if (chatUser == null) return null;
        return chatUser.getJID();
    }

    /**
     * The clicked view's tag holds the card message. Your own card only shows a toast; any other
     * card is recognised on the io scheduler and its result is handled on the main thread.
     */
    protected void setCardClickListener() {
        if (chatAdapter != null) {
            chatAdapter.setmCardListener(new ItemClickListener(this) {
                @Override
                public void onClick(View view) {
                    IMMessage msg = (ChatMessage) view.getTag();
                    if (msg != null) {
                        IMMessage.CardInfo cardInfo = msg.getCardInfo();
                        if (cardInfo != null) {
                            if (cardInfo.name.equals(AppConfigManager.getInstance().getUsername())) {
                                AChatActivity.this.showToast(ResourceUtils.getString(AChatActivity.this.context,
                                        R.string.your_card_do_not_need_watch));
                            } else {
                                GardeRexUtils.recogniseCardInfo(cardInfo, AChatActivity.this.getIBaseActivity())
                                        .subscribeOn(Schedulers.io())
                                        .observeOn(AndroidSchedulers.mainThread())
                                        .subscribe(GardeRexUtils.generateUGCHandleSubscriber(
                                                AChatActivity.this.getIBaseActivity(),AChatActivity.this,false,null));
                            }
                        }
                    } else {
                        Log.w(Tag, "msg is null");
                    }
                }
            });
        }
    }

    /**
     * Reopens the chat activity in "unstable" mode for the jid; used after security-mode changes
     * and on RestartChatEvent.
     */
    protected void startChat(String chatUserJid) {
        GardeRexUtils.startChatActivity(this, chatUserJid, null, "unstable", null);
    }

    /**
     * The row type is copied from the message type, which is the type that findInsertPosition and
     * indexOfUniqueId branch on.
     */
    protected ChatMessageItem toChatItem(ChatMessage msg) {
        ChatMessageItem item = new ChatMessageItem();
        item.setType(msg.getType());
        item.setValue(msg);
        return item;
    }

    /**
     * Received messages that are not raw_encryption and are either in error or unsupported are
     * deleted from the chat history and hidden. Otherwise a message is hidden only when it is
     * "encryption" while security mode is off.
     */
    private boolean shouldHideMessage(ChatMessage message) {
        //收到的无效消息直接从数据库删除
        if ("recv_message".equals(message.getDir()) && !message.getSecurity().equals("raw_encryption")
                && (message.getStatus().equals("error") || !message.isSupportedMessage())) {
            Log.w(Tag, "message invalid in DB:" + message);
            MessageManager.getInstance().delChatHisById(message.getId());
            return true;
        }
        return "encryption".equals(message.getSecurity()) && !AKeyManager.isSecurity();
    }

    protected String getFilePath(Uri uri) {
        String abPath;
        abPath = FileUtil.getPath(ContextBroadcaster.get(), uri);
        return abPath;
    }

    /**
     * Builds a card message for a user or group id, saves it and shows it. A missing id, an
     * unknown group or a non-contact ends with a toast and nothing is sent.
     */
    private void sendCard(String mNonEncryOriUID, String mAttention) {
        if (mNonEncryOriUID == null) {
            Log.w(Tag, "name is null send card failed");
            showToast(ResourceUtils.getString(context, R.string.snd_card_msg_failed));
            return;
        }
        ChatMessage msg = new ChatMessage();
        JSONObject cardjson = new JSONObject();
        if("unstable".equals(chatType)) {
            msg.setUnStableChatOwner(unstableChatKey);
        }

        String enterpriseID;
        String userAkeyID;
        // When StringUtils reports a splicer, the id is split on "#" into user id and enterprise
        // id; "u1#e9" gives "u1" and "e9". Otherwise the current enterprise's id is used.
        if (StringUtils.isContainsSplicer(mNonEncryOriUID)) {
            String[] tempStr = mNonEncryOriUID.split("#");
            userAkeyID = tempStr[0];
            enterpriseID = tempStr[1];
        } else {
            userAkeyID = mNonEncryOriUID;
            enterpriseID = EnterpriseManager.getInstance().getCurrentEnterpriseInfo().enterpriseID;
        }
        cardjson.put("name", userAkeyID);
        // An id containing "_" is treated as a group, and anything from "@" on is stripped before
        // the group lookup; "g_1@x" is looked up as "g_1".
        if (mNonEncryOriUID.contains("_")) {
            String name = mNonEncryOriUID;
            if (name.contains("@")) {
                String[] tmp;
                tmp = name.split("@");
                name = tmp[0];
            }
            Group g = GroupManager.getInstance().getGroupBySimpleName(name);
            if (g == null) {
                showToast(ResourceUtils.getString(context,
                        R.string.exclude_in_group_cannt_snd_card_msg));
                return;
            }
            cardjson.put("nickname", g.getNickName());
            cardjson.put("akeyid", g.getAkeyId());
            cardjson.put("photo_thumb_url", g.getAvatarUrl());
            cardjson.put("card_type", "group");
        } else {
            User u;
            // Your own id uses your own user record, and any other id must belong to a contact.
            if (AppConfigManager.getInstance().getUsername().equals(mNonEncryOriUID)) {
                u = UserManager.getInstance().getUserMe();
                if (u == null) {
                    Log.w(Tag, "unknow error,send card failed");
                    return;
                }
            } else {
                u = UserManager.getInstance().getUserIncontacters(mNonEncryOriUID);
                if (u == null) {
                    showToast(ResourceUtils.getString(context,
                            R.string.not_friend_ship_snd_card_msg_failed));
                    return;
                }
            }
            cardjson.put("nickname", DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(u));
            cardjson.put("akeyid", u.getAkeyId());
            cardjson.put("photo_thumb_url", u.getHeadImgThumb());
            cardjson.put("card_type", "single");
            if (!TextUtils.isEmpty(enterpriseID)) {
                cardjson.put("serverId", enterpriseID);
            }
        }
        // The JSON string is both the message content and the source for loadsCardInfo.
        String content = cardjson.toString();
        boolean isSecMsg = isEncryptionRequired();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("card");
        msg.setDestroy("never_burn");
        msg.setmAttention(mAttention);
        msg.setContent(content);
        msg.loadsCardInfo(content);
        msg.setTime(DateUtils.getDate(DateUtils.getRightTime()));
        msg.setTimestamp("" + DateUtils.getRightTime());
        MessageManager.setSecurity(msg, isSecMsg);
        msg.setChatType(chatType);
        msg.setWith(getWith());
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        long messageId = UnstableChatManager.getIntance().saveUnstableMessage(msg);
        // When the save returned -1 and storage is missing or below 1 MiB, the card is neither
        // posted nor listed; -1 with enough space still continues.
        if(!checkStorageSpace(messageId)) {
            Log.w(Tag, "there is  not stroage space enought");
            return;
        }
        msg.setId(Long.toString(messageId));
        // Cards are announced as a SendMessageEvent rather than a ChatMessageSavedEvent, and they
        // are not put into messagePool.
        EventBus.getDefault().post(new SendMessageEvent(msg, false));
        addMessageToList(msg);
    }

    /** 消息未能入库时，检查存储卡状态并提示；返回false表示存储不可用 */
    private boolean checkStorageSpace(long messageId) {
        if (messageId == -1L) {
            String rootPath = FileUtil.getSDCardRootDirectory();
            if (rootPath == null) {
                showToast(ResourceUtils.getString(context, R.string.sdcard_not_mount));
                return false;
            }
            File f;
            try {
                f = new File(rootPath);
            } catch (Exception e) {
                e.printStackTrace();
                f = null;
            }
            // 1048576 bytes is 1 MiB, so 524288 usable bytes gives false while 2 MiB passes.
            if (f == null || f.getUsableSpace() < 1048576L) {
                showToast(ResourceUtils.getString(context, R.string.sdcard_full_your_msg_can_not_display));
                return false;
            }
            Log.i(Tag, "encounter unknown exception when saving message");
        }
        return true;
    }

    /**
     * Looks the message up by its unique id; a null message or a null row list gives -1.
     */
    protected int indexOfMessage(ChatMessage message) {
        if (message == null || chatItems == null) {
            Log.w(Tag, "msg is null or items is null");
            return -1;
        }
        return indexOfUniqueId(message.getUniqueId());
    }

    /**
     * Scans from the newest row backward and skips time, screenshot and tips rows; a recent
     * message is therefore found after only a few checks.
     */
    protected int indexOfUniqueId(String msgUniqueId) {
        if (chatItems == null) {
            Log.w(Tag, "items is null");
            return -1;
        }
        for (int i = chatItems.size() - 1; i >= 0; i--) {
            ChatMessageItem item = (ChatMessageItem) chatItems.get(i);
            String type = item.getType();
            if (!"time".equals(type) && !"screenshot".equals(type) && !"tips".equals(type)
                    ) {
                if (((ChatMessage) item.getValue()).getUniqueId().equals(msgUniqueId)) return i;
            }
        }
        return -1;
    }

    /**
     * Only the received-message handler calls this, to adopt the owner key carried by an incoming
     * unstable message.
     */
    private void setUnstableOwner(String unstableOwn) {
        this.unstableChatKey = unstableOwn;
    }

    /**
     * Positions the list on target using the layout positions of the first and last attached
     * children; the layout manager's values are only logged. Example with first 20 and last 28:
     * target 19 is 9 away and scrolls smoothly, target 15 is 13 away and jumps.
     */
    private void refreshScrollPosition(int target) {
        int fvip, lvip, lmvip, lmcvip;
        fvip = messageList.getChildLayoutPosition(messageList.getChildAt(0));
        int cCount;
        lvip = messageList.getChildLayoutPosition(messageList.getChildAt((cCount = messageList
                .getChildCount()) -
                1));
        lmvip = ((LinearLayoutManager) messageList.getLayoutManager())
                .findLastVisibleItemPosition();
        lmcvip = ((LinearLayoutManager) messageList.getLayoutManager())
                .findLastCompletelyVisibleItemPosition();
        Log.i(Tag,
                "check first:" + fvip + ",last:" + lvip + ",to:" + scrollTargetPosition + "," +
                        "scroll:" +
                        isScrolling + ",lmlp:" + lmvip + ",lmclp:" + lmcvip + ",child count:" +
                        cCount + ",item count:" + chatAdapter.getItemCount() + ",c-to:" + target);
        // -1 for the target or for either edge means there are no rows or children to work with.
        if (target == -1 || fvip == -1 || lvip == -1) {
            //-1代表没有相关的数据
            Log.w(Tag, "illegal state do not need refresh position");
            return;
        }
        if (target < fvip) {
            // target 位于可见区域上方
            if (Math.abs(target - lvip) < 10)
                // 距离在 10 以内, 平滑滑动
                messageList.smoothScrollToPosition(target);
            else
                // 距离在 10 以外，直接跳转
                messageList.scrollToPosition(target);
        } else if (target <= lvip) {
            // target 位于可见区域内
            int move;
            // move is the child index of the target. After a 13 ms timer the list scrolls by that
            // child's top, and a last item already on screen is skipped unless scrollToBottom
            // asked for it.
            if ((move = target - fvip) >= 0 && move < cCount) {
                if (target == chatAdapter.getItemCount() - 1 && !isPositioning) {
                    Log.w(Tag, "do not position in this p");
                    return;
                }
                Observable.timer(13L, TimeUnit.MILLISECONDS,
                        Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribe(l -> scrollToChild(move, l));
            }
        } else {
            // target 位于可见区域下方
            if (!isScrolling) return;
            // Below the view, a target within 2 of the last visible row scrolls smoothly and a
            // farther one jumps; nothing moves unless isScrolling is set.
            if (Math.abs(target - lvip) < 2)
                messageList.smoothScrollToPosition(target);
            else
                messageList.scrollToPosition(target);
            isScrolling = true;
            scrollTargetPosition = target;
        }
    }

    /**
     * Scrolls by the child's top offset, bringing its top edge to the top of the list; a top of
     * 240 scrolls 240 px. A child that is no longer attached only logs.
     */
    private void scrollToChild(int move, Long l) {
        View vi = messageList.getChildAt(move);
        if (vi == null) {
            Log.w(Tag, "child view is null maybe should check");
            return;
        }
        int vit, vib, vih;
        vit = vi.getTop();
        vib = vi.getBottom();
        vih = vi.getHeight();
        Log.i(Tag, "check child view bottom:" + vib + "," + messageList.getBottom()
                + ",child top:" + vit + ",c-h:" + vih);
        messageList.smoothScrollBy(0, vit);
    }

    /**
     * Accepts only the "unstable" chat type, which needs both a known contact for "aim_user" and
     * an "unstable.key". finish does not return, so the log line after it still runs.
     */
    private void initChatType() {
        chatType = getIntent().getStringExtra("message.prop.chattype");
        Log.d(Tag, "chat type is " + chatType);
        if ("unstable".equals(chatType)) {
            String jid = getIntent().getStringExtra("aim_user");
            chatUser = UserManager.getInstance().getUserIncontacters(jid);
            String key = unstableChatKey = getIntent().getStringExtra("unstable.key");
            if (chatUser == null || key == null) {
                Log.w(Tag, "user is null at chat activity");
                finish();
            }
            Log.i(Tag, "create chat view for user:" + chatUser);
        } else {
            Log.w(Tag, "illegal chat type");
            finish();
        }
    }

    private void registerEventBus() {
        EventBus.getDefault().register(this);
    }

    private void unregisterEventBus() {
        EventBus.getDefault().unregister(this);
    }

    /**
     * Order matters: the chat type and user are read first, then the core service is bound, and
     * the pool is created before subscribing so that subscriber methods find it set.
     * systemReceiver is registered here and paired with onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        initChatType();
        //服务连接进行绑定
        Intent service = new Intent();
        service.setClass(context, AKCoreService.class);
        service.setPackage(getPackageName());
        bindService(service, serviceConnection, BIND_AUTO_CREATE);
        messagePool = new LinkedHashMap<String, ChatMessage>();
        registerEventBus();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_MODIFY_USER_KEY);
        filter.addAction(BroadcastActions.ACTION_CALL_STATE);
        filter.addAction(BroadcastActions.ACTION_AKEY_STATUS);
        filter.addAction(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        GardeRexUtils.registerNewReceiver(this, systemReceiver, filter);
    }
    /**
     * Clears the VoIP chat jid set in onResume, then unbinds and unregisters; an exception from
     * any step skips the steps after it, and super.onDestroy still runs in finally.
     */
    @Override
    public void onDestroy() {
        VoIpManager.getInstance().aChatJid = "";
        PasscodePresenter.Companion.getInstance().onDestroy();
        try {
            unbindService(serviceConnection);
            unregisterReceiver(systemReceiver);
            unregisterEventBus();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            super.onDestroy();
        }
    }
    /**
     * Handles a message change pushed through EventBus. A null message rebuilds the whole pool; a
     * message for this chat replaces, adds or removes its row, while other chats or hidden
     * messages only log.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(CipherDeleteEvent event) {
        boolean superRefresh = event.superRefresh;
        ChatMessage message = event.message;
        //防止消息列表还没有初始化的情况
        if (chatItems == null) {
            // Makes sure the row list exists before it is used below.
            resetMessageList();
        }
        if (message != null) {
            Log.i(Tag, "receive one message in chat," + message);
            if(message.getWith().equals(getWith())) {
                boolean needHideMessage = isHidden(message);
                //更新未读消息的计数
                if ("unread".equals(message.getReadStatus())) {
                    refreshUnreadState();
                }
                // Messages are shown only when security mode is on or the message is plain, and
                // isHidden does not reject them.
                if ((AKeyManager.isSecurity() || message.getSecurity().equals("plain")) && !needHideMessage) {
                    if("unstable".equals(message.getChatType())) {
                        if (unstableChatKey != null && message.getUnStableChatOwner() != null
                                && !unstableChatKey.equals(message.getUnStableChatOwner())) {
                            // A differing or first non-null owner key on an incoming unstable
                            // message is adopted as this chat's key.
                            setUnstableOwner(message.getUnStableChatOwner());
                        } else if (unstableChatKey == null && message.getUnStableChatOwner() != null) {
                            setUnstableOwner(message.getUnStableChatOwner());
                        } else {
                            Log.w(Tag, "receive message unstable chat owner is null!::" + message);
                        }
                        int pos = -1;
                        boolean showSnack = false;
                        // A row already present is replaced in place, or removed when the event
                        // asks for removal; a new message is appended only when needAdd is set.
                        if ((pos = indexOfMessage(message)) != -1) {
                            if (event.needRemove) {
                                removeMessage(message);
                                return;
                            }
                            //替换已有的消息项
                            messagePool.put(message.getId(), message);
                            chatItems.remove(pos);
                            ChatMessageItem item = toChatItem(message);
                            chatItems.add(pos, item);
                        } else if (event.needAdd) {
                            //消息不在列表中，且需要加入
                            messagePool.put(message.getId(), message);
                            ChatMessageItem item = toChatItem(message);
                            chatItems.add(item);
                            showSnack = true;
                        } else {
                            Log.w(Tag, "did not need add into msg pool.");
                        }
                        //新加入的消息靠近列表底部时滚动到底部
                        int pos1, lvip;
                        // Auto-scroll happens only for a newly added message near the bottom: with
                        // 50 rows and the last visible at 48 the gap is 2 and the list scrolls,
                        // while at 40 it stays.
                        if ((lvip = chatAdapter.getItemCount() - (pos1 = messageList
                                .getLastVisiblePosition())) <= 2 && showSnack) {
                            Log.i(Tag, "push list total count:" + (lvip + pos1) + ",last p:" + pos1);
                            scrollToBottom();
                        }
                        chatAdapter.notifyDataSetChanged();
                    } else {
                        Log.w(Tag, "not untable msg return");
                    }
                } else {
                    Log.w(Tag, "return ,need return:" + needHideMessage);
                }
            } else {
                Log.w(Tag, "not cur user ignore");
            }
        } else {
            // The exception is only printed to record where the global refresh came from; it is
            // not thrown.
            new Exception("global refresh").printStackTrace();
            refreshMessagePool(superRefresh);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first goes to the record controller, which can consume it during recording.
        if(keyCode == KeyEvent.KEYCODE_BACK && recordController.keyDownOff()) {
            return true;
        }
        // The conditions short-circuit, so each back press closes at most one panel, in face,
        // voice, add-more order, and stops recording without sending.
        if (keyCode == KeyEvent.KEYCODE_BACK && (faceLayout.hideFaceView()
                || faceLayout.hideVoiceView() || faceLayout.hideAddMoreView())) {
            recordController.stopRecord(false, false);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Pairs with the registration in onResume; the exception is caught in case the receiver is not
     * registered at that point.
     */
    @Override
    protected void onPause() {
        super.onPause();
        try {
            unregisterReceiver(chatReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Restores the attention value saved in onSaveInstanceState; it is later passed to sendCard.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.attention = savedInstanceState.getString("attention");
        }
    }

    /**
     * Opened from a notification, the screen clears four kinds of message notices. On every resume
     * the chat receiver is registered again and the user and key are reloaded from the intent.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (getIntent() != null && getIntent().getBooleanExtra("notice_content_intent_flag", false)) {
            NoticeManager.getInstance().clearMessageNotify();
            NoticeManager.getInstance().clearUnstableMessageNotify();
            NoticeManager.getInstance().clearFriendMessageNotify();
            NoticeManager.getInstance().clearRosterMessageNotify();
        }
        NoticeManager.getInstance().clearSecuritySessionNotify();
        AKeyManager.getInstance().noWorkAKeySendScanMessage();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_SEND_RESULT);
        filter.addAction(BroadcastActions.ACTION_MESSAGE_REFRESH);
        filter.addAction(BroadcastActions.ACTION_SCROLL_BOTTOM);
        filter.addAction(BroadcastActions.ACTION_DESTROY_AUDIO);
        filter.addAction(BroadcastActions.ACTION_UNSTABLE_DESTROY);
        GardeRexUtils.registerNewReceiver(this, chatReceiver, filter);
        recordController.setKeyDownOff(false);
        AKeyManager.getInstance().checkDefaultASKey(true);

        if (chatType == null) {
            Log.i(Tag, "mChatType is GCed");
            chatType = getIntent().getStringExtra("message.prop.chattype");
        }
        String jid;
        jid = getIntent().getStringExtra("aim_user");
        chatUser = UserManager.getInstance().getUserIncontacters(jid);
        // The VoIP manager is told which chat is open; onDestroy resets this to an empty string.
        VoIpManager.getInstance().aChatJid = jid;
        unstableChatKey = getIntent().getStringExtra("unstable.key");

        // A missing contact or key finishes the screen, but isReady is still set afterwards.
        if (chatUser == null || unstableChatKey == null) {
            Log.e(Tag, "user is null at chat activity");
            finish();
        }
        isReady = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("attention", attention);
    }

    /**
     * Only during playback (isInCall) does the proximity reading switch routes: speaker mode plays
     * through the loudspeaker and otherwise through the earpiece. Each switch rewinds playback and
     * shows a toast, and a mode that is already current is left alone.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        if (GardeRexUtils.needSpeakerMode(event,proximitySensor.getMaximumRange())) {
            if (isInCall && audioManager.getMode() != AudioManager.MODE_NORMAL) {
                audioMode = AudioManager.MODE_NORMAL;
                audioManager.setMode(AudioManager.MODE_NORMAL);
                audioManager.setSpeakerphoneOn(true);
                mediaPlayer.seekTo(0);
                showToast(ResourceUtils.getString(context,
                        R.string.loudspeaker_mode));
            }
        } else {
            if (isInCall && audioManager.getMode() != AudioManager.MODE_IN_CALL) {
                Log.i(Tag, "onSensorChanged set mode_incall");
                audioMode = AudioManager.MODE_IN_CALL;
                audioManager.setMode(AudioManager.MODE_IN_CALL);
                audioManager.setSpeakerphoneOn(false);
                mediaPlayer.seekTo(0);
                showToast(ResourceUtils.getString(context,
                        R.string.telephone_receiver_mode));
            }
        }
    }

    /**
     * Registers with DownloadFileManager for as long as the screen is visible; onStop undoes it.
     */
    @Override
    protected void onStart() {
        super.onStart();
        DownloadFileManager.getInstance().registerUI(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        DownloadFileManager.getInstance().unregisterUI(this);
    }
    /**
     * With the voice panel showing, touches stop playback, mute audio focus and drive the record
     * controller: down starts recording only when recordFlag() is 1, up ends it, and move updates
     * it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (faceLayout.isVoiceViewVisible()) {
            if (isInCall) {
                isInCall = false;

            }
            GardeRexUtils.muteAudioFocus(this, true);
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            if (event.getAction() == MotionEvent.ACTION_DOWN && recordController.recordFlag() == 1) {
                recordController.handleRecordDownEvent(event);
            }else if (event.getAction() == MotionEvent.ACTION_UP) {
                recordController.handleRecordUpEvent(event);
            } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                recordController.handleTouchEvent(event);
            }
        }
        return super.onTouchEvent(event);
    }

    /**
     * Returns the pool's visible messages sorted by ChatMessageSorter, marking eligible unread
     * messages read on the way. It throws when called before onCreate created the pool.
     */
    protected List getUnstableMessages() {
        Log.i(Tag, "get all unstable messages(update status and sort) start on "
                + DateUtils.getCurDateStr());
        boolean isSecure = isSecurityOn();
        if (messagePool == null) {
            throw new RuntimeException("message pool is null");
        }
        List<ChatMessage> all = new ArrayList<ChatMessage>();
        ArrayList<String> luids = new ArrayList<>();
        for (String msgId : (Set<String>)messagePool.keySet()) {
            ChatMessage msg = (ChatMessage) messagePool.get(msgId);
            //未开启安全模式时跳过加密消息
            if(!isSecure &&
                    msg.getSecurity().contains("encryption")) {
                // While security mode is off, every security value containing "encryption" is
                // skipped, raw_encryption included.
                continue;
            }else if(!isSecure && msg.getSecurity().equals("raw_encryption")) {
                continue;
            }
            // Marked read only when this chat is the one the application reports as current, and
            // the message is neither burn-after-read nor audio, video or file. Those kinds keep
            // their unread state here.
            if (msg.getReadStatus().equals("unread")&&
                !"burn_after_read".equals(msg.getDestroy())
                && getWith().equals(AKApplication.getsCurrentChatUser())
                && !msg.getType().equals("audio") && !msg.getType().equals("video")
                    && !"file".equals(msg.getType())
                    ) {
                msg.setReadStatus("read");
                UnstableChatManager.getIntance().updateReadStatusByUniqueID(msg.getUniqueId(),
                        "read");
                luids.add(msg.getUniqueId());
            }
            if(!shouldHideMessage(msg)) {
                all.add(msg);
            }
        }
        // After sorting, subscribers are told through MessageSortedEvent that this chat's order
        // was refreshed.
        Collections.sort(all, new ChatMessageSorter());
        EventBus.getDefault().post(new MessageSortedEvent(getWith()));

        // Read receipts go to the server only when something was marked read and the privacy
        // read-receipt switch is on.
        if(luids.size() > 0 && AppConfigManager.getInstance().getPrivacyRecvAndReadSwitch()) {
            MessageManager.setReadToServer(luids, chatUser.getJID(), "unstable");
        }
        Log.i(Tag, "sort all msg end " + DateUtils.getCurDateStr());
        return all;
    }

    /**
     * Appends a row for a visible message, reports the insert at the last index and scrolls to the
     * bottom; hidden messages only log.
     */
    protected void addMessageToList(ChatMessage message) {
        if(message == null) {
            return;
        }
        if(!isHidden(message)) {
            if(chatItems == null) {
                resetMessageList();
            }
            Log.i(Tag,"add msg into msg pool");
            ChatMessageItem item = toChatItem(message);
            chatItems.add(item);
            chatAdapter.notifyItemInserted(chatItems.size()-1);
            scrollToBottom();
        } else {
            Log.w(Tag, "for some reason do not display this msg:" + message);
        }
    }

    /**
     * Recorder callback: builds an audio message with the recording's path and duration, using
     * defaultDestroy, then saves, announces and shows it.
     */
    @Override
    public void sendAudioMessage(@NotNull String uri, int duration) {
        Log.i(Tag, "send audio uri: " + uri + ", duration: " + duration);
        ChatMessage msg = new ChatMessage();
        long time = getRightTime();
        boolean isSecMsg = isEncryptionRequired();
        msg.setReadStatus("read");
        msg.setDir("send_message");
        msg.setFrom(UserManager.getInstance().getUserMe().getJID());
        msg.setType("audio");
        msg.setDestroy(defaultDestroy);
        msg.setmAttention("");
        msg.setContent(ResourceUtils.getString(context,
                R.string.you_send_a_voice));
        msg.setTime(DateUtils.getDate(time));
        msg.setTimestamp(Long.toString(time));
        msg.setSecurity(isSecMsg ? "encryption" : "plain");
        MessageManager.setSecurity(msg, isSecMsg);
        msg.setChatType(chatType);
        msg.setWith(getWith());

        Attachment msgAtt = new Attachment();
        msgAtt.setSrcUri(uri);
        msgAtt.setAudioLength(duration);
        msg.setAttachment(msgAtt);
        msg.setUniqueId(StringUtils.genMessageUniqueId());
        msg.setUnStableChatOwner(unstableChatKey);
        long messageId = UnstableChatManager.getIntance().saveUnstableMessage(msg);
        msg.setId(Long.toString(messageId));
        Log.d(Tag, "start send send-file-action,message unique id:" + msg.getUniqueId());
        EventBusUtils.sendEvent(new ChatMessageSavedEvent(msg));
        //添加进入列表，等待显示
        addMessageToList(msg);
    }
    /**
     * Keeps the existing list object and empties it when there is one, and creates a new list
     * otherwise.
     */
    protected void resetMessageList() {
        if(chatItems!= null) {
            chatItems.clear();
        }else {
            chatItems = new ArrayList<>();
        }
    }

    /**
     * Encryption is used only when the partner has a non-empty binding id and security mode is on;
     * a partner with an empty binding id gets plain messages even in security mode.
     */
    protected boolean isEncryptionRequired() {
        return !TextUtils.isEmpty(chatUser.getBindingID()) && AKeyManager.isSecurity();
    }

    /**
     * Hidden means null, encrypted or raw_encryption while security mode is off, or a status of
     * "hide"; the "hide" status hides a message in either mode.
     */
    protected boolean isHidden(ChatMessage msg) {
        return msg == null || (!isSecurityOn() && msg.getSecurity().contains(
                "encryption")
                || !isSecurityOn() && "raw_encryption".equals(
                        msg.getSecurity())
                || "hide".equals(msg.getStatus()));
    }

    /***
     * 检查文件的大小
     * @param uri 文件的uri
     * @return true ：文件大小符合要求
     *         false：文件大小不符合要求
     */
    protected boolean checkFileSize(Uri uri) {
        int result = GardeRexUtils.judgeFileSize(uri);
        GardeRexUtils.handleJudgeFileSizeResult(getIBaseActivity(), result);
        // 0 is the only accepted result; the helper is given every result, 0 included.
        return (result == 0);
    }

    /***
     * 检查文件的大小
     * @param path 文件的路径
     * @return true ：文件大小符合要求
     *         false：文件大小不符合要求
     */
    protected boolean checkFileSize(String path) {
        int result = GardeRexUtils.judgeFileSize(path);
        GardeRexUtils.handleJudgeFileSizeResult(getIBaseActivity(), result);
        return (result == 0);
    }

    /**
     * A null message triggers a full refresh. Messages of other chats are ignored and hidden ones
     * are not drawn; otherwise the pool entry is updated and the row replaced, or everything is
     * refreshed when no row is found.
     */
    protected void updateMessageItem(ChatMessage chatMessage) {
        if (chatMessage == null) {
            refreshAllMessages();
            return;
        }
        if (chatMessage.getWith().equals(getWith())) {
            if(isHidden(chatMessage)) {
                Log.w(Tag, "do not display this msg-rplc," + chatMessage);
                return;
            }
            int index = indexOfMessage(chatMessage);
            messagePool.put(chatMessage.getId(), chatMessage);
            if (index != -1) {
                chatItems.remove(index);
                chatItems.add(index, toChatItem(chatMessage));
                chatAdapter.notifyItemChanged(index);
            } else {
                //找不到该消息项时刷新全部消息
                refreshAllMessages();
            }
        } else {
            Log.w(Tag, "not cur user ignore");
        }
    }

    /**
     * Removes the event's message from the pool and the rows through removeMessage.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(MessageEvent event) {
        ChatMessage msg = event.message;
        if(msg != null) {
            Log.i(Tag, "will remove msg from pool,:" + msg.toString());
            removeMessage(msg);
        } else {
            Log.w(Tag, "burn one msg ,but msg is  null");
        }
    }

    /**
     * Reopens the chat for the current partner in "unstable" mode.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(RestartChatEvent event) {
        startChat(getWith());
    }

    /**
     * The refreshed message goes through updateMessageItem, which ignores other chats.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ChatMessageRefreshEvent event) {
        updateMessageItem(event.getMsg());
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ToastEvent msg) {
        getIBaseActivity().showToast(msg.error.getDescription());
    }

    @Override
    public abstract void dismissPGDialog();

    /**
     * Always returns 0.
     */
    @Override
    public int getCancelBound() {
        return 0;
    }

    @Override
    public abstract Context getContext();

    @Override
    public abstract void showPGDialog(String title, String message);

    @Override
    public abstract void showPGDialog(String title, String message, boolean cancelable);

    @Override
    public abstract void showToast(int resId);

    @Override
    public abstract void showToast(String text);

    /**
     * Called when the audio destroy broadcast names this chat and when security mode changes while
     * audio is playing.
     */
    protected abstract void stopPlayAudio();

}
