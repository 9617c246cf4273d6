/*
 * Presents recent chats as send targets for content handed in by the launching intent, whose
 * purpose extra (or MIME type) decides which sessions are listed, how a pick is checked and what
 * happens next. init reads the intent, wires the views and calls loadRecentChatList, which filters
 * MessageManager's recent sessions in loadRecentChats on an io thread and fills chatList on the
 * main thread; typing in the search box reloads the same way. A single-mode tap goes through
 * checkAndSend, which may show read-only or viewability dialogs before performSend dispatches on
 * chat type and purpose. In multi-select mode taps build UserManager's shared selected-user list,
 * and the confirm button hands the pending messages and that list to doTransmit. Picks made in
 * UserListActivity come back through onActivityResult, which sends directly, creates a group
 * first, or passes the result on to the caller.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.Attachment;
import ak.im.module.ChatHisBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.ForwardHelper;
import ak.im.sdk.manager.GroupManager;
import im.ui.view.HorizontalListView;
import im.ui.view.SelectedUserAdapter;
import im.ui.view.RecentChatAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.EventBusUtils;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import kotlin.Unit;

import event.TransmitSuccessEvent;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import com.jakewharton.rxbinding2.widget.RxTextView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import listener.UserSelectListener;
import selection.RadioSelectAdapter;

import callback.GroupCreateCallback;
import callback.TransformCallback;

import org.jetbrains.annotations.NotNull;

import rx.RxObserver;

import display.DisplayNameUtil;

import app.task.CreateGroupTask;

public class RecentChatListActivity extends SwipeBackActivity {

    private final static String TAG = "RecentChatListActivity";
    /**
     * Backing list shared with chatAdapter, which receives this same instance in init; after init
     * it is only changed in place with clear and addAll, never reassigned, so the adapter keeps
     * seeing the current rows.
     */
    private List chatList;
    private ListView chatListView;
    private RecentChatAdapter chatAdapter;
    private TextView chooseStyleView;
    /**
     * False while a tap sends to one chat at once; true while taps collect several targets for the
     * confirm button. The value is also handed to newTransform in doTransmit and forwarded to
     * UserListActivity as is_choose_more.
     */
    boolean multiSelect = false;
    private TextView selectTargetView;
    /**
     * Selects the behaviour of almost every method; read from the purpose extra, or from the
     * intent's MIME type when that extra is empty. It is compared against literal strings, and
     * GardeRexUtils.isOutsideSend decides the outside-send case.
     */
    private String purpose;
    /**
     * Set only for outside send, from EXTRA_STREAM; a non-null value moves checkAndSend onto its
     * file branch and travels to newTransform and the send helpers in onActivityResult.
     */
    private Uri fileUri;
    private String mimeType;
    /**
     * The launching intent, captured in init; it is reused and retargeted in onSelectTargetClick
     * and passed along to newTransform, CreateGroupTask and the GardeRexUtils send helpers.
     */
    private Intent incomingIntent;
    private View ensureBtnLayout;
    private UserSelectListener userSelectListener;
    private SelectedUserAdapter selectedUserAdapter;
    private TextView confirmButton;
    private HorizontalListView selectedUserList;
    /**
     * Filter text for loadRecentChats; the throttled text watcher stores it untrimmed, the Enter
     * key handler stores it trimmed, and null or empty means no filtering.
     */
    String searchText;

    private void onBackClick(View v) {
        finish();
    }

    /**
     * Reuses the launching intent rather than a fresh one, so every extra it arrived with (stream,
     * type, keys) reaches UserListActivity, which then learns it came from here and whether
     * multi-select is on.
     */
    private void onSelectTargetClick(View v) {
        Intent intent = incomingIntent;
        intent.setClass(context, UserListActivity.class);
        intent.putExtra("is_from_recent", true);
        intent.putExtra("is_choose_more", multiSelect);
        // Each purpose gets its own request code; onActivityResult treats 26, 27 and 30 specially
        // and hands the result of any other code straight back to the caller before finishing.
        if ("select_a_target_send_card".equals(purpose)) {
            intent.putExtra("purpose", "select_a_target_send_card");
            startActivityForResult(intent, 26);
            return;
        } else if (GardeRexUtils.isOutsideSend(purpose)) {
            intent.putExtra("purpose", "outside_send");
            startActivityForResult(intent, 27);
            return;
        } else if ("me.chatbot.ak_share_action".equals(purpose)) {
            intent.putExtra("purpose", purpose);
            // The share action carries its payload as the ak-data string from this activity's own
            // intent so the next screen can build the share message itself.
            intent.putExtra("ak-data", getIntent().getStringExtra("ak-data"));
            startActivityForResult(intent, 30);
            return;
        } else if ("send_card_select_a_target".equals(purpose)) {
            intent.putExtra("purpose", "send_card_select_a_target");
            startActivityForResult(intent, 54);
            return;
        } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
            intent.putExtra("purpose", purpose);
            // The article parcel is copied explicitly under the same a-m-k key the channel and bot
            // branches of performSend read.
            intent.putExtra("a-m-k",
                    (IMMessage.ArticleMsgInfo) getIntent().getParcelableExtra("a-m-k"));
            startActivityForResult(intent, 29);
            return;
        } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            intent.putExtra("purpose", purpose);
            // The message key lets UserListActivity fetch the same temporary message that initData
            // and getPendingMessages look up through MessageManager.getTmpMsg.
            intent.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
            startActivityForResult(intent, 31);
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            intent.putExtra("purpose", purpose);
            startActivityForResult(intent, 19);
        } else {
            intent.putExtra("purpose", purpose);
            intent.putExtra("message.im.key", getIntent().getStringExtra("message.im.key"));
            startActivityForResult(intent, 31);
        }

    }

    /**
     * Reacts only to the key-down of Enter: the trimmed box text becomes searchText and the list
     * is reloaded, in addition to the throttled watcher set up in init.
     */
    private boolean onSearchKey(EditText v, View view, int i,
                                KeyEvent keyEvent) {
        if (keyEvent.getAction() == KeyEvent.ACTION_DOWN
                && (i == KeyEvent.KEYCODE_ENTER)) {
            searchText = v.getText().toString().trim();
            loadRecentChatList();
        }
        // Returning false leaves the key event unconsumed, so the EditText still performs its
        // default handling for Enter and every other key.
        return false;
    }

    /**
     * Sends the pending messages with a null target list; doTransmit passes that null on to
     * newTransform together with multiSelect.
     */
    private void onConfirmClick(View v) {
        sendToSelected(v, null);
    }

    /**
     * The selected-user strip stores each entry's target object as the avatar view's tag; that
     * object is handed to the selection listener, whose override refreshes the confirm button
     * afterwards.
     */
    private void onSelectedUserItemClick(AdapterView parent, View view, int position, long id) {
        View img = view.findViewById(R.id.avatar_img);
        Object tag = img.getTag();
        userSelectListener.callback(tag, false);
    }

    /**
     * Flips between single and multi selection: labels, the confirm area and the adapter's
     * single-choose flag are set for the new mode before multiSelect itself is inverted.
     */
    private void toggleMultiSelect(View v) {
        if (multiSelect) {
            chooseStyleView
                    .setText(ResourceUtils.getString(context, R.string.multi_select));
            ensureBtnLayout.setVisibility(View.GONE);
            chatAdapter.setSingleChoose(true);
            selectTargetView
                    .setText(ResourceUtils.getString(context, R.string.create_new_chat));
        } else {
            selectTargetView
                    .setText(ResourceUtils.getString(context, R.string.more_contacts));
            chooseStyleView
                    .setText(ResourceUtils.getString(context, R.string.vote_type_single));
            ensureBtnLayout.setVisibility(View.VISIBLE);
            chatAdapter.setSingleChoose(false);
        }
        multiSelect = !multiSelect;

        // Rebuilds chatList in place from a copy instead of assigning a new list, because
        // chatAdapter holds this exact instance; the rows are then redrawn in the new mode.
        List<ChatHisBean> temp = new ArrayList<ChatHisBean>(chatList);
        chatList.clear();
        chatList.addAll(temp);
        chatAdapter.notifyDataSetChanged();
    }

    /**
     * In multi mode the tap toggles selection through the adapter; in single mode it either opens
     * the feedback session list or starts the send checks for the tapped chat.
     */
    private void onRecentItemClick(AdapterView app, View v, int p, long id) {
        ChatHisBean item = (ChatHisBean) chatList.get(p);
        if (!chatAdapter.isSingleChoose()) {
            // A true result means the selection changed, so rows and the confirm button (count and
            // enabled state) are refreshed from the shared selected-user list.
            if (chatAdapter.updateSelection(item)) {
                List<ChatHisBean> temp = new ArrayList<ChatHisBean>(
                        chatList);
                chatList.clear();
                chatList.addAll(temp);
                chatAdapter.notifyDataSetChanged();
                refreshConfirmButton();
            } else {
                // When the adapter refuses the change and 50 or more targets are already selected,
                // the user gets the limit toast and nothing else happens.
                if (selectedUserAdapter.getCount() >= 50) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_transform_1));
                    return;
                }
            }
        } else {//select a user or a group immediately
            // A feedback row opens FeedSessionListActivity under request 27 instead of sending, so
            // the pick made there returns through the outside-send handling in onActivityResult.
            if ("feedback".equals(item.getChatType()) && AppConfigManager.getInstance().canDealFeedback()) {
                Intent intent = new Intent(this, FeedSessionListActivity.class);
                intent.putExtra("me.chatbot.ak_share_action", true);
                startActivityForResult(intent, 27);
                return;
            }
            // The row view carries a tag under transform_view; it is passed to checkAndSend as its
            // nickname argument, which ends up in the read-only dialog text and forwardConfirm.
            String messageType = (String) v.getTag(R.id.transform_view);
            checkAndSend(item, messageType);
        }
    }

    private AtomicInteger requestCounter = new AtomicInteger(0);

    /**
     * Runs on an io thread: reads MessageManager's recent sessions, records the index of every
     * session that fails a filter, removes those indices afterwards and emits the pruned list
     * once, then completes.
     */
    private void loadRecentChats(ObservableEmitter emitter) {
        List<ChatHisBean> recentChat = MessageManager.getInstance()
                .getRecentChat();
        // positions of the sessions to remove, -1 marks an unused slot
        int mPonts[] = new int[recentChat.size()];
        for (int i = 0; i < mPonts.length; i++) {
            mPonts[i] = -1;
        }
        // Next free slot in mPonts. Every recording is followed by continue, so each session index
        // is stored at most once, in rising order, and the count never exceeds the array length.
        int posPoint = 0;
        String dispalyName = null;
        mainFor:
        for (int i = 0; i < recentChat.size(); i++) {
            ChatHisBean item = recentChat.get(i);
            // A null entry cannot be inspected, so its index is recorded and it is removed like
            // any filtered session.
            if (item == null) {
                Log.w(TAG, "chat his bean is null" + i);
                mPonts[posPoint++] = i;
                continue;
            }
            String jid = item.getWith();
            String chatType = item.getChatType();
            dispalyName = null;
            String destroy = "";
            String imType = "";
            // Burn setting and message type of the message being forwarded; imType feeds the card
            // filter below and both stay empty when nothing is being forwarded.
            if (forwardMessage != null) {
                destroy = forwardMessage.getDestroy();
                imType = forwardMessage.getType();
            }
            if (!TextUtils.isEmpty(destroy) && "never_burn".equals(destroy)) {
            }
            // When choosing a target for a card, the user's own session is dropped.
            if ("select_a_target_send_card".equals(purpose)) {
                if (UserManager.getInstance().isUserMebyJID(jid)) {
                    Log.w(TAG, "filter customer service:" + jid);
                    mPonts[posPoint++] = i;
                    continue;
                }
            }
            // For the dHJhbnNtaXQtbmV3LW1zZw== purpose, a card message is not offered to the
            // assistant's session.
            if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                if ("card".equals(imType) && GardeRexUtils.isAKeyAssistant(jid)) {
                    Log.w(TAG, "filter customer service:" + jid);
                    mPonts[posPoint++] = i;
                    continue;
                }
            }
            // Single chats survive only if the JID is a contact or the user's own; display names
            // come from the contact record so the search and the secure-mode rule below have text
            // to test.
            if ("single".equals(chatType)) {
                if (UserManager.getInstance().contactersContainsKey(jid)
                        || UserManager.getInstance().isUserMebyJID(jid)) {
                    String userNameByJid = UserManager.getInstance()
                            .getUserNameByJid(jid);
                    // Own session: matched by comparing the configured username with the name
                    // derived from the JID.
                    if (AppConfigManager.getInstance().getUsername()
                            .equals(userNameByJid)) {
                        // Only the first pending message is examined. When the purpose is one of
                        // the two transmit strings and that message is both from and within the
                        // user's own chat, the own session is dropped instead of kept.
                        if (getPendingMessages().size() > 0) {
                            IMMessage imMessage = (ChatMessage) getPendingMessages().get(0);
                            User userMe = UserManager.getInstance().getUserMe();
                            if (imMessage != null && ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)
                                    || "dHJhbnNtaXRfbXNncw==".equals(purpose))
                                    && userMe.getJID().equals(imMessage.getFrom())
                                    && userMe.getJID().equals(imMessage.getWith())) {
                                mPonts[posPoint++] = i;
                                continue mainFor;
                            }
                        }
                        // the own session is kept without further checks
                        continue;
                    } else {
                        // A contact missing from getContacterByUserName leaves dispalyName null,
                        // which the secure-mode check below turns into a removal.
                        User contacterByUserName = UserManager.getInstance()
                                .getContacterByUserName(userNameByJid);
                        if (contacterByUserName != null) {
                            dispalyName = DisplayNameUtil
                                    .getUserDisplayNameWithoutOrgGroup(contacterByUserName);
                        }
                    }
                } else {
                    Log.w(TAG, "filter not in friends list user:" + jid);
                    mPonts[posPoint++] = i;
                    continue;
                }
            } else if ("group".equals(chatType)) {
                // Groups survive only if GroupManager knows the JID; the nickname is looked up by
                // the part of the JID before the first '@'.
                if (GroupManager.getInstance().groupExists(jid)) {
                    Group group = GroupManager.getInstance().getGroupBySimpleName(
                            jid.split("@")[0]);
                    if (group != null) {
                        dispalyName = group.getNickName();
                    }
                } else {
                    Log.w(TAG, "filter not in groups list group:" + jid);
                    mPonts[posPoint++] = i;
                    continue;
                }
            } else if ("channel".equals(chatType)) {
                // Channel and bot sessions are always removed here, as is any chat type other than
                // single and group.
                mPonts[posPoint++] = i;
                continue;
            } else if ("bot".equals(chatType)) {
                mPonts[posPoint++] = i;
                continue;
            } else {
                Log.w(TAG, "other type remove it:" + chatType);
                mPonts[posPoint++] = i;
                continue;
            }

            // Reached only by single chats other than the own session and by existing groups. In
            // secure mode, or for the assistant, a row needs a non-empty display name; outside
            // secure mode every other session is removed.
            if ((AKeyManager.isSecurity() || GardeRexUtils.isAKeyAssistant(jid))) {
                if (TextUtils.isEmpty(dispalyName)) {
                    Log.w(TAG, "display name is empty so remove it:" + jid);
                    mPonts[posPoint++] = i;
                    continue;
                }
            } else {//non-secure mode removes every session but the assistant's
                mPonts[posPoint++] = i;
                continue;
            }
            // Case-insensitive substring match on the display name; for example the search text
            // "ANN" keeps a row named "Joanna". The own session never reaches this test, so it
            // stays visible whatever is typed.
            if (!TextUtils.isEmpty(searchText)) {
                String mySearchText = dispalyName.toLowerCase();
                String name = searchText.toLowerCase();
                if (!mySearchText.contains(name)) {
                    mPonts[posPoint++] = i;
                    continue;
                }
            }
        }
        // Indices were stored in rising order, so each earlier removal shifts later ones left by
        // one; removePadding corrects for that. Example: removing recorded indices 1 and 3 from
        // [a,b,c,d,e] deletes index 1, then index 3-1=2, leaving [a,c,e].
        int removePadding = 0;
        for (int i = 0; i < mPonts.length; i++) {
            int idxVal = mPonts[i];
            if (-1 != idxVal) {
                recentChat.remove(idxVal - removePadding);
                removePadding++;
            }
        }

        // The list returned by getRecentChat is pruned in place and then emitted as the single
        // result.
        emitter.onNext(recentChat);
        emitter.onComplete();

    }

    /**
     * Observer of the current load; kept so a newer load can dispose it before its result arrives.
     */
    private RxObserver recentChatDisposable;

    /**
     * The three dismiss helpers only close the dialog they are bound to; they exist so the dialog
     * buttons can use method references.
     */
    private static void dismissOnOkClick(AKeyDialog dialogInstance, View v) {
        dialogInstance.dismiss();
    }

    private static void dismissOnHintClick(AKeyDialog dialogInstance, View v) {
        dialogInstance.dismiss();
    }

    private static void dismissOnCancelClick(AKeyDialog dialogInstance, View v) {
        dialogInstance.dismiss();
    }

    /**
     * Transmit button of the partly-viewable dialog: closes it, removes the messages that cannot
     * be viewed from the list object returned by getWaitingForTransmit, then runs the usual
     * forward confirmation whose accept path calls performSend.
     */
    private void onForwardConfirmed(AKeyDialog forwardDialog,
                                    List allList,
                                    List canNotViewList,
                                    String nickname, ChatHisBean histbean,
                                    String messageType, Intent intent,
                                    String chatType, View v) {
        forwardDialog.dismiss();
        allList.removeAll(canNotViewList);
        ForwardHelper.forwardConfirm(getIBaseActivity(), nickname, purpose,
                forwardMessage, () -> sendToChatFromDialog(histbean, messageType, intent, chatType));
    }


    /**
     * Starts a fresh load of the list; called from init, the Enter key handler and the throttled
     * search watcher.
     */
    private void loadRecentChatList() {
        // Disposing the previous observer means only the most recent request can touch chatList,
        // so a slow earlier search cannot overwrite the result of a later one.
        if (recentChatDisposable != null) {
            recentChatDisposable.dispose();
        }
        recentChatDisposable = new RxObserver<List<ChatHisBean>>() {

            @Override
            public void onNext(List<ChatHisBean> list) {
                // chatList is cleared and refilled in place; the adapter owns this instance, so
                // replacing it would leave the screen showing stale rows.
                chatList.clear();
                // For outside send with feedback support, the newest feedback session is merged
                // into the list; when logged in through feedback the regular sessions are
                // discarded first, leaving only that entry.
                if (GardeRexUtils.isOutsideSend(purpose) && AppConfigManager.getInstance().supportFeedback()) {
                    List<ChatHisBean> recentFeedbackChatHisBean = SessionManager.getInstance().getRecentFeedbackChatHisBean();
                    Log.i(TAG, "recentFeedbackChatHisBean size is " + recentFeedbackChatHisBean.size());

                    if (AppConfigManager.getInstance().isLoginByFeedBack()) {
                        list.clear();
                    }
                    // The feedback entry goes second when there are rows, first otherwise.
                    // Example: [A,B,C] with feedback F becomes [A,F,B,C]; an empty list becomes
                    // [F].
                    if (recentFeedbackChatHisBean.size() > 0) {
                        if (list.size() > 0) {
                            list.add(1, recentFeedbackChatHisBean.get(0));
                        } else {
                            list.add(recentFeedbackChatHisBean.get(0));
                        }
                    }
                }

                chatList.addAll(list);
                chatAdapter.notifyDataSetChanged();
            }

            @Override
            public void onError(Throwable t) {
                // Errors only get logged; chatList keeps whatever it held, which may already be
                // cleared if the failure happened after onNext began.
                t.printStackTrace();
                Log.w(TAG,
                        "load recent chat session error:"
                                + t.getMessage());
            }

            @Override
            public void onComplete() {
                Log.i(TAG, "load chat session complete");
            }
        };
        // loadRecentChats runs on the io scheduler and delivery switches to the Android main
        // thread, where touching chatList and the adapter is allowed.
        Observable.create(emitter -> loadRecentChats(emitter))
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(recentChatDisposable);
    }

    /**
     * Runs the pre-send checks for a single tapped chat. Some outcomes stop with a dialog
     * (viewability hint, read-only confirmation); every other path, including a caught exception,
     * ends in ForwardHelper.forwardConfirm, whose accept action calls performSend.
     */
    private void checkAndSend(ChatHisBean histbean, String nickname) {
        // messageType comes from the launching intent's message_type extra and decides audio-only
        // group handling in performSend.
        final String messageType = incomingIntent != null ? incomingIntent.getStringExtra("message_type") : null;
        final Intent intent = new Intent();
        final String chatType = histbean.getChatType();
        AKSessionBean session = SessionManager.getInstance().getAKSession(histbean.getWith());

        boolean isMe = UserManager.getInstance().isUserMebyJID(histbean.getWith());
        boolean isAKChat = UserManager.getInstance().isMeOrAssistant(histbean.getWith());
        try {
            // With no single forwarded message and no outside file, the checks apply to the batch
            // in MessageManager's waiting-for-transmit list, and only when the target is the
            // user's own chat or a read-status session.
            if (forwardMessage == null && fileUri == null) {//not send file
                if (isMe || (session != null && session.isReadStatus())) {
                    List<ChatMessage> allWaitList = MessageManager.getInstance().getWaitingForTransmit();
                    if (allWaitList != null) {
                        List<IMMessage> canNotViewList = new ArrayList<>();
                        boolean containsFile = false;
                        boolean onlyReadSend = true;
                        // Scans every waiting message that has an attachment; messages without one
                        // neither mark containsFile nor count as unviewable.
                        for (ChatMessage ch : allWaitList) {
                            Attachment attachment = ch.getAttachment();
                            if (attachment != null) {
                                containsFile = true;
                                String fileName = attachment.getFilename();
                                if (!TextUtils.isEmpty(fileName)) {
                                    // Image and video attachments are judged by an assumed
                                    // extension; for example an image attachment named "photo" is
                                    // checked as "photo.jpg".
                                    if ("image".equals(ch.getType())) {
                                        fileName += ".jpg";
                                    } else if ("video".equals(ch.getType())) {
                                        fileName += ".mp4";
                                    }

                                    boolean isAkcType = "directory".equals(attachment.getAkcType());
                                    boolean supportedType = FileUtil.judgeCanReviewByFileName(fileName, isAkcType);
                                    if (!supportedType) {
                                        canNotViewList.add(ch);
                                    }
                                    // Stays true only while every named attachment is both
                                    // viewable and flagged send-read-only; a single exception
                                    // switches the dialog text to the second variant.
                                    onlyReadSend = onlyReadSend && supportedType && attachment.isSendReadOnly();

                                }
                            }
                        }
                        // In only-read-session mode a dialog always stops here. If every waiting
                        // message is unviewable the user only gets a hint; otherwise they may
                        // cancel or transmit the viewable part.
                        if (AppConfigManager.getInstance().isOnlyReadSession()) {
                            AKeyDialog dialog = new AKeyDialog(RecentChatListActivity.this);
                            // An empty waiting list also satisfies this equality (0 equals 0), so
                            // it gets the hint dialog.
                            if (canNotViewList.size() == allWaitList.size()) {
                                dialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                dialog.setMessage(ResourceUtils.getString(context, R.string.transForm_dialog_hint_content1));
                                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v -> dismissOnHintClick(dialog, v));
                            } else {
                                dialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                dialog.setMessage(ResourceUtils.getString(context, R.string.transForm_dialog_hint_content2));
                                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.cancel), v -> dismissOnCancelClick(dialog, v));
                                dialog.setNegativeButton(ResourceUtils.getString(context, R.string.transmit),
                                        v -> onForwardConfirmed(dialog, allWaitList, canNotViewList,
                                                nickname, histbean, messageType, intent, chatType, v));
                            }
                            dialog.show();
                            return;
                        }
                        // Without only-read mode, a read-status session receiving files asks for
                        // confirmation, except for the user's own chat or the assistant.
                        if (containsFile && session != null) {
                            if (session.isReadStatus() && !isAKChat) {
                                String forwardMessageInfo;
                                if (onlyReadSend) {
                                    forwardMessageInfo = ResourceUtils.getString(context, R.string.only_read_send_one, nickname);
                                } else {
                                    forwardMessageInfo = ResourceUtils.getString(context, R.string.only_read_send_two);
                                }
                                showReadOnlyConfirmDialog(forwardMessageInfo, histbean, messageType, intent, chatType);
                                return;
                            }
                        }
                    }
                }
            } else {//send file
                // File branch: runs only for read-status sessions. fileUri is checked first, so
                // forwardMessage is only read when fileUri is null, and the outer condition then
                // guarantees it is non-null.
                if (session != null) {
                    if (session.isReadStatus()) {
                        String mFilename = null;
                        Attachment attachment = null;
                        if (fileUri != null) { //outside send file
                            mFilename = FileUtil.getPath(this, fileUri);
                        } else {
                            attachment = forwardMessage.getAttachment();
                            if (attachment != null) {
                                mFilename = attachment.getFilename();
                                if ("image".equals(forwardMessage.getType())) {
                                    mFilename += ".jpg";
                                } else if ("video".equals(forwardMessage.getType())) {
                                    mFilename += ".mp4";
                                }
                            }
                        }
                        if (!TextUtils.isEmpty(mFilename)) {
                            // Directory-type attachments are judged separately by FileUtil; an
                            // outside file has no attachment, so it is never treated as a
                            // directory.
                            boolean isAkcType = attachment != null && "directory".equals(attachment.getAkcType());
                            boolean canView = FileUtil.judgeCanReviewByFileName(mFilename, isAkcType);
                            // In only-read-session mode a file that cannot be viewed is refused
                            // with a hint whose wording depends on whether it came from outside or
                            // from a forwarded message.
                            if (AppConfigManager.getInstance().isOnlyReadSession() && !canView) {
                                AKeyDialog dialog = new AKeyDialog(RecentChatListActivity.this);
                                dialog.setTitle(ResourceUtils.getString(context, R.string.transForm_dialog_hint_title));
                                if (fileUri != null) { //outside send file
                                    dialog.setMessage(ResourceUtils.getString(context, R.string.send_dialog_hint_content1));
                                } else {
                                    dialog.setMessage(ResourceUtils.getString(context, R.string.transForm_dialog_hint_content1));
                                }
                                dialog.setPositiveButton(ResourceUtils.getString(context, R.string.ok), v -> dismissOnOkClick(dialog, v));
                                dialog.show();
                                return;
                            } else {
                                String forwardMessageInfo;
                                // The first dialog text is used when the file is viewable or the
                                // attachment is flagged send-read-only; otherwise the second.
                                if (canView || (attachment != null && attachment.isSendReadOnly())) {
                                    forwardMessageInfo = ResourceUtils.getString(context, R.string.only_read_send_one, nickname);
                                } else {
                                    forwardMessageInfo = ResourceUtils.getString(context, R.string.only_read_send_two);
                                }
                                showReadOnlyConfirmDialog(forwardMessageInfo, histbean, messageType, intent, chatType);
                                return;
                            }
                        } else {
                            // With no usable filename the read-status checks are skipped and the
                            // send proceeds to the normal forward confirmation below.
                            Log.i(TAG, "readstatus filename is null or " + mFilename);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // A failure anywhere in the checks is logged and execution continues to
            // forwardConfirm, so the send is still offered.
            GardeRexUtils.logException(e);
        }
        ForwardHelper.forwardConfirm(getIBaseActivity(), nickname, purpose,
                forwardMessage, () -> sendToChatFromConfirm(histbean, messageType, intent, chatType));
        return;
    }

    /**
     * Both wrappers return kotlin Unit so they fit the lambdas handed to
     * ForwardHelper.forwardConfirm; they differ only in which caller uses them.
     */
    private Unit sendToChatFromDialog(ChatHisBean histbean,
                                     String messageType, Intent intent,
                                     String chatType) {
        return performSend(histbean, messageType, intent, chatType);
    }

    private Unit sendToChatFromConfirm(ChatHisBean histbean,
                                      String messageType, Intent intent,
                                      String chatType) {
        return performSend(histbean, messageType, intent, chatType);
    }

    /**
     * Sends whatever getPendingMessages yields for the current purpose to the given targets.
     */
    private void sendToSelected(View v, ArrayList to) {
        List ims = getPendingMessages();
        transmitTo(v, to, ims);
    }

    private void transmitTo(final View v, final ArrayList to, List ims) {
        doTransmit(v, to, ims, false);
    }

    /**
     * Hands messages, the outside-send extras and the targets to MessageManager.newTransform.
     * isKey is true only for the feedback-operator path, where success may open the feedback
     * screen instead of finishing.
     */
    private void doTransmit(final View v, final ArrayList to, List ims, final boolean isKey) {
        // The extras array is fixed as MIME type, file URI and launching intent, in that order.
        MessageManager.getInstance().newTransform(this, ims, new Object[]{mimeType, fileUri, incomingIntent},
                new TransformCallback() {

                    private void showFailedToast() {
                        getIBaseActivity().showToast(
                                ResourceUtils.getString(RecentChatListActivity.this,
                                        R.string.forwarding_failed));
                    }

                    @Override
                    public void onFailed() {
                        // Both callbacks go through runOnUiThread, so the toast, event and finish
                        // run on the main thread whichever thread calls back.
                        runOnUiThread(this::showFailedToast);
                    }

                    private void onTransmitSuccess(boolean isKey, ArrayList to) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.new_transform_8));
                        EventBusUtils.sendEvent(new TransmitSuccessEvent());
                        // For a keyed send, when the first target is a User named operator, the
                        // feedback screen is opened and this activity stays open; every other
                        // success finishes it.
                        if (isKey) {
                            Object o = to.get(0);
                            if (o instanceof User) {
                                User user = (User) o;
                                if ("operator".equals(user.getName())) {
                                    GardeRexUtils.startFeedBackActivity(RecentChatListActivity.this, user.getName(), "", null);
                                    return;
                                }
                            }
                        }
                        finish();
                    }

                    @Override
                    public void onSuccess() {
                        runOnUiThread(() -> onTransmitSuccess(isKey, to));
                    }
                }, to, multiSelect);
    }

    /**
     * Same as sendToSelected but lets the caller set isKey; only the feedback branch of
     * performSend uses it with true.
     */
    private void doTransmitWithFlag(final View v, final ArrayList to, boolean isKey) {
        List ims = getPendingMessages();
        doTransmit(v, to, ims, isKey);
    }

    /**
     * Copies UserManager's shared selected-user list into the strip adapter, then sets the confirm
     * label and clickability from the count.
     */
    private void refreshConfirmButton() {
        selectedUserAdapter.setmTargets(UserManager.getInstance()
                .getSelectedUserList());
        int num = selectedUserAdapter.getCount();
        if (num > 0) {
            // The confirm_x string is formatted with the count; for example 3 selected targets
            // puts 3 into that label, while 0 falls back to the plain confirm text.
            confirmButton
                    .setText(String.format(ResourceUtils.getString(context, R.string.confirm_x), num));
        } else {
            confirmButton
                    .setText(ResourceUtils.getString(context, R.string.confirm));

        }
        // For create_group the button stays enabled even with nothing selected; for every other
        // purpose zero targets disable it and dim it to 0.7 alpha, the same state init starts
        // with.
        if ("create_group".equals(purpose)) {
            confirmButton.setClickable(true);
            confirmButton.setAlpha(1.0F);
        } else {
            if (num == 0) {
                confirmButton.setClickable(false);
                confirmButton.setAlpha(0.7F);
            } else {
                confirmButton.setClickable(true);
                confirmButton.setAlpha(1.0F);
            }
        }

        selectedUserAdapter.notifyDataSetChanged();
    }

    private TextView backTitleView;

    /**
     * Colors the title bar and back button for secure or plain mode; onResume calls it each time,
     * so backTitleView must already be set by init, which onCreate runs first.
     */
    private void updateTitleStyle() {
        View titleView = findViewById(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleView.setBackgroundResource(R.drawable.sec_title_selector);
            backTitleView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backTitleView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Confirmation used for read-only targets: Send runs performSend and closes the dialog, Cancel
     * only closes it.
     */
    private void showReadOnlyConfirmDialog(String showInfo, final ChatHisBean histbean,
                                           final String messageType, final Intent intent,
                                           final String chatType) {
        getIBaseActivity().showAlertDialog(showInfo, ResourceUtils.getString(context, R.string.send),
                ResourceUtils.getString(context, R.string.cancel), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                performSend(histbean, messageType, intent, chatType);
                getIBaseActivity().dismissAlertDialog();
            }
        }, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIBaseActivity().dismissAlertDialog();

            }
        });
    }

    /**
     * Final dispatch for a single picked chat: chat type first, then purpose, decides whether to
     * transmit now, return a selection result to the caller, or refuse with a toast. Always
     * returns Unit.INSTANCE, including on refusals.
     */
    private Unit performSend(ChatHisBean histbean, String messageType, Intent intent, String chatType) {
        // Target list for newTransform; each branch adds at most one group or user before sending.
        ArrayList to = new ArrayList<>();
        if ("group".equals(chatType)) {
            // The group is resolved through its simple name; it may be null, and the transmit
            // branches test for that before each group rule.
            Group group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance()
                    .getSimpleNameByGroupname(histbean.getWith()));
            to.add(group);

            // Card-target selection skips every group rule and returns the group to the caller
            // through sendToGroup.
            if ("select_a_target_send_card".equals(purpose)) {
                sendToGroup(histbean);
            } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                sendToSelected(new View(this), to);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                IMMessage chatMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                String destroy = chatMessage.getDestroy();
                if (destroy == null) {
                    destroy = "";
                }
                // A burn-after-read message cannot go to a group that forbids burning; a missing
                // destroy value is treated as empty, so the comparison never meets null.
                if (destroy.equals("burn_after_read") &&
                        group != null && group.isForbiddenBurn()) {
                    getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg), group.getNickName()));
                    return Unit.INSTANCE;
                }
                // Card messages are refused in groups that disallow cards unless the current user
                // is owner or manager.
                if (group != null
                        && !group.isAllowSendCard()
                        && chatMessage.getType().equals("card")
                        && !(group.isOwnerOrManager(
                        UserManager.getInstance().getUserMe().getName()))) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.forbidden_send_card));
                    return Unit.INSTANCE;
                }
                sendToSelected(new View(this), to);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                List<ChatMessage> imMessages = MessageManager.getInstance().getWaitingForTransmit();
                // Same two group rules, applied to every waiting message; the first message that
                // breaks one stops the whole batch.
                for (ChatMessage imMessage : imMessages) {
                    if ("burn_after_read".equals(imMessage.getDestroy())
                            && group != null && group.isForbiddenBurn()) {
                        getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.unsupport_burn_msg), group.getNickName()));
                        return Unit.INSTANCE;
                    }

                    if (group != null
                            && !group.isAllowSendCard()
                            && imMessage.getType().equals("card")
                            && !(group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName()))) {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.forbidden_send_card));
                        return Unit.INSTANCE;
                    }
                }
                sendToSelected(new View(this), to);
            } else {
                // Default purpose: a missing group means the user is not in that chat.
                if (group == null) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.not_in_this_chat));
                    return Unit.INSTANCE;
                }
                // Speaking-restricted groups let only owners and managers through, and even they
                // are still bound by the audio-only rule.
                if (group.isOnlyOwnerVoice()) {
                    if (group.isOwnerOrManager(AppConfigManager.getInstance()
                            .getUsername())) {
                        if (group.isOnlyAudio()) {//audio only
                            if ("audio".equals(messageType)) {
                                sendToGroup(histbean);
                            } else {
                                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_audio_select_mode));
                            }
                        } else { //audio and text mode
                            sendToGroup(histbean);
                        }
                    } else {
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_banned_select_mode));
                    }
                } else {
                    // In an audio-only group only a message_type of audio is passed on; any other
                    // type, including none, gets the mode toast.
                    if (group.isOnlyAudio()) {
                        if ("audio".equals(messageType)) {
                            sendToGroup(histbean);
                        } else {
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_audio_select_mode));
                        }
                    } else {//normal group chat audio and text
                        sendToGroup(histbean);
                    }
                }
            }
        } else if ("single".equals(histbean.getChatType())) { //single chat
            String nickName = UserManager.getInstance().getUserNameByJid(
                    histbean.getWith());
            User user = UserManager.getInstance().getUserInfoByName(
                    nickName);
            // Card-target selection returns the chosen user's name with chat kind single. The
            // assistant is not returned when it is also in contacts; the method then returns
            // without finishing.
            if ("select_a_target_send_card".equals(purpose)) {
                User contacterByUserName = UserManager
                        .getInstance()
                        .getUserIncontacters(nickName);
                if (GardeRexUtils.isAKeyAssistant(nickName)) {
                    if (contacterByUserName != null) {
                        return Unit.INSTANCE;
                    }
                }

                intent.putExtra("ucg-n", nickName);
                intent.putExtra("select_a_chat", "single");
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if ("send_card_select_a_target".equals(purpose)) {
                User contacterByUserName = UserManager
                        .getInstance()
                        .getUserIncontacters(nickName);
                if (GardeRexUtils.isAKeyAssistant(nickName)) {
                    if (contacterByUserName != null) {
                        return Unit.INSTANCE;
                    }
                }
                // Unlike the branch above, this purpose returns the full JID rather than the user
                // name.
                intent.putExtra("ucg-n", histbean.getWith());
                intent.putExtra("select_a_chat", "single");
                setResult(Activity.RESULT_OK, intent);
                finish();
            } else if (GardeRexUtils.isOutsideSend(purpose)
                    || "me.chatbot.ak_share_action".equals(purpose)) {
                to.add(user);
                sendToSelected(new View(this), to);
            } else if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                to.add(user);
                sendToSelected(new View(this), to);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                to.add(user);
                sendToSelected(new View(this), to);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                to.add(user);
                sendToSelected(new View(this), to);
            } else {
                // Default purpose returns the JID in aim_user_list when it is a contact or the
                // user's own; otherwise it cancels with a toast. Both cases finish the activity.
                if (!UserManager.getInstance().contactersContainsKey(
                        histbean.getWith())
                        && !UserManager.getInstance().isUserMebyJID(histbean.getWith())) {
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.not_in_this_chat));
                    setResult(Activity.RESULT_CANCELED);
                } else {
                    ArrayList<String> aim = new ArrayList<String>();
                    aim.add(histbean.getWith());
                    intent.putExtra("aim_user_list", aim);
                    setResult(Activity.RESULT_OK, intent);
                }
                finish();
            }
        } else if ("feedback".equals(histbean.getChatType())) {
            // A feedback master picks a feedback session first under request 27; other users send
            // straight to the feedback operator, but only for outside send or the share action,
            // and with isKey set.
            if (AppConfigManager.getInstance().isFeedBackMaster()) {
                Intent intent1 = new Intent(this, FeedSessionListActivity.class);
                intent1.putExtra("me.chatbot.ak_share_action", true);
                startActivityForResult(intent1, 27);
            } else {
                User operator = UserManager.getInstance().loadFeedBackUser();
                if (GardeRexUtils.isOutsideSend(purpose) || "me.chatbot.ak_share_action".equals(purpose)) {
                    to.add(operator);
                    doTransmitWithFlag(new View(this), to, true);
                }
            }
        } else if ("channel".equals(chatType)) {
            if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                GardeRexUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent()
                        .getParcelableExtra("a-m-k"), histbean.getWith(), this, chatType);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                IMMessage chatMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                GardeRexUtils.doTransmitMsg(chatMessage, histbean.getWith(), this,
                        chatType, false);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                List<ChatMessage> imMessages = MessageManager.getInstance().getWaitingForTransmit();
                GardeRexUtils.doTransmitMessages(imMessages, histbean.getWith(),
                        getIBaseActivity(), chatType);
            }
        } else if ("bot".equals(chatType)) {
            if ("dHJhbnNtaXQtYQ==".equals(purpose)) {
                GardeRexUtils.doTransmitArticle((IMMessage.ArticleMsgInfo) getIntent()
                        .getParcelableExtra("a-m-k"), histbean.getWith(), this, chatType);
            } else if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
                IMMessage chatMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
                GardeRexUtils.doTransmitMsg(chatMessage, histbean.getWith(), this,
                        chatType, false);
            } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
                List<ChatMessage> imMessages = MessageManager.getInstance().getWaitingForTransmit();
                GardeRexUtils.doTransmitMessages(imMessages, histbean.getWith(),
                        getIBaseActivity(), chatType);
            }
        } else {
            Log.w(TAG, "not supported chat type");
        }
        return Unit.INSTANCE;
    }

    /**
     * Sets up state and views in a fixed order: purpose and outside-send data first, then
     * forwardMessage, then the views, and last the adapter and the first load, because
     * loadRecentChats reads purpose and forwardMessage.
     */
    private void init() {
        incomingIntent = getIntent();
        if (incomingIntent != null) {
            // An empty purpose extra falls back to the intent type, so an outside share intent is
            // recognised by its MIME type.
            purpose = incomingIntent.getStringExtra("purpose");
            if (TextUtils.isEmpty(purpose))
                purpose = incomingIntent.getType();
        }

        Log.i(TAG, GardeRexUtils.isOutsideSend(purpose)
                + " pur is:" + purpose);
        if (GardeRexUtils.isOutsideSend(purpose)) {
            // Only outside send reads the shared stream URI and MIME type; for other purposes both
            // stay null.
            fileUri = incomingIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            mimeType = incomingIntent.getType();
        }
        if ("select_a_target_send_card".equals(purpose)) {
            // Card-target selection empties the waiting-for-transmit list so no earlier batch is
            // sent along.
            MessageManager.getInstance().clearWaitingTransmitList();
        }
        initData();
        backTitleView = (TextView) findViewById(R.id.tv_title_back);
        backTitleView.setOnClickListener(this::onBackClick);

        selectTargetView = findViewById(R.id.select_a_user_or_group);
        if (AppConfigManager.getInstance().isLoginByFeedBack()) {
            selectTargetView.setVisibility(View.GONE);
        }
        // For these send purposes the target button reads as create new chat; toggleMultiSelect
        // later switches its text between that and more contacts.
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) ||
                GardeRexUtils.isOutsideSend(purpose) || "dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            selectTargetView
                    .setText(ResourceUtils.getString(context, R.string.create_new_chat));
        }
        selectTargetView.setOnClickListener(this::onSelectTargetClick);
        EditText searchEdit = (EditText) findViewById(R.id.et_search);
        if (AppConfigManager.getInstance().isLoginByFeedBack()) {
            findViewById(R.id.search_layout).setVisibility(View.GONE);
        }
        searchEdit.setOnKeyListener((view, i, keyEvent) -> onSearchKey(searchEdit, view, i, keyEvent));

        // throttleLast emits the newest text at the end of each 300 ms window, so fast typing
        // triggers at most one reload per window, and loadRecentChatList drops any load still in
        // flight. textChanges also emits the current text on subscription, which causes one more
        // load after the one at the end of init.
        RxTextView.textChanges(searchEdit).throttleLast(300, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new RxObserver<CharSequence>() {
                    @Override
                    public void onNext(CharSequence charSequence) {
                        if (charSequence == null) {
                            searchText = null;
                        } else {
                            searchText = charSequence.toString();
                        }
                        loadRecentChatList();
                    }
                });
        ensureBtnLayout = findViewById(R.id.ensure_btn_layout);

        // The selection listener refreshes the confirm button after every selection change; it is
        // registered with UserManager below and removed in onDestroy.
        userSelectListener = new RadioSelectAdapter(this, false) {

            @Override
            public void callback(Object item, boolean isDel) {
                super.callback(item, isDel);
                refreshConfirmButton();
            }
        };

        confirmButton = (TextView) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(this::onConfirmClick);
        confirmButton.setClickable(false);
        confirmButton
                .setAlpha(0.7F);
        selectedUserList = (HorizontalListView) findViewById(R.id.selected_user_list);
        // The strip adapter starts on UserManager's shared selected-user list;
        // refreshConfirmButton later resets it from the same source.
        selectedUserAdapter = new SelectedUserAdapter(this,
                UserManager.getInstance().getSelectedUserList());
        selectedUserList.setAdapter(selectedUserAdapter);
        selectedUserList.setOnItemClickListener(this::onSelectedUserItemClick);

        UserManager.getInstance().registerUserSelectListener(userSelectListener);
        chooseStyleView = (TextView) findViewById(R.id.choose_style);
        // The single/multi toggle is offered only for the transmit, article and outside-send
        // purposes, and hidden when logged in through feedback.
        if ("dHJhbnNtaXRfbXNncw==".equals(purpose) ||
                "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose) ||
                GardeRexUtils.isOutsideSend(purpose) || "dHJhbnNtaXQtYQ==".equals(purpose)) {
            chooseStyleView.setVisibility(View.VISIBLE);
        } else {
            chooseStyleView.setVisibility(View.GONE);
        }
        if (AppConfigManager.getInstance().isLoginByFeedBack()) {
            chooseStyleView.setVisibility(View.GONE);
        }
        chooseStyleView.setOnClickListener(this::toggleMultiSelect);
        chatListView = (ListView) findViewById(R.id.recent_chat_list);
        // chatList is created once; if it already exists it is cleared so the new adapter starts
        // empty.
        if (chatList == null) {
            chatList = new ArrayList<ChatHisBean>();
        } else {
            chatList.clear();
        }
        chatAdapter = new RecentChatAdapter(context, chatList);
        // For card-target selection the adapter is told to hide its only-read icon.
        chatAdapter.setNeedHideOnlyReadIcon(isSelectTargetSendCard());
        chatListView.setAdapter(chatAdapter);
        chatListView.setOnItemClickListener(this::onRecentItemClick);
        loadRecentChatList();

    }

    /**
     * The message being forwarded, looked up by the message.im.key extra; null when there is none.
     * checkAndSend and loadRecentChats branch on it.
     */
    private ChatMessage forwardMessage;

    private void initData() {
        forwardMessage = MessageManager.getTmpMsg(getIntent().getStringExtra("message.im.key"));
    }

    /**
     * Builds the messages to transmit for the current purpose: the single temporary message, the
     * list object returned by getWaitingForTransmit, or one share message generated from the
     * launching intent. Any other purpose gets an empty list.
     */
    private List getPendingMessages() {
        List<ChatMessage> ims = new ArrayList<>();
        if ("dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)) {
            ims.add(MessageManager.getTmpMsg((getIntent().getStringExtra("message.im.key"))));
        } else if ("dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            ims = MessageManager.getInstance().getWaitingForTransmit();
        } else if ("me.chatbot.ak_share_action".equals(purpose)) {
            User me = UserManager.getInstance().getUserMe();
            ChatMessage shareMsg = GardeRexUtils.generateAKShareMsgByIntent(me.getJID(), "single", incomingIntent);
            ims.add(shareMsg);
        }
        return ims;
    }

    /**
     * Group counterpart of the single-chat dispatch: transmit purposes send now, card purposes
     * return the group, and any other purpose returns it for message forwarding.
     */
    private void sendToGroup(ChatHisBean histbean) {
        Intent intent = new Intent();
        String toGroupId = histbean.getWith();
        Group group = GroupManager.getInstance().getGroupBySimpleName(
                GroupManager.getInstance().getSimpleNameByGroupname(histbean.getWith()));
        ArrayList<Group> to1 = new ArrayList<Group>();

        if (GardeRexUtils.isOutsideSend(purpose)
                || "me.chatbot.ak_share_action".equals(purpose)
                || "dHJhbnNtaXQtYQ==".equals(purpose)
                || "dHJhbnNtaXQtbmV3LW1zZw==".equals(purpose)
                || "dHJhbnNtaXRfbXNncw==".equals(purpose)) {
            // An unknown group is left out, so the transmit then runs with an empty target list.
            if (group != null) {
                to1.add(group);
            }
            sendToSelected(new View(this), to1);
        } else if ("select_a_target_send_card".equals(purpose)) {
            // Card results give the simple name, the part of the JID before the first '@', plus
            // the full JID under aim_group.
            intent.putExtra("ucg-n", toGroupId.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", toGroupId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if ("send_card_select_a_target".equals(purpose)) {
            intent.putExtra("ucg-n", toGroupId.split("@")[0]);
            intent.putExtra("select_a_chat", "group");
            intent.putExtra("aim_group", toGroupId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Default purpose returns the group JID flagged as message forwarding and finishes.
            intent.putExtra("message_forwarding", true);
            intent.putExtra("aim_group", toGroupId);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    private boolean isSelectTargetSendCard() {
        return "select_a_target_send_card".equals(purpose);
    }

    /**
     * Closes the keyboard and asks every listener registered with UserManager, this screen's own
     * one included, to finish and clear its selected data.
     */
    public void finishAndClearSelectedData() {
        getIBaseActivity().closeInput();
        ArrayList<UserSelectListener> currentChatUserListeners = UserManager
                .getInstance().getUserSelectListeners();
        if (null != currentChatUserListeners) {
            for (UserSelectListener listener : currentChatUserListeners) {
                listener.finishActivityAndClearSelectedData();
            }
        }

    }

    /**
     * Only RESULT_OK and the custom code -2 matter; any other result, such as a cancel, keeps this
     * screen open.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // A card pick made in UserListActivity is relayed with its name and chat kind, and all
            // selection screens are closed.
            if (requestCode == 26
                    && data != null) {
                String name = data.getStringExtra("ucg-n");
                if (!TextUtils.isEmpty(name)) {
                    Intent intent = new Intent();
                    intent.putExtra("ucg-n", name);
                    intent.putExtra("select_a_chat",
                            data.getStringExtra("select_a_chat"));
                    setResult(Activity.RESULT_OK, intent);
                    finishAndClearSelectedData();
                    return;
                }
            }
            // The pick arrives either as user names in aim_user_list or as a group JID in
            // aim_group; the user list wins when both are present.
            ArrayList<String> aimUserList = null;
            String jid = null;
            if (data != null) {
                aimUserList = data.getStringArrayListExtra("aim_user_list");
            }
            if (data != null) {
                jid = data.getStringExtra("aim_group");
            }
            // After CreateGroupTask builds a group for several users, the message-carrying success
            // callback transmits to that new group as the only target, with an empty message list.
            GroupCreateCallback groupCreate = new GroupCreateCallback() {
                @Override
                public void onSuccess(@NotNull Group group, @NotNull ChatMessage chatMessage) {
                    ArrayList<Group> groupList = new ArrayList<Group>();
                    groupList.add(group);
                    List<IMMessage> list = new ArrayList<IMMessage>();
                    transmitTo(new View(RecentChatListActivity.this), groupList, list);
                }

                @Override
                public void onSuccess(@NotNull Group group) {
                }

                @Override
                public void onFailed() {

                }
            };

            // Outside-send result: one user gets the file directly, several users get a new group
            // first, and a group JID gets the file in that group.
            if (27 == requestCode) {
                if (aimUserList != null) {
                    int num = aimUserList.size();
                    // Outside secure mode only the first name is checked: unless it is the
                    // assistant, a toast is shown and nothing is sent.
                    if (!AKeyManager.isSecurity() && num > 0) {
                        Log.w(TAG, "plain mode forbidden send chat message");
                        if (!GardeRexUtils.isAKeyAssistant(aimUserList.get(0))) {
                            getIBaseActivity()
                                    .showToast(
                                            ResourceUtils.getString(context,
                                                    R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    if (num == 1) {
                        String username = aimUserList.get(0);
                        // A name containing feedback is sent as a feedback chat, any other as a
                        // single chat.
                        GardeRexUtils.sendAkeyIMMessage(this, username, fileUri,
                                mimeType, username.contains("feedback") ? "feedback" : "single",
                                incomingIntent, AppConfigManager.getInstance().isSupportFileSend());
                    } else {
                        CreateGroupTask createGroupTask = new CreateGroupTask(
                                getIBaseActivity(), aimUserList, fileUri, mimeType, false,
                                incomingIntent);
                        createGroupTask.setDontGo(true);
                        createGroupTask.setListener(groupCreate);
                        createGroupTask.execute("outside-send-file");
                    }
                } else if (!TextUtils.isEmpty(jid)) {
                    // Sending into a group requires secure mode; the assistant exception does not
                    // apply here.
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(
                                ResourceUtils.getString(context,
                                        R.string.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    GardeRexUtils.sendAkeyIMMessage(this, jid, fileUri, mimeType,
                            "group", incomingIntent, AppConfigManager.getInstance().isSupportFileSend());
                }
            } else if (30 == requestCode) {
                if (aimUserList != null) {
                    int num = aimUserList.size();
                    if (!AKeyManager.isSecurity() && num > 0) {
                        Log.w(TAG, "plain mode forbidden send chat message1");
                        if (!GardeRexUtils.isAKeyAssistant(aimUserList.get(0))) {
                            getIBaseActivity()
                                    .showToast(
                                            ResourceUtils.getString(context,
                                                    R.string.no_sec_mode_forbidden_send_msg));
                            return;
                        }
                    }
                    if (num == 1) {
                        String username = aimUserList.get(0);
                        GardeRexUtils
                                .sendAKShareContent(
                                        this,
                                        username,
                                        username.contains("feedback") ? "feedback" : "single",
                                        incomingIntent);
                    } else {
                        CreateGroupTask createGroupTask = new CreateGroupTask(
                                getIBaseActivity(), aimUserList, "me.chatbot.ak_share_action",
                                false,
                                incomingIntent);
                        createGroupTask.setDontGo(true);
                        createGroupTask.setListener(groupCreate);
                        createGroupTask.execute("ak-share");
                    }
                } else if (!TextUtils.isEmpty(jid)) {
                    if (!AKeyManager.isSecurity()) {
                        getIBaseActivity().showToast(
                                ResourceUtils.getString(context,
                                        R.string.no_sec_mode_forbidden_send_msg));
                        return;
                    }
                    GardeRexUtils.sendAKShareContent(this, jid, "group", incomingIntent);
                }
            } else {
                // Every other request code hands its result straight back to the caller.
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        } else if (resultCode == -2) {
            finish();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window feature must be requested before content is set, and init needs the inflated
        // layout for its findViewById calls.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recent_chat_list_activity);
        init();
    }

    @Override
    protected void onDestroy() {
        // Unregisters the selection listener and clears UserManager's shared selection so the next
        // selection screen does not inherit these targets.
        UserManager.getInstance().unregisterUserSelectListener(
                userSelectListener);
        UserManager.getInstance().clearSelectedUserList();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Closes the soft keyboard whenever the screen leaves the foreground.
        getIBaseActivity().closeInput();
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateTitleStyle();
        // In multi-select mode the strip and confirm button are re-read from UserManager's shared
        // selected-user list, which is held outside this activity.
        if (multiSelect) {
            selectedUserAdapter.notifyDataSetChanged();
            refreshConfirmButton();
        }
    }

}
