/*
 * Runs the chat screen for one group, resolved into the inherited group field, and wires a record
 * presenter, a message adapter, the input bar and a banner that shows the latest message that
 * mentions or flags the user. User actions flow from adapter click and long-click listeners into
 * open, resend, burn, forward and menu handlers, most of which hand a message to MessageManager's
 * temporary store and start a preview activity. Group rules such as only-audio, owner-only speech
 * and personal speaking bans are cached in last-seen flags, so refreshMode rebuilds the input bar
 * only when one of them changes. A broadcast receiver and many EventBus handlers reload the group,
 * refresh the list or finish the screen. Mention chips in the input are image spans whose
 * drawables carry the user name, and a text watcher keeps the mentioned-user list in step with
 * them.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.BroadcastActions;
import app.im.R;
import app.im.ContextHolder;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.Attachment;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.MsgLongClickMenuItem;
import ak.im.module.NightLockData;
import ak.im.module.Server;
import ak.im.module.TempSaveMessage;
import ak.im.module.User;
import app.im.modules.dlp.DLPManger;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.DownloadFileManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.ChatAdapter;
import im.ui.view.ChatUtilGridView;
import im.ui.view.EmojiconTextView;
import im.ui.view.TextDrawable;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.DensityUtil;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ExpressionUtil;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import ak.im.utils.StringUtils;
import app.presenter.impl.IGroupChatRecordPresenterImpl;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.Layout;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;
import com.tbruyelle.rxpermissions2.RxPermissions;

import com.jakewharton.rxbinding2.view.RxView;

import contract.GroupChatCallback;

import display.DisplayNameUtil;

import event.AlertEvent;
import event.AtMessageReadEvent;
import event.AttentionModifyEvent;
import app.event.BurnChangedEvent;
import app.event.ChatMessageEvent;
import event.ChatRefreshEvent;
import app.event.CipherDeleteEvent;
import app.event.ComposedGroupAvatarEvent;
import app.event.CopyVisibilityEvent;
import event.ForwardMessageEvent;
import app.event.GroupInfoChangedEvent;
import app.event.GroupDismissEvent;
import app.event.GroupHolder;
import app.event.GroupInfoEvent;
import event.GroupMemberChangeEvent;
import app.event.GroupOpResultEvent;
import event.HeaderRefreshEvent;
import app.event.MemberAddEvent;
import app.event.MemberCountEvent;
import event.MemberKickEvent;
import app.event.MemberNicknameEvent;
import event.MessageDeleteEvent;
import event.ModeResultEvent;
import app.event.MucAudioEvent;
import event.SessionRemoteDestroyEvent;
import event.SessionRemoveEvent;
import app.event.SignStatusEvent;
import app.event.SpeakBannedEvent;
import event.StrangerUserEvent;
import app.event.ToastEvents;
import event.WatermarkChangedEvent;

import flavor.FlavorUtil;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import kotlin.Pair;

import listener.ItemClickListener;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.pjsip.pjsua2.app.VoIpManager;

import rx.RxObserver;

import app.resources.BinaryUtils;
import ak.im.utils.ScreenUtils;

import task.AudioDownloadTask;

/**
 * The page that shows all the messages in a chat session.
 *
 */
public class GroupChatActivity extends BaseChatActivity implements GroupChatCallback {

	/**
	 * Log tag, and also the origin string that MemberAddEvent and HeaderRefreshEvent are compared
	 * against, so toasts are shown only for operations this screen started.
	 */
	private static final String TAG = "GroupChatActivity";

	/**
	 * Last seen owner-only-speech flag; together with the next two flags it lets modeChanged tell
	 * whether the input bar has to be rebuilt.
	 */
	private boolean lastOnlyOwnerVoice = false;
	private boolean lastBanMe = false;
	private boolean lastOnlyAudio = false;
	/**
	 * Set only in onDestroy; nothing shown here reads it.
	 */
	private boolean destroyed = false;
	/**
	 * True while the member picker for an @ mention is open, so a second '@' typed meanwhile does
	 * not start another picker; cleared on every result for request code 23.
	 */
	private boolean atPickerOpen = false;

	// group blackboard
	private SpannableString fullBlackboardText;
	/**
	 * Close icon of the banner; its tag holds the banner message, which the close click consumes
	 * and AtMessageReadEvent compares against.
	 */
	private View closeBlackboardView;
	/**
	 * Full line count of the banner text as laid out with no line limit, measured after layout; it
	 * decides whether the banner can expand and whether its scroll view takes touches.
	 */
	private int collapsedLineCount;
	/**
	 * Banner text cut to blackboardMaxLines lines with "..." appended, or the full text when it
	 * already fits.
	 */
	private CharSequence collapsedBlackboardText;
	/**
	 * Unwatermarked background that the watermark was last drawn on. It is written on the main
	 * thread and read on an io thread in emitChatBackground, hence volatile, and reusing it keeps
	 * watermarks from stacking on top of earlier ones.
	 */
	private volatile Bitmap watermarkBase;

	/**
	 * Subscription of the last top-message consume request; replaced on each consume and disposed
	 * in onDestroy.
	 */
	protected RxObserver atMessageDisposable;

	/**
	 * One watcher instance is kept so insertAtSpan can detach and reattach the same object around
	 * its own setText.
	 */
	private AtMentionWatcher atTextWatcher = new AtMentionWatcher();
	/**
	 * Separate one-second debounce for opening videos, independent of lastClickTime.
	 */
	long lastVideoClickTime = 0;

	/**
	 * Long press on a message body or reply header: builds the menu off the main thread and shows
	 * it on the main thread, bound to the activity lifecycle.
	 */
	View.OnLongClickListener messageLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(final View v) {
			long mCurrentTime = System.currentTimeMillis();
			// Long presses within 500 ms of the last recorded click are swallowed and still
			// reported as handled, so no normal click follows.
			if (mCurrentTime - lastClickTime < 500L) {
				Log.w(TAG, "frenquently long click ignore");
				return true;
			}
			getIBaseActivity().closeInput();
			Object tag = v.getTag();
			// Article rows tag the inner view with article info, so the message is taken from the
			// parent view's tag instead.
			if (tag instanceof IMMessage.ArticleMsgInfo) {
				tag = ((View) v.getParent()).getTag();
			}
			final long startTime = System.currentTimeMillis();
			final ChatMessage chatMessage = (ChatMessage) tag;
			buildMessageObservable(chatMessage)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.as(GroupChatActivity.this.<ArrayList<MsgLongClickMenuItem>>bindAutoDispose())
					.subscribe(new RxObserver<ArrayList<MsgLongClickMenuItem>>() {
						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
						}

						@Override
						public void onComplete() {

						}

						@Override
						public void onNext(ArrayList<MsgLongClickMenuItem> msgLongClickMenuItems) {
							Log.i(TAG, "check time:" + (System.currentTimeMillis() - startTime));
							showLongClickMenu(msgLongClickMenuItems, v, chatMessage);
						}
					});
			return true;
		}
	};

	/**
	 * Long press on an avatar inserts an @ mention of that member, subject to the group's speaking
	 * rules.
	 */
	View.OnLongClickListener avatarLongClickListener = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			return onAtLongClick(v);
		}
	};

	/**
	 * Banner line limit in collapsed state: 2, or 1 when ellipsizeSender finds the sender header
	 * wrapping past one line.
	 */
	private int blackboardMaxLines = 2;

	/**
	 * Night-lock mode seen at the last refreshMode while off-server, or -1 when not off-server;
	 * compared by offServerModeChanged.
	 */
	int offServerMode = -1;

	/**
	 * Same object as chatPresenter, kept with its concrete type for the group-only calls.
	 */
	private IGroupChatRecordPresenterImpl groupRecordPresenter;

	/**
	 * Reacts to group change broadcasts for this group only; any other group name is logged and
	 * ignored.
	 */
	private BroadcastReceiver groupChangeReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (BroadcastActions.GROUP_CHANGED.equals(action)) {
				String groupName = intent.getStringExtra("aim_group");
				if (groupName != null && groupName.equals(getWith())) {
					// Reloads by simple name; a null result means the group no longer exists for
					// this user, so the screen closes.
					group = GroupManager.getInstance().getGroupBySimpleName(
							GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
					if (group != null) {
						Log.d(TAG, "mGroup changed :" + group.isPublicOfSign());
					}
					if (group == null) {
						Log.i(TAG, "group is destroyed or I have been kicked, so close the chat view");
						finish();
					} else {
						// If the member whose messages are being filtered has left, the filter is
						// dropped before the list is redisplayed.
						if (group.getMemberByJID(onlyWatchSomebody) == null) {
							onlyWatchSomebody = null;
							setOnlyWatchSomebody(null);
							refreshTitleText();
						}
						Log.w(TAG, "refresh msg list for kicking something");
						displayAllMessages(false);
						String nickName = group.getNickName();
						// The title is rewritten, cut to 12 characters by StringUtils, only when
						// the nickname differs from the shown text.
						if (!titleTextView.getText().equals(nickName)) {
							titleTextView.setText(StringUtils.dealNameWithLimit(nickName, 12));
						}
						refreshOperationGrid();
						refreshMode();
					}
				} else {
					Log.w(TAG, "rabbish ignore,groupName:" + groupName);
				}
			}
		}
	};

	@Override
	public Context getContext() {
		return this;
	}

	/**
	 * Inserts a mention chip for a member at the end of the input. Returns 0 on success, -1 when
	 * the user is no longer a member and -2 when the chip text reaches five times the content size
	 * limit.
	 */
	private int atUser(String jid, User user) {

		if (!group.isMemberInGroup(user.getName())) {
			Log.w(TAG, "user had leave group:" + jid);
			return -1;
		}

		GroupUser member = group.getMemberByJID(jid);
		StringBuilder builder = new StringBuilder("@");
		// The group nickname wins over the user's own nickname; the trailing space separates the
		// chip from later typing, giving for example "@Ann ".
		if (member != null && !TextUtils.isEmpty(member.getmNickname())) {
			builder.append(member.getmNickname());
		} else {
			builder.append(user.getNickName());
		}
		String content = builder.append(' ').toString();

		if (content.length() >= AppConfigManager.getInstance().contentSizeLimit() * 5) {
			Log.w(TAG, "too much content,at cancel");
			return -2;
		}

		// Created lazily so addAtUser, which skips a null list, has somewhere to record the user.
		if (memberUsers == null) {
			memberUsers = new ArrayList<>();
		}
		insertAtSpan(user, content, -1);

		inputEditText.setSelection(inputEditText.getText().length());

		addAtUser(user);

		return 0;

	}

	/**
	 * Removes the character just before the cursor, which is the '@' that opened the picker, and
	 * returns the old cursor position. Example: text "hi @" with the cursor at 4 becomes "hi "
	 * with the cursor at 3, and 4 is returned. Rebuilding through a SpannableStringBuilder keeps
	 * existing chip spans.
	 */
	private int deleteCharBeforeCursor() {
		int selectStart = inputEditText.getSelectionStart();
		CharSequence content = inputEditText.getText();
		SpannableStringBuilder builder = new SpannableStringBuilder();
		builder.append(content.subSequence(0, selectStart - 1));
		builder.append(content.subSequence(selectStart, content.length()));
		inputEditText.setText(builder);
		inputEditText.setSelection(selectStart - 1);
		return selectStart;
	}

	/**
	 * Shows the full banner text in collapsedLineCount lines and resizes the layout once the text
	 * view has laid out again.
	 */
	private void expandBlackboard() {
		// 这里解决内置滚动条显示时与Button 及相对布局冲突点击
		if (collapsedLineCount > 5) {
			contentScrollView.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					return ignoreTouch(v, event);

				}
			});
		}

		// A one-line banner has nothing to expand.
		if (collapsedLineCount == 1)
			return;
		atYouText.setText(fullBlackboardText);
		atYouText.setLines(collapsedLineCount);
		// Posted so the height is computed after the new line count has been applied.
		atYouText.post(new Runnable() {
			@Override
			public void run() {
				expandBlackboardView();
			}
		});
	}

	private void onFileClick(View v) {

		// download and show
		ChatMessage msg = (ChatMessage) v.getTag();
		openFileMessage(msg);
	}

	/**
	 * Builds an @ chip as an ImageSpan over the mention text and inserts it at location, or at the
	 * end when location is -1 or past the text. It detaches the watcher while replacing the text,
	 * so the picker is not reopened by the '@' inside the chip, and returns the span.
	 */
	private ImageSpan insertAtSpan(User user, String content, int location) {
		CharSequence currentText = inputEditText.getText();
		String contentStr = currentText.toString();
		Paint textPaint = inputEditText.getPaint();
		int index = inputEditText.getSelectionStart();
		// A non-negative location overrides the cursor as the insertion index used for the final
		// cursor position.
		if (location >= 0) {
			index = location;
		}
		// Room reserved for "@  " is measured from the input's paint and converted by DensityUtil
		// before being subtracted from the line width.
		float atWidth = DensityUtil.dip2px(textPaint.measureText("@  "));
		Rect textBounds = new Rect();
		textPaint.getTextBounds(contentStr, 0, index, textBounds);
		int currentLineWidth = inputEditText.getWidth();
		String contentToInsert = content;
		int ellipsesOffset = 0;
		boolean toIf = false;

		// 计算空白处能够容纳多字
		do {
			textPaint.getTextBounds(contentToInsert, 0, contentToInsert.length(), textBounds);
			if (textPaint.measureText(contentToInsert) >= currentLineWidth - atWidth) {
				contentToInsert = contentToInsert.substring(0,
						Math.max(contentToInsert.length() - 1, 0));
				if (ellipsesOffset == 0) {
					ellipsesOffset = 1;
				}

				if (index > 0 && !toIf) {
					currentLineWidth = inputEditText.getWidth();
					toIf = true;
				}
			}
		} while (currentLineWidth - atWidth < textBounds.width());


		// The drawable keeps the user name, which syncAtSpans later reads to rebuild the
		// mentioned-user list from whatever chips remain.
		AtSpanDrawable drawable = new AtSpanDrawable(GroupChatActivity.this, user.getName());

		if (ellipsesOffset != 0) {
			contentToInsert = contentToInsert + "\u2026";
		}
		SpannableString spEmotion = new SpannableString(contentToInsert);
		BinaryUtils.handleEmoji(GroupChatActivity.this, spEmotion, inputEditText);
		drawable.setText(spEmotion);

		Rect lineBounds = new Rect();
		inputEditText.getLineBounds(0, lineBounds);
		drawable.setTextSize(DensityUtil.px2dip(textPaint.getTextSize()));
		drawable.setTextColor(this.getResources().getColor(R.color.black_33));

		// Width comes from the drawable's minimum width and height from the last measured text
		// bounds.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), textBounds.height());
		drawable.setTextAlign(Layout.Alignment.ALIGN_CENTER);
		ImageSpan span = new ImageSpan(drawable, ImageSpan.ALIGN_BASELINE);

		// The span covers the full, untrimmed mention text, so the sent text still carries the
		// whole name even when the chip shows a shortened one.
		SpannableString insertString = new SpannableString(content);
		insertString.setSpan(span, 0, content.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

		// Set by the width loop when text was trimmed after existing input; the chip then starts
		// on a new line.
		if (toIf) {
			inputEditText.append("\n");
		}

		SpannableStringBuilder builder2;
		if (currentText.length() > 0) {

			if (location > currentText.length()) {
				builder2 = new SpannableStringBuilder(currentText);
				builder2.append(insertString);
			} else if (location == -1) {
				builder2 = new SpannableStringBuilder(currentText);
				builder2.append(insertString);
			} else {
				CharSequence subSequence1 = currentText.subSequence(0, location);

				builder2 = new SpannableStringBuilder(subSequence1);
				builder2.append(insertString);
				builder2.append(currentText.subSequence(location, currentText.length()));
			}
		} else {
			builder2 = new SpannableStringBuilder(insertString);
		}

		inputEditText.removeTextChangedListener(atTextWatcher);
		// Forces the next text change to resync mention users from the spans.
		atTextWatcher.typingAt = true;

		inputEditText.setText(builder2);
		// The cursor goes to the insertion index plus the mention length, e.g. index 3 and "@Ann "
		// give 8.
		int newLength = index + insertString.length();
		inputEditText.addTextChangedListener(atTextWatcher);
		inputEditText.setSelection(newLength);
		return span;
	}

	/**
	 * Span drawable that records which user a chip mentions; syncAtSpans tells chips apart from
	 * other image spans by this type.
	 */
	class AtSpanDrawable extends TextDrawable {
		String userName;

		public AtSpanDrawable(Context context, String userName) {
			super(context);
			this.userName = userName;
		}
	}

	/**
	 * Posts an adapter refresh to the UI thread, so it can be called from the async EventBus
	 * handler; without an adapter it only logs.
	 */
	private void notifyListOnUiThread() {
		if (chatAdapter != null) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					notifyListChanged();
				}
			});
		} else {
			Log.w(TAG, "error staus,give up refresh");
		}
	}

	/**
	 * Returns 1 or 2 from the global night-lock type when that type is 1 or 2, else 3 when the
	 * user's own night-lock type is 1, else -1.
	 */
	private int computeNightLockMode() {
		NightLockData nightLockData = AppConfigManager.getInstance().getGlobalNightLockData();
		int mode = -1;
		if (1 == nightLockData.getType()) {
			mode = 1;
		} else if (2 == nightLockData.getType()) {
			mode = 2;
		} else if (1 == UserManager.getInstance().getUserNightLockData().getType()) {
			mode = 3;
		}
		return mode;
	}

	/**
	 * Opens the info page from the right-side (own) avatar unless member info is hidden from
	 * non-owners and non-managers.
	 */
	private void onAvatarRightClick(View v) {
		if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
			Log.w(TAG, "is not owner or manager and forbidden check my info");
			return;
		}
		User user = (User) v.getTag(-835572091);
		GardeRexUtils.startUserInfoActivity(this, user.getJID(), 1, group.getSimpleName());
	}

	/**
	 * Packs input restrictions into bits for the input bar: 0x20000 off-server, 0x1 only audio,
	 * 0x10 owner-only speech, 0x100 when AKeyManager is not secure, 0x1000 board posting forbidden
	 * while in attention mode, 0x10000 this user banned. Example: off-server plus only audio gives
	 * 0x20001.
	 */
	private int computeInputFlags() {
		int flag = AppConfigManager.getInstance().isOffServerModel() ? 0x20000 : 0;
		if (group.isOnlyAudio()) {
			flag = flag | 0x1;
		}
		if (group.isOnlyOwnerVoice()) {
			flag = flag | 0x10;
		}
		if (!AKeyManager.isSecurity()) {
			flag |= 0x100;
		}
		if (group.isForbiddenBlackBoard() && "attention".equals(attentionText)) {
			flag |= 0x1000;
		}

		if (group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername())) {
			flag |= 0x10000;
		}
		return flag;
	}


	/**
	 * Opens a burn-after-read message from the right-hand side in the image preview, the video
	 * preview or the burn viewer by type, after storing the message in the temporary store the
	 * target reads by unique id.
	 */
	private void onBurnRightClick(View view) {
		final ChatMessage chatMsg = (ChatMessage) view.getTag();

		String groupId = getWith();
		Intent intent2Burn = new Intent();
		intent2Burn.putExtra("start_mode_key", true);
		if (chatMsg.getType().equals("image")) {
			intent2Burn.setClass(context, ImagePreviewActivity.class);
			intent2Burn.putExtra("burn_message_left_or_right_tag", "right");
			intent2Burn.putExtra("burn_message_single_or_group_tag", "group");
			intent2Burn.putExtra("burn_message_group_tag", groupId);
			MessageManager.addOneMsgIntoTmp(chatMsg);
			intent2Burn.putExtra("message.im.key", chatMsg.getUniqueId());
		} else if (chatMsg.getType().equals("video")) {
			intent2Burn.setClass(context, VideoPreviewActivity.class);
			intent2Burn.putExtra("burn_message_left_or_right_tag", "right");
			intent2Burn.putExtra("burn_message_single_or_group_tag", "group");
			intent2Burn.putExtra("burn_message_group_tag", groupId);
			MessageManager.addOneMsgIntoTmp(chatMsg);
			intent2Burn.putExtra("message.im.key", chatMsg.getUniqueId());
		} else {
			// An audio burn message without a local file starts a download and stops; a missing
			// attachment only logs.
			if ("audio".equals(chatMsg.getType())) {
				Attachment attachment = chatMsg.getAttachment();
				if (attachment == null) {
					android.util.Log.e(TAG, "click burn audio >> attachment=null");
					return;
				}
				String path = attachment.getSrcUri();
				if (StringUtils.isEmptyString(path) || !FileUtil.isFileExist(path)) {
					Log.w(TAG, "rightBurnClickImpl: no audio file , download...");

					AudioDownloadTask.downloadAudio(chatMsg);
					return;
				}
			}
			intent2Burn.setClass(context, BurnMsgViewActivity.class);
			intent2Burn.putExtra("burn_message_left_or_right_tag", "right");
			intent2Burn.putExtra("burn_message_single_or_group_tag", "group");
			intent2Burn.putExtra("burn_message_group_tag", groupId);
			MessageManager.addOneMsgIntoTmp(chatMsg);
			intent2Burn.putExtra("message.im.key", chatMsg.getUniqueId());
		}
		// Only one burn view opens per second; lastClickTime is shared with the receipt handler
		// and the long-click guard.
		if (System.currentTimeMillis() - lastClickTime > 1000L) {
			lastClickTime = System.currentTimeMillis();
			startActivity(intent2Burn);
		}
	}

	/**
	 * Shows the avatar button for the owner or, in a security group, for anyone; it is hidden only
	 * when the group has no owner, otherwise its visibility is left unchanged.
	 */
	private void updateOwnerVisibility() {
		String groupOwner = group.getOwner();
		if (groupOwner != null) {
			if (AppConfigManager.getInstance().getUsername().equals(groupOwner)) {
				avatarView.setVisibility(View.VISIBLE);
			} else if (group.isSecurity()) {
				avatarView.setVisibility(View.VISIBLE);
			}
		} else {
			avatarView.setVisibility(View.GONE);
		}
	}

	/**
	 * Resends a message only in "error" status and while the connection works. Owner-only speech
	 * limits resending to the owner, only-audio mode limits it to audio messages, and each refusal
	 * shows a toast.
	 */
	private void onResendClick(View view) {
		final ChatMessage tag = (ChatMessage) view.getTag();
		if (tag.getStatus().equals("error")) {
			Log.i(TAG, "group get with :" + tag.getWith());
			Log.i(TAG, "group  :" + group.getNickName());

			Log.i(TAG, "group isJoin before:" + group.isJoined());
			if (isConnectionEffective()) {
				Log.i(TAG, "group isJoin after:" + group.isJoined());
				if (group.isOnlyOwnerVoice()) {
					if (group.isOnlyAudio()) {
						if (AppConfigManager.getInstance().getUsername().equals(group.getOwner())) {
							if ("audio".equals(tag.getType())) {
								resendMessage(tag);
							} else {
								getIBaseActivity().showToast(R.string.group_audio_select_mode_resend);
							}
						} else {
							getIBaseActivity().showToast(R.string.group_banned_select_mode);
						}
					} else {
						if (AppConfigManager.getInstance().getUsername().equals(group.getOwner())) {
							resendMessage(tag);
						} else {
							getIBaseActivity().showToast(R.string.group_banned_select_mode);
						}
					}

				} else {
					if (group.isOnlyAudio()) {
						if ("audio".equals(tag.getType())) {
							resendMessage(tag);
						} else {
							getIBaseActivity().showToast(R.string.group_audio_select_mode_resend);
						}
					} else {
						resendMessage(tag);
					}
				}
			} else {
				showToast(R.string.send_file_failure);
			}
		}

	}

	/**
	 * Rebuilds memberUsers from the AtSpanDrawable chips still in the text, so deleting a chip
	 * also drops its user. Null text clears the list, and text that is not a
	 * SpannableStringBuilder leaves it untouched.
	 */
	private void syncAtSpans(CharSequence toExamine) {
		if (memberUsers == null) {
			return;
		}
		if (toExamine == null) {
			memberUsers.clear();
		} else {
			if (toExamine instanceof SpannableStringBuilder) {
				memberUsers.clear();
				SpannableStringBuilder current = (SpannableStringBuilder) toExamine;
				Object[] spans = current.getSpans(0, toExamine.length(), ImageSpan.class);
				for (int i = 0; i < spans.length; i++) {
					ImageSpan currentSpan = (ImageSpan) spans[i];
					Drawable drawable = currentSpan.getDrawable();

					if (drawable instanceof AtSpanDrawable) {
						AtSpanDrawable atDrawable = (AtSpanDrawable) drawable;
						// A chip whose user is no longer found in the group gives null, which
						// addAtUser skips.
						addAtUser(group.getUserByName(atDrawable.userName));
					}
				}
			}
		}

	}

	/**
	 * Sets the unselected attention icon for secure or non-secure mode; in attention mode the icon
	 * is left as it is.
	 */
	private void updateAttentionIcon() {
		if (!TextUtils.equals(attentionText, "attention") && AKeyManager.isSecurity()) {
			attentionIcon.setImageResource(R.drawable.attention_msg_img_unchose);
		} else if (!TextUtils.equals(attentionText, "attention") && !AKeyManager.isSecurity()) {
			attentionIcon.setImageResource(R.drawable.ic_attention_unchose_unse);
		}
	}

	/**
	 * Opens a file message. If its source path is not valid it queues a download, unless one is
	 * running; a download that cannot be queued only refreshes that message in the list. A valid
	 * file is marked read when received, its status is persisted on the MessageManager handler,
	 * and it opens as a folder preview or as a file.
	 */
	private void openFileMessage(ChatMessage msgType) {
		if (msgType == null) {
			Log.w(TAG, "message is null do not handle file click");
			return;
		}
		if (!FileUtil.checkPathValid(msgType.getAttachment().getSrcUri())) {
			if (DownloadFileManager.getInstance().isDownloading(msgType.getUniqueId())) {
				Log.i(TAG, "isDownloading");
			} else {
				boolean taskAdd = DownloadFileManager.getInstance().addDownloadFileRunnable(msgType,
						msgType.getUniqueId(), this);
				Log.i(TAG, "not isDownloading:" + taskAdd);
				if (!taskAdd) {
					chatPresenter.justReplaceThisMsg(msgType);
					return;
				}

			}
		} else {
			// Only received messages send a read mark; own messages are left alone.
			if ("recv_message".equals(msgType.getDir())) {
				markMessageRead(msgType);
			}
			Log.i(TAG, "downloaded and open file");
			msgType.getAttachment().setFileStatus("download");

			MessageManager.getInstance().executeHandler(() -> updateFileStatus(msgType));

			notifyDataChanged();
			if ("directory".equals(msgType.getAttachment().getAkcType())) {
				MessageManager.addOneMsgIntoTmp(msgType);
				GardeRexUtils.startFolderPreviewActivity(getIBaseActivity(), msgType.getUniqueId(), null,
						msgType.getAttachment().isReadOnly());
			} else {
				openDownloadedFile(msgType);
			}

		}
	}

	private void openImageMessage(ChatMessage msg) {
		if (msg == null) {
			Log.w(TAG, "message is null");
			return;
		}
		// Normal images open in a swipeable preview fed with the ids of every image message in the
		// chat; burn images open alone in the single-image preview.
		if ("never_burn".equals(msg.getDestroy())) {
			Intent intent2ImagePreview = new Intent();
			ArrayList<String> idList = new ArrayList<>();
			List<ChatMessage> imageList = getAllImageMessage();
			for (ChatMessage message : imageList) {
				idList.add(message.getUniqueId());
			}
			intent2ImagePreview.putStringArrayListExtra("message.im.key", idList);
			intent2ImagePreview.putExtra("message.im.key.count", msg);
			intent2ImagePreview.putExtra("unstable_chat", false);
			intent2ImagePreview.setClass(context, ChatImagePreviewActivity.class);
			GardeRexUtils.startActivityWithoutAnimation(this, intent2ImagePreview);
		} else {
			Intent intent2ImagePreview = new Intent();
			MessageManager.addOneMsgIntoTmp(msg);
			intent2ImagePreview.putExtra("message.im.key", msg.getUniqueId());
			intent2ImagePreview.setClass(context, ImagePreviewActivity.class);
			startActivity(intent2ImagePreview);
		}
	}

	/**
	 * Opens a burn-after-read message received from others; same routing as the right-hand
	 * version, but with a "left" tag and a download limit check for audio.
	 */
	private void openLeftBurnMessage(ChatMessage chatMsg) {
		if (chatMsg == null) {
			Log.w(TAG, "msg is null do not handle left burn click ");
			return;
		}
		String groupId = getWith();
		Intent intent2Burn = new Intent();
		intent2Burn.putExtra("start_mode_key", true);
		String type = chatMsg.getType();
		if ("image".equals(type)) {
			intent2Burn.setClass(context, ImagePreviewActivity.class);
			intent2Burn.putExtra("burn_message_left_or_right_tag", "left");
			intent2Burn.putExtra("burn_message_single_or_group_tag", "group");
			intent2Burn.putExtra("burn_message_group_tag", groupId);
			intent2Burn.putExtra("message.im.key", chatMsg.getUniqueId());
		} else if ("video".equals(type)) {
			intent2Burn.setClass(context, VideoPreviewActivity.class);
			intent2Burn.putExtra("burn_message_left_or_right_tag", "left");
			intent2Burn.putExtra("burn_message_single_or_group_tag", "group");
			intent2Burn.putExtra("burn_message_group_tag", groupId);
			intent2Burn.putExtra("message.im.key", chatMsg.getUniqueId());
		} else {
			if ("audio".equals(type)) {
				Attachment attachment = chatMsg.getAttachment();
				if (attachment == null) {
					Log.e(TAG, "click burn audio >> attachment=null");
					return;
				}
				// if audio is not downloaded, download IMMediately
				String absolutePath = attachment.getSrcUri();
				if (!FileUtil.checkPathValid(absolutePath)) {

					// When downloads are limited, a toast event is sent instead of downloading;
					// either way nothing opens until the audio exists locally.
					if (AppConfigManager.getInstance().needLimitDownload()) {
						EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
					} else {
						AudioDownloadTask.downloadAudio(chatMsg);
					}
					return;
				}

			}

			intent2Burn.setClass(context, BurnMsgViewActivity.class);
			intent2Burn.putExtra("burn_message_left_or_right_tag", "left");
			intent2Burn.putExtra("burn_message_single_or_group_tag", "group");
			Log.d(TAG, "groupId :" + getWith());
			intent2Burn.putExtra("burn_message_group_tag", groupId);
			intent2Burn.putExtra("message.im.key", chatMsg.getUniqueId());
		}

		MessageManager.addOneMsgIntoTmp(chatMsg);
		if (System.currentTimeMillis() - lastClickTime > 1000L) {
			lastClickTime = System.currentTimeMillis();
			startActivity(intent2Burn);
		}
	}

	/**
	 * Attaches every click handler to a freshly bound adapter. Each handler first asks
	 * isIgnoreClick and then forwards the view, whose tag carries the message or user.
	 */
	private void bindAdapterListeners(ChatAdapter adapter) {
		if (adapter == null) {
			Log.w(TAG, "mAdapter is null implement listener failed");
			return;
		}

		// Long-press menus and avatar mentions are attached only outside a topic chat.
		if (topic == null) {
			adapter.setmRefHeadLongClickListener(messageLongClickListener);
			adapter.setMessageContentLongClickListener(messageLongClickListener);
			adapter.setAvatarLongClickListener(avatarLongClickListener);

		}

		adapter.setLeftAvatarClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				// start userinfo fragment
				onLeftAvatarClick(v);
			}
		});
		adapter.setRightAvatarClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				// start userinfo fragment
				onAvatarRightClick(v);
			}
		});

		adapter.setSentFailedClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onResendClick(v);
			}
		});

		adapter.setFileClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onFileClick(v);
			}
		});

		adapter.setLeftAudioClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onLeftAudioClick(v);
			}
		});
		adapter.setRightAudioClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				playAudioFromView(v);
			}
		});
		adapter.setImageClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onImageClick(v);
			}
		});
		adapter.setVideoClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onVideoClick(v);
			}
		});
		adapter.setRightBurnClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onBurnRightClick(v);
			}
		});
		adapter.setLeftBurnClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onLeftBurnClick(v);
			}
		});

		adapter.setmReceiptClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				onReceiptClick(v);
			}
		});

		setCardClickListener();
		setTransmitListener();
		setArticleClickListener();//文章消息
		setVoteListener();//投票消息

		// Set on the chatAdapter field rather than on the parameter, so it relies on that field
		// already holding this adapter.
		chatAdapter.setmReviewClickListener(new ItemClickListener(this) {
			@Override
			public void onClick(View v) {
				if (isIgnoreClick()) {
					return;
				}
				ChatMessage message = (ChatMessage) v.getTag();
				openReviewInfo(message);
			}
		});

	}


	/**
	 * Marks an unread video as read locally and on the server before opening the preview, which is
	 * debounced to once per second by lastVideoClickTime.
	 */
	private void openVideoMessage(ChatMessage chatMsg) {
		if (chatMsg == null) {
			Log.w(TAG, "msg is null do not handle video click");
			return;
		}
		if ("unread".equals(chatMsg.getReadStatus())) {
			chatMsg.setReadStatus("read");
			chatPresenter.justReplaceThisMsg(chatMsg);
			ArrayList<String> array = new ArrayList<>();
			array.add(chatMsg.getUniqueId());
			MessageManager.setReadToServer(array, group.getName(), "group");
		}
		MessageManager.addOneMsgIntoTmp(chatMsg);
		Intent intent2VideoPreview = new Intent(context, VideoPreviewActivity.class);
		intent2VideoPreview.putExtra("message.im.key", chatMsg.getUniqueId());
		if (System.currentTimeMillis() - lastVideoClickTime > 1000L) {
			lastVideoClickTime = System.currentTimeMillis();
			startActivity(intent2VideoPreview);
		}
	}

	/**
	 * Passes the special-attention key to the presenter, which filters the record list by it.
	 */
	private void setSpecialAttention(String watchSbMsgKey) {
		((IGroupChatRecordPresenterImpl) chatPresenter).setmSpecialAttentionSwitch(watchSbMsgKey);
	}

	private void onImageClick(View v) {
		ChatMessage msg = (ChatMessage) v.getTag();
		openImageMessage(msg);
	}

	private int insertAtUser(String jid, boolean isGroup, User groupUser, boolean addAtWhenNotGroup, boolean addSpace, int location) {

		GroupUser groupUser1 = group.getMemberByJID(jid);
		if (!isGroup) {
			// Unless a group mention was requested, the passed user is ignored and looked up by
			// jid.
			groupUser = group.getUserByJid(jid);
		}
		if (groupUser != null) {

			StringBuilder builder = new StringBuilder();
			if (isGroup) {
				builder.append("@");
			}

			if (addAtWhenNotGroup) {
				builder.append("@");
			}

			if (addSpace) {
				builder.append(" ");
			}

			if (groupUser1 != null && !TextUtils.isEmpty(groupUser1.getmNickname())) {
				builder.append(groupUser1.getmNickname());
			} else {

				builder.append(groupUser.getNickName());
			}

			builder.append(' ');

			String content = builder.toString();
			if (content.length() >= AppConfigManager.getInstance().contentSizeLimit() * 5) {
				Log.w(TAG, "too much content,at cancel");
				return -2;
			}

			if (memberUsers == null) {
				memberUsers = new ArrayList<>();
			}

			insertAtSpan(groupUser, content, location);
			addAtUser(groupUser);
			return builder.length();
		} else {
			Log.w(TAG, "cant find user in contacters");
			return -3;
		}

	}

	/**
	 * Restores the short banner text and a one-line-high layout, and makes the scroll view swallow
	 * every touch again.
	 */
	private void collapseBlackboard() {
		// 恢复拦截触摸事件监听
		contentScrollView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return ignoreTouchEvent(v, event);
			}
		});
		atYouText.setText(collapsedBlackboardText);
		atYouText.setLines(blackboardMaxLines);
		ViewGroup.LayoutParams params = blackboardLayout.getLayoutParams();
		int currentHeight = atYouText.getLineHeight() + blackboardLayout.getPaddingTop()
				+ blackboardLayout.getPaddingBottom();
		currentHeight += subtitleView.getHeight();
		// Height is one text line plus paddings plus the sender header height plus 10 px.
		params.height = currentHeight + 10;
		blackboardLayout.setLayoutParams(params);

		subtitleView.setSelected(false);

	}

	/**
	 * value had changed.
	 * @return
	 */
	private boolean modeChanged() {
		// True when any cached restriction differs from the group's current state or the
		// off-server state moved; refreshMode then updates the caches.
		return lastOnlyOwnerVoice != group.isOnlyOwnerVoice() ||
				lastOnlyAudio != group.isOnlyAudio() ||
				lastBanMe != group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername()) ||
				offServerModeChanged();
	}

	/**
	 * Tells MessageManager that the banner's top message, identified by its sequence number, has
	 * been consumed for this session; on success it clears notifications, rechecks for a newer
	 * mention and logs the action.
	 */
	private void consumeAtMessages(ChatMessage chatMessage) {
		// Only one consume request is followed at a time; the older one is disposed first.
		if (atMessageDisposable != null) {
			atMessageDisposable.dispose();
		}
		atMessageDisposable = new RxObserver<String>() {
			@Override
			public void onError(Throwable e) {
				Log.w(TAG, "consume at message error");
				e.printStackTrace();
			}

			@Override
			public void onComplete() {
				Log.i(TAG, "consume at message complete");
			}

			@Override
			public void onNext(String s) {
				NoticeManager.getInstance().clearMessageNotify();
				// With the newer top-message provider the presenter is not asked to recheck here.
				if (!AKCAppConfiguration.INSTANCE.newTopMessageProvider()) {
					groupRecordPresenter.checkAtMessage(false);
				}

				GardeRexUtils.logNormalAppAction(true,
						group.getSimpleName(),
						AppAction.APP_ACTION_72, "", 0L);
			}
		};

		AKSessionBean akBean = SessionManager.getInstance().getAKSession(getWith());
		if (akBean == null) {
			Log.w(TAG, "akb is null do not consume check top msg");
		} else {
			MessageManager.getInstance().consumeOneTopMessageWithRX(akBean.getSessionId(), akBean.getWith(),
					chatMessage.getmSeqNO()).observeOn(AndroidSchedulers.mainThread()).
					subscribeOn(Schedulers.io()).subscribe(atMessageDisposable);

		}
	}

	private boolean isMemberInfoForbidden() {
		return group.isForbiddenCheckMemInfo() && !isOwnerOrManager();
	}

	private void onVideoClick(View v) {
		ChatMessage msg = (ChatMessage) v.getTag();
		openVideoMessage(msg);
	}

	/**
	 * True for a receipt message that is not yet "read" and not "on_destroy"; only then does a
	 * receipt tap open the details.
	 */
	private boolean isUnreadAndNotDestroyed(ChatMessage tag) {
		return !"read".equals(tag.getReadStatus()) && !"on_destroy".equals(tag.getStatus());
	}

	/**
	 * Opens the banner message by type after the DLP check passes; unknown types do nothing.
	 */
	private void dispatchMessageClick(ChatMessage message) {
		if (message == null) {
			Log.w(TAG, "message is null");
			return;
		}
		String mChatMessageType = message.getType();

		if (!DLPManger.showDLPSourceFile(message)) {
			showToast(R.string.dlp_message);
			return;
		}

		// After opening a burn message the banner is closed through its close view, which also
		// consumes the message.
		if ("burn_after_read".equals(message.getDestroy())) {
			openLeftBurnMessage(message);
			closeBlackboardView.performClick();
		} else if ("image".equals(mChatMessageType)) {
			openImageMessage(message);
		} else if ("audio".equals(mChatMessageType)) {
			playAudioMessage(message, false);
		} else if ("video".equals(mChatMessageType)) {
			openVideoMessage(message);
		} else if ("file".equals(mChatMessageType)) {
			openFileMessage(message);
		} else if ("card".equals(mChatMessageType)) {
			handleCardClick(message);
		} else if ("muc_vote".equals(mChatMessageType)) {
			showVoteInfo(message);
		}
	}

	/**
	 * Changed when the off-server flag flipped, or while off-server when the night-lock mode
	 * differs from the one stored in refreshMode.
	 */
	private boolean offServerModeChanged() {
		boolean flag = offServerFlag != AppConfigManager.getInstance().isOffServerModel() ||
				(offServerFlag && computeNightLockMode() != offServerMode);
		return flag;
	}

	/**
	 * Leaves the touch for the scroll view while the banner is expanded.
	 */
	private static boolean ignoreTouch(View v, MotionEvent event) {
		return false;
	}

	/**
	 * Consumes every touch so the collapsed banner cannot scroll.
	 */
	private static boolean ignoreTouchEvent(View v, MotionEvent event) {
		return true;
	}

	/**
	 * Sizes the expanded banner to at most 5 text lines. Example: line height 40 px and 7 lines
	 * give 5 × 40 = 200 px plus paddings and the sender header height.
	 */
	private void expandBlackboardView() {
		ViewGroup.LayoutParams params = blackboardLayout.getLayoutParams();
		int lineCount = collapsedLineCount > 5 ? 5 : collapsedLineCount;
		int totalHeight = atYouText.getLineHeight() * lineCount + blackboardLayout.getPaddingTop()
				+ blackboardLayout.getPaddingBottom();
		totalHeight += subtitleView.getHeight();
		params.height = totalHeight;
		blackboardLayout.setLayoutParams(params);
		subtitleView.setSelected(true);
	}

	/**
	 * Runs after the sender header is laid out. When it wraps to a second line, the sender part is
	 * cut where that line ends and "..." is put in, and the banner is limited to 1 line; otherwise
	 * it stays at 2.
	 */
	private void ellipsizeSender(StringBuilder builder, String username) {
		subtitleView.getLayout();
		int lines = subtitleView.getLineCount();
		Log.i(TAG, "check lint count:" + lines);
		if (lines > 1) {
			int lineEnd = subtitleView.getLayout().getLineEnd(1);
			// newLen is the end of the second line minus the length of the header text that is not
			// the sender name; the name is shortened only when it is longer than newLen and newLen
			// is above 3.
			int newLen = lineEnd - (builder.length() - username.length());
			if (username.length() > newLen && newLen > 3) {
				builder.replace(newLen - 4, username.length()
						- 1, "...");
				subtitleView.setText(new SpannableString(builder.toString()));
			}

			blackboardMaxLines = 1;
		} else {
			blackboardMaxLines = 2;
		}
	}

	/**
	 * Lays out without a limit to count lines, then derives the collapsed text. Example: limit 2
	 * with the first two lines ending at index 48 keeps characters 0–45 and appends "...".
	 */
	private void measureBlackboardLines() {
		atYouText.setMaxLines(Integer.MAX_VALUE);
		collapsedLineCount = atYouText.getLineCount();
		if (collapsedLineCount > blackboardMaxLines) {
			int lineEnd = atYouText.getLayout().getLineEnd(blackboardMaxLines - 1);
			CharSequence subSequence = fullBlackboardText.subSequence(0, lineEnd > 2 ? lineEnd - 2 : 0);
			StringBuilder builder = new StringBuilder();
			builder.append(subSequence);
			builder.append("...");
			collapsedBlackboardText = builder.toString();
		} else {
			collapsedBlackboardText = fullBlackboardText;
		}

		// Collapsing right after measuring means a new banner always starts short.
		collapseBlackboard();
	}

	/**
	 * Tapping the banner body expands it when collapsed and then opens the message.
	 */
	private void onBlackboardMessageClick(ChatMessage message, View v) {
		if (!subtitleView.isSelected()) {
			expandBlackboard();
		}
		dispatchMessageClick(message);
	}

	/**
	 * Tapping the sender header toggles the banner between expanded and collapsed, then opens the
	 * message.
	 */
	private void onSenderTextClick(ChatMessage message, View v) {
		if (subtitleView.isSelected()) {
			collapseBlackboard();
		} else {
			expandBlackboard();
		}
		dispatchMessageClick(message);
	}

	private void onAtTextClick(ChatMessage message, View v) {
		if (!subtitleView.isSelected()) {
			expandBlackboard();
		}

		dispatchMessageClick(message);

	}

	/**
	 * Persists the attachment's source uri or download status; static so it can run on the
	 * MessageManager handler.
	 */
	private static void updateFileStatus(ChatMessage msgType) {
		MessageManager.getInstance().updateFileSrcUriOrDownloadStatus(msgType.getUniqueId(),
				msgType.getAttachment());
	}

	private void onGroupDestroyConfirm(View v) {
		destroyGroup();
	}

	private void openGroupInfoFromRight(View view) {
		FlavorUtil.isFlavor("boxtalk");
		Intent intent = new Intent();
		intent.putExtra("aim_group", getWith());
		intent.setClass(GroupChatActivity.this, GroupInfoActivity.class);
		startActivity(intent);
	}

	private void onSettingsClick(View v) {
		onAkeyIdClicked();
	}

	/**
	 * Back from the title first clears a member filter, then turns special attention off, and only
	 * then closes the screen.
	 */
	private void onBackClick(View v) {
		if (isValidChatName()) {
			onlyWatchSomebody = null;
			refreshTitleText();
			refreshMessages();
		} else if (TextUtils.equals(specialAttention, "spec_attn_on")) {
			specialAttention = "spec_attn_off";
			refreshMessages();
		} else {
			getIBaseActivity().closeInput();
			finish();
		}
	}

	private void openGroupInfoFromTitle(View v) {
		Intent intent = new Intent();
		intent.putExtra("aim_group", getWith());
		intent.setClass(GroupChatActivity.this, GroupInfoActivity.class);
		startActivity(intent);
	}

	private void onCloseBlackboardClick(View v) {
		consumeAtMessages((ChatMessage) v.getTag());
	}

	/**
	 * An empty lookup result means the account is gone, so the local user is marked "logout" and
	 * saved as a stranger; the list is passed on unchanged.
	 */
	private static List<User> markLogoutStranger(User user, List<User> value) {
		if (value.isEmpty()) {
			user.setUserStatus("logout");
			UserManager.getInstance().addOneStrangerOrUpdateInDB(user);
		}
		return value;
	}

	/**
	 * Runs on an io thread: uploads the image as a custom emoticon. A sent message uses its local
	 * file when present, otherwise the image is downloaded. Returns false when the download fails
	 * or no path is known.
	 */
	private static Boolean addEmoticonFromMessage(ChatMessage chatMessage, String ignored) {
		if (chatMessage.getDir().equals("send_message")) {
			String path = chatMessage.getAttachment().getSrcUri();
			if (FileUtil.isFileExist(path)) {
				Log.d(TAG, "add local ,img is exist");
				EmoticonManager.Companion.getInstance().upLoadToServer(path);
				return true;
			} else {
				Log.d(TAG, "add local ,img is not exist");
			}
		}

		if (FileUtil.downloadImageSource(chatMessage)) {
			String path = FileUtil.getImgPath(chatMessage);
			if (TextUtils.isEmpty(path)) {
				Log.d(TAG, "img path is empty");
				return false;
			}
			Log.d(TAG, "start add emoticon ");
			// A ".encr" suffix is cut off (5 characters) to reach the plain file; if that file
			// does not exist the attachment's source uri is used instead.
			if (path.endsWith(".encr")) {
				path = path.substring(0, path.length() - 5);
			}
			if (!FileUtil.isFileExist(path) && chatMessage.getAttachment() != null) {
				path = chatMessage.getAttachment().getSrcUri();
				Log.d(TAG, "jdoe new path is " + path);
			}
			EmoticonManager.Companion.getInstance().upLoadToServer(path);
			return true;
		} else {
			Log.d(TAG, "download img failed");
			return false;
		}
	}

	/**
	 * Variables must come first: initVariables resolves the group and presenter that initData
	 * uses.
	 */
	private void init() {
		initVariables();
		initData();
	}

	private void initData() {
		initChatView();
		// Re-setting the current text with the cursor at its end leaves the cursor after the text.
		String draft = inputEditText.getText().toString();
		inputEditText.setSelection(draft.length(), draft.length());
		inputEditText.setText(draft);
		initInputLayout(inputLayout, recordLayout);
		initRecyclerView(messageListView);
		attentionIcon.setVisibility(View.VISIBLE);
		// The attention icon toggles between normal and attention mode 200 ms after a tap, then
		// rebuilds the input bar with the new mode and reloads the list.
		RxView.clicks(attentionIcon).delay(200L, TimeUnit.MILLISECONDS)
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<Object>() {
					@Override
					public void onError(Throwable e) {
						e.printStackTrace();
					}

					@Override
					public void onNext(Object o) {
						if ("".equals(attentionText)) {
							switchAttentionMode(true);
							getIBaseActivity().showToast(
									ResourceUtils.getString(GroupChatActivity.this, R.string.attention_msg_mode));
						} else if ("attention".equals(attentionText)) {
							switchAttentionMode(false);
							getIBaseActivity().showToast(
									ResourceUtils.getString(context, R.string.general_msg_mode));
						}
						boolean isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
						boolean isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
						faceLayout.refreshInputBar(computeInputFlags(), isOwnerOrManager, isOwner);
						refreshMessages();
					}
				});
		moreOpButton.setVisibility(View.VISIBLE);
		moreOpButton.setOnClickListener(v -> openGroupInfoFromRight(v));
		avatarView.setOnClickListener(v -> onSettingsClick(v));
		titleBackView.setOnClickListener(v -> onBackClick(v));
		sendImageView.setOnClickListener(v -> openGroupInfoFromTitle(v));
		findViewById(R.id.chat_voice_btn).setOnClickListener(voiceClickListener);
		initFunctionViews();
		closeBlackboardView.setOnClickListener(v -> onCloseBlackboardClick(v));
		// Send pipeline: refuse when not secure, reject empty or sensitive text, allow a
		// translation step, then send in pieces no longer than contentSizeLimit. On any exception
		// the remaining text goes back into the input.
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!AKeyManager.isSecurity()) {
					Log.w(TAG, "normal mode ,forbidden send msg");
					getIBaseActivity().showToast(
							ResourceUtils.getString(context, R.string.no_sec_mode_forbidden_send_msg));
					return;
				}
				String text = GardeRexUtils.checkTextBeforeSend(inputEditText.getText().toString());
				Log.debug(TAG, "send nessage is " + text);
				if (TextUtils.isEmpty(text)) {
					getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.can_not_send_empty));
					return;
				}
				if (!checkTranslateSend(text)) {
					Log.i(TAG, "toTranslateSendMsg");
					return;
				}
				// The pair's first value says whether sending may go on; its array holds the text
				// to send and the extra text.
				Pair<Boolean, String[]> pair = prepareSendContent(text, "");
				if (!pair.getFirst()) {
					return;
				}
				String sendText = pair.getSecond()[0];
				String extraText = pair.getSecond()[1];
				try {
					if (AppConfigManager.getInstance().checkSensitive(sendText)) {
						getIBaseActivity().showToast(R.string.lng_sensitive_text_fobid_send_info);
						return;
					}
					isSending = true;
					String attentionMode = attentionText;
					if ("attention".equals(attentionMode)) {
						GardeRexUtils.logNormalAppAction(true, group.getSimpleName(),
								AppAction.APP_ACTION_70, "", 0L);
					}
					// Text starting with "@" is logged as a mention send.
					if (sendText != null && sendText.startsWith("@")) {
						GardeRexUtils.logNormalAppAction(true, group.getSimpleName(),
								AppAction.APP_ACTION_71, "", 0L);
					}
					// long text is sent in pieces of the content size limit, never splitting a surrogate pair
					while (isSending) {
						ChatMessage refMessage = null;
						if (aiPanelView.getTag() != null) {
							refMessage = (ChatMessage) aiPanelView.getTag();
						}
						// Splitting only applies without extra text. string2Asii is applied to the
						// last 4 characters before the limit; unless it returns 4 the piece ends
						// at limit - 4 + that count, e.g. 10 - 4 + 2 = 8 with a limit of 10. When
						// it returns 4, the piece ends at the limit, or one character earlier when
						// the last character's hex code is either listed value.
						if (sendText.length() > AppConfigManager.getInstance().contentSizeLimit()
								&& TextUtils.isEmpty(extraText)) {
							int asciiCount = StringUtils.string2Asii(sendText.substring(
									AppConfigManager.getInstance().contentSizeLimit() - 4,
									AppConfigManager.getInstance().contentSizeLimit()));
							int pieceEnd;
							if (asciiCount == 4) {
								String unicode = StringUtils.string2Unicode(sendText.substring(
										AppConfigManager.getInstance().contentSizeLimit() - 1,
										AppConfigManager.getInstance().contentSizeLimit()));
								if (!"d83d".equals(unicode) && !"d83c".equals(unicode)) {
									pieceEnd = AppConfigManager.getInstance().contentSizeLimit();
								} else {
									pieceEnd = AppConfigManager.getInstance().contentSizeLimit() - 1;
								}
							} else {
								pieceEnd = AppConfigManager.getInstance().contentSizeLimit() - 4 + asciiCount;
							}
							// A reference message kept as the AI panel's tag turns each piece into
							// a reply to that message.
							if (refMessage != null) {
								sendReplyTextMessage(extraText, sendText.substring(0, pieceEnd), refMessage,
										burnMode, true, attentionMode);
							} else {
								sendTextMessage(extraText, sendText.substring(0, pieceEnd), burnMode, true,
										attentionMode);
							}
							sendText = sendText.substring(pieceEnd);
							// In "antiShot" burn mode only the first piece is sent, with a toast
							// about the limit.
							if ("antiShot".equals(burnMode)) {
								getIBaseActivity().showToast(R.string.noshot_limit4words);
								isSending = false;
							}
							continue;
						}
						// The last or only piece ends the loop after it is sent; continue just
						// re-tests the now false flag.
						isSending = false;
						if (refMessage != null) {
							sendReplyTextMessage(extraText, sendText, refMessage, burnMode, true, attentionMode);
							continue;
						}
						sendTextMessage(extraText, sendText, burnMode, true, attentionMode);
					}
					inputEditText.setText("");
					afterSendMessage();
					// A successful send drops the saved draft, its burn mode and its mentioned
					// users for this group.
					TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
					TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
					TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().remove(getWith());
					if (aiPanelView.getTag() != null) {
						setReferenceVisible(false, null);
					}
				} catch (Exception e) {
					getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.send_message_failure));
					e.printStackTrace();
					inputEditText.setText(sendText);
					if (aiPanelView.getTag() != null) {
						setReferenceVisible(false, null);
					}
				}
			}
		});
		refreshOperationGrid();
		refreshBurnState();
		// The intent may start the screen filtered to one member or with special attention on.
		onlyWatchSomebody = getIntent().getStringExtra("watch_sb_msg_key");
		specialAttention = getIntent().getStringExtra("watch_special_attention_key");
		// Restores the draft saved in onPause together with its burn mode and mentioned users;
		// stale entries are removed when no draft text exists.
		CharSequence draftText = TempSaveMessage.getInstance().getTempSaveMapList().get(getWith());
		if (draftText != null) {
			inputEditText.setText(draftText);
			inputEditText.setSelection(draftText.length(), draftText.length());
			String draftBurnMode = TempSaveMessage.getInstance().getTempSaveForBurnList().get(getWith());
			if (draftBurnMode != null) {
				burnMode = draftBurnMode;
				setSwitchImg();
			} else {
				TempSaveMessage.getInstance().getTempSaveForBurnList().remove(getWith());
			}
			List<User> atUsers = TempSaveMessage.getInstance().getTempSaveForAtMessageUserList()
					.get(getWith());
			if (atUsers != null) {
				memberUsers = (ArrayList<User>) atUsers;
			} else {
				TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().remove(getWith());
			}
		} else {
			TempSaveMessage.getInstance().getTempSaveMapList().remove(getWith());
		}
		prepareInputView();
		// The watcher is attached only after the draft is restored, so restoring text with '@'
		// does not open the picker.
		inputEditText.addTextChangedListener(atTextWatcher);
		initChatState();
		initTopic();
		refreshMessageList(true);
		faceLayout.handleSecondLineToolIcon("group");
	}

	/**
	 * Resolves the group and builds the presenter; when the group is missing the screen finishes
	 * before a presenter exists.
	 */
	private void initVariables() {
		initChatTarget();
		if (AppConfigManager.getInstance().isSupportGroupWatermark()) {
			updateWatermark();
		}
		attentionIcon = (ImageView) findViewById(R.id.blackboard_switch_img);
		atYouText = (EmojiconTextView) findViewById(R.id.somebody_at_you);
		blackboardLayout = findViewById(R.id.rl_blackboard);
		closeBlackboardView = findViewById(R.id.iv_close_blackboard);
		if (group == null) {
			Log.w(TAG, "group is null finish activity");
			finish();
			return;
		}
		// One presenter serves as both the generic chatPresenter and the group-specific one, so
		// both fields see the same state.
		IGroupChatRecordPresenterImpl presenter = new IGroupChatRecordPresenterImpl(this, this,
				getIBaseActivity(), group);
		chatPresenter = presenter;
		groupRecordPresenter = presenter;
		presenter.chatRecordListener = chatRecordListener;
	}

	/**
	 * After a withdraw is confirmed, the withdrawn text goes back into the input for editing.
	 */
	private void onWithdrawConfirm(ChatMessage chatMessage, View v) {
		getIBaseActivity().dismissAlertDialog();
		reEditMessage(chatMessage.getContent());
	}

	private void onDialogDismiss(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	/**
	 * Saves the attachment only if the runtime permission request was granted.
	 */
	private static void saveAttachmentConfirm(ChatMessage chatMessage, Boolean granted) {
		if (granted) {
			GardeRexUtils.saveAsMsgAttachment(chatMessage);
		}
	}

	/**
	 * Avatar long press adds a mention unless the group is only-audio, or owner-only speech
	 * applies and this user is neither owner nor manager; the press always counts as handled.
	 */
	private boolean onAtLongClick(View v) {
		if (group.isOnlyAudio()) {
			Log.w(TAG, "had only audio,what do you at?");
			return true;
		}
		if (group.isOnlyOwnerVoice() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
			Log.w(TAG, "had only owner voice,what do you at?");
			return true;
		}
		User user = (User) v.getTag(-835572091);
		atUser(user.getJID(), user);
		return true;
	}

	private void onAlertDismiss(View v) {
		getIBaseActivity().dismissAlertDialog();
	}

	private void notifyListChanged() {
		chatAdapter.notifyDataSetChanged();
	}

	/**
	 * Uses the bitmap the watermark was last drawn on, else the current bitmap background, or a
	 * blank bitmap the size of chatLayout when the background is not a bitmap.
	 */
	private void emitChatBackground(ObservableEmitter<Bitmap> emitter) {
		// Runs on an io thread. The stored unwatermarked bitmap takes priority so redraws never
		// stack; a new blank bitmap is made only when the background is not a bitmap.
		Drawable background = chatLayout.getBackground();
		emitter.onNext(watermarkBase != null ? watermarkBase : background instanceof BitmapDrawable ? ((BitmapDrawable) background).getBitmap()
				: Bitmap.createBitmap(chatLayout.getWidth(), chatLayout.getHeight(), Bitmap.Config.ARGB_4444));
		emitter.onComplete();
	}

	/**
	 * Draws the watermark text on a mutable copy of the background and sets the result as the chat
	 * background, keeping the original for later redraws.
	 */
	private void setWatermark(final String watermark) {
		Observable.create(this::emitChatBackground)
				.subscribeOn(Schedulers.io())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new RxObserver<Bitmap>() {
					@Override
					public void onNext(Bitmap background) {
						// draw the watermark text tiled and rotated over the chat background
						Bitmap bitmap = background.copy(Bitmap.Config.ARGB_8888, true);
						watermarkBase = background;
						Canvas canvas = new Canvas(bitmap);
						Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
						// Black at alpha 0x1A (26 of 255, about 10%), so the text stays faint.
						paint.setColor(0x1A000000);
						paint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
						float textWidth = paint.measureText(watermark);
						// Rotated -30 degrees around the centre; tiling from -diagonal to
						// +diagonal fills the corners the rotation would otherwise leave bare.
						// Rows are 150 px apart and copies textWidth + 100 px apart.
						canvas.rotate(-30, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
						int diagonal = (int) Math.hypot(bitmap.getWidth(), bitmap.getHeight());
						for (int y = -diagonal; y < diagonal; y += 150) {
							for (float x = -diagonal; x < diagonal; x += textWidth + 100) {
								canvas.drawText(watermark, x, y, paint);
							}
						}
						chatLayout.setBackground(new BitmapDrawable(getResources(), bitmap));
						findViewById(R.id.back_for_watermark).setVisibility(View.VISIBLE);
					}
				});
	}

	/**
	 * Playback of a left-side audio message is told whether the message was still unread.
	 */
	private void onLeftAudioClick(View v) {
		ChatMessage message = (ChatMessage) v.getTag();
		playAudioMessage(message, "unread".equals(message.getReadStatus()));
	}

	/**
	 * Opens info for another member's avatar. When member info is hidden from non-owners and
	 * non-managers, the user is only looked up and cached as a stranger; a non-member is looked up
	 * with a progress dialog and opened if still existing; a logged-out non-member only gets a
	 * toast.
	 */
	private void onLeftAvatarClick(View v) {
		final User user = (User) v.getTag(User.userKeyHash);
		if (user == null) {
			Log.w(TAG, "user is null some error happened");
			return;
		}
		if (group.isForbiddenCheckMemInfo() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
			Log.w(TAG, "is not owner or manager and forbidden check member info");
			if (!group.isMemberInGroup(user.getName()) && "logout".equals(user.getUserStatus())) {
				Log.w(TAG, "status is logout");
				getIBaseActivity().showToast(R.string.the_account_was_logout);
				return;
			}
			List<String> names = new ArrayList<>();
			names.add(user.getName());
			UserManager.getInstance().queryStrangerUser(names)
					.subscribeOn(Schedulers.io())
					.observeOn(AndroidSchedulers.mainThread())
					.as(GroupChatActivity.this.<List<User>>bindAutoDispose())
					.subscribe(new RxObserver<List<User>>() {
						@Override
						public void onError(Throwable e) {
							super.onError(e);
							Log.e(TAG, "queryStrangerUser failed user name u.getName()");
						}

						@Override
						public void onNext(List<User> users) {
							// An empty result means the account no longer exists.
							if (users.isEmpty()) {
								getIBaseActivity().showToast(R.string.the_account_was_logout);
							} else {
								Log.i(TAG, "queryStrangerUser success user name u.getName()");
								UserManager.getInstance().addOrUpdateStrangerInRamAndDB(users.get(0));
								StrangerUserEvent event = new StrangerUserEvent(false, users.get(0));
								event.needRefresh = false;
								EventBus.getDefault().post(event);
							}
						}
					});
			return;
		}
		if (group.isMemberInGroup(user.getName())) {
			GardeRexUtils.startUserInfoActivity(this, user.getJID(), 1, group.getSimpleName());
		} else {
			if ("logout".equals(user.getUserStatus())) {
				Log.w(TAG, "status is logout");
				getIBaseActivity().showToast(R.string.the_account_was_logout);
				return;
			}
			ArrayList<String> names = new ArrayList<>();
			names.add(user.getName());
			getIBaseActivity().showPGDialog(R.string.please_wait);
			UserManager.getInstance().queryStrangerUser(names)
					.subscribeOn(Schedulers.io())
					.map(users -> markLogoutStranger(user, users))
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(new RxObserver<List<User>>() {
						@Override
						public void onError(Throwable e) {
							super.onError(e);
							getIBaseActivity().dismissPGDialog();
							Log.w(TAG, "query user error:" + user.getName());
						}

						@Override
						public void onNext(List<User> users) {
							getIBaseActivity().dismissPGDialog();
							if (users.isEmpty()) {
								getIBaseActivity().showToast(R.string.the_account_was_logout);
							} else {
								GardeRexUtils.startUserInfoActivity(GroupChatActivity.this, user.getJID());
							}
						}
					});
		}
	}

	private void onLeftBurnClick(View view) {
		openLeftBurnMessage((ChatMessage) view.getTag());
	}

	/**
	 * Modify attention msg.
	 *
	 * @param chatMessage message
	 * @param status      status
	 */
	private void modifyAttention(final ChatMessage chatMessage, final boolean status) {
		Observable<Integer> observable = GroupManager.getInstance().modifyAttentionMsg(chatMessage, status);
		if (observable == null) {
			Log.w(TAG, "obs is null do not continue");
			return;
		}

		getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait), true);
		observable.subscribeOn(Schedulers.io()).observeOn(
				AndroidSchedulers.mainThread()).subscribe(new RxObserver<Integer>() {

			@Override
			public void onNext(Integer position) {
				getIBaseActivity().dismissPGDialog();
			}

			@Override
			public void onError(Throwable e) {
				getIBaseActivity().dismissPGDialog();
				super.onError(e);
			}

			@Override
			public void onComplete() {
				getIBaseActivity().dismissAlertDialog();
			}
		});

	}

	/**
	 * Opens read receipt details for an unread, undestroyed message, at most once per second.
	 */
	private void onReceiptClick(View v) {
		ChatMessage receiptMsg = (ChatMessage) v.getTag();
		if (isUnreadAndNotDestroyed(receiptMsg)) {
			Intent intent2ReceiptDetail = new Intent(context, GroupReceiptDetailsActivity.class);
			MessageManager.addOneMsgIntoTmp(receiptMsg);
			intent2ReceiptDetail.putExtra("message.im.key", receiptMsg.getUniqueId());
			intent2ReceiptDetail.putExtra("aim_group", getWith());
			if (System.currentTimeMillis() - lastClickTime > 1000L) {
				lastClickTime = System.currentTimeMillis();
				startActivity(intent2ReceiptDetail);
			}
		}
	}

	/**
	 * Rebuilds the extra-operations grid from server, group and role settings each time group data
	 * changes.
	 */
	private void refreshOperationGrid() {
		ChatUtilGridView chatUtilGridView = (ChatUtilGridView) findViewById(R.id.ll_add_operation);
		chatUtilGridView.setGroup(true);
		chatUtilGridView.prepare(getIBaseActivity(), getName(), chatType,
				AppConfigManager.getInstance().isSupportFileSend());
		chatUtilGridView.setChatAllowRedPacket(true);
		ArrayList<Integer> subItems = new ArrayList<>();
		if (VoIpManager.getInstance().isSupportVideoMcu() &&
				!isMemberInfoForbidden() &&
				VoIpManager.getInstance().isThreeTeeVideoServer()
				) {
			subItems.add(ChatUtilGridView.OP_VIDEO_MCU);
		}
		// Audio conference is offered when member info is not hidden and the server allows it;
		// with no server object it is offered by default.
		if (!isMemberInfoForbidden()) {
			Server server = AppConfigManager.getInstance().getServer();
			if (server != null) {
				if (server.isAudioMcu()) {
					subItems.add(ChatUtilGridView.OP_AUDIO_MCU);
				}
			} else {
				subItems.add(ChatUtilGridView.OP_AUDIO_MCU);
			}
		}

		// Audio conference is removed when the group has no MUC audio or the app setting disallows
		// it.
		if (group != null && !group.isGroupMuc() || !AppConfigManager.getInstance().isCanMucAudio())
			subItems.remove(Integer.valueOf(ChatUtilGridView.OP_AUDIO_MCU));

		if(group.getAllowMembersVote()){
			subItems.add(ChatUtilGridView.OP_VOTE);
			subItems.add(ChatUtilGridView.OP_VOTE_EXTRA);
		}

		if (group.isOpenOfSign()) {
			subItems.add(ChatUtilGridView.OP_SIGN);
		}

		// Card sending is offered when members may send cards, or always for owners and managers.
		if (group.isAllowSendCard() || isOwnerOrManager()) {
			subItems.add(ChatUtilGridView.OP_CARD);
		}

		chatUtilGridView.refreshOP(subItems);
	}

	/**
	 * Adds a user to the mention list once; null users and a null list are ignored.
	 */
	private void addAtUser(User user) {
		if (user == null) {
			return;
		}
		if (memberUsers != null && !memberUsers.contains(user)) {
			memberUsers.add(user);
		}
	}

	private boolean isOwnerOrManager() {
		return group.isOwnerOrManager(UserManager.getInstance().getUserMe().getName());
	}

	/**
	 * Reloads the group object by simple name and rebuilds the operations grid; other views keep
	 * the old state until they refresh.
	 */
	private void reloadGroup() {
		group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
		refreshOperationGrid();
	}

	protected void refreshMessages() {
		refreshMessageList(false);
	}

	/**
	 * Pushes the current filters into the presenter before loading, so the reload reflects them;
	 * with the old loading path the list also jumps to the bottom.
	 */
	protected void refreshMessageList(final boolean needReset) {
		Log.i(TAG, "new message action refresh message list in g-chat,att:" + attentionText);
		if (group != null) {
			setSpecialAttention(specialAttention);
			setOnlyWatchSomebody(onlyWatchSomebody);//得到刷新的聊天记录列表
			refreshTitleText();
			chatPresenter.loadMessageFromDatabase(true, needReset);
			if (GardeRexUtils.useOldLoadMsg()) {
				groupRecordPresenter.jumpToMessageListBottom();
			}
		} else {
			Log.w(TAG, "error status,do not refresh");
		}
	}

	@Override
	protected ChatUtilGridView getChatUtilGridView() {
		return (ChatUtilGridView) findViewById(R.id.ll_add_operation);
	}

	/**
	 * Redisplays the pooled messages and lets the presenter recheck for a mention to show in the
	 * banner.
	 */
	protected void displayAllMessages(boolean isGroup) {
		chatPresenter.displayAllMessageInPool();
		Log.i("TOP MESSAGE", "b refresh");
		groupRecordPresenter.checkAtMessage(true);
	}

	protected void refreshTitleText() {
		if (group != null) {
			if (isValidChatName()) {
				if (group.getMemberByJID(onlyWatchSomebody) != null) {
					GroupUser userByName = group.getMemberByJID(onlyWatchSomebody);
					if (userByName != null) {
						String msg = ResourceUtils.getString(context, R.string.only_check_x_msg,
								userByName.getDisplayName());
					}
				}

			} else {
				String name1 = group.getNickName();
				if (name1.length() > 10) {
					name1 = name1.substring(0, 10) + "...";
				}
			}
		}
	}

	/**
	 * @return return your sessionKey
	 */
	@Override
	protected String getSessionKey() {
		return getWith();
	}

	/**
	 * Dropping the stored base makes the next watermark start from a fresh background.
	 */
	void resetWatermarkBackground() {
		watermarkBase = null;
		chatLayout.setBackgroundColor(getResources().getColor(R.color.chat_bg));
		findViewById(R.id.back_for_watermark).setVisibility(View.GONE);
	}

	protected void setOnlyWatchSomebody(String jid) {
		((IGroupChatRecordPresenterImpl) chatPresenter).setOnlyWatchSomebody(jid);
	}

	/**
	 * Builds the watermark label from the user's name and the last 4 digits of their phone, e.g.
	 * "Ann - 1234", preferring the member entry in this group over the user profile.
	 */
	void applyWatermark() {
		String username = AppConfigManager.getInstance().getUsername();
		GroupUser memberByName = group.getMemberByName(username);
		String number, name2;
		if (memberByName != null) {
			name2 = DisplayNameUtil.getWatermarkName(memberByName);
			number = memberByName.getUser().getPhone();
		} else {
			User userMe = UserManager.getInstance().getUserMe();
			if (userMe != null) {
				number = userMe.getPhone();
				name2 = DisplayNameUtil.getWatermarkName(userMe);
			} else {
				number = name2 = "";
			}
		}

		// substring with max(len - 4, 0) keeps a phone shorter than 4 digits whole; an empty
		// number leaves just " - ".
		name2 += " - " + number.substring(Math.max(number.length() - 4, 0));

		final String finalName = name2;
		// Posted so chatLayout has its final size before a blank background bitmap may be sized
		// from it.
		chatLayout.post(() -> setWatermark(finalName));
	}

	@Override
	protected void refreshHeaderCounts() {
		// The member count shows for owners and managers, or when the server allows public counts,
		// and never inside a topic chat.
		boolean showMemberCount = isOwnerOrManager() || AppConfigManager.getInstance().isPublicDisplayMucroomCount();
		showMemberCount = showMemberCount && topic == null;
		headerTextView.setVisibility(View.VISIBLE);
		if (!showMemberCount) {
			groupMemberNum.setVisibility(View.GONE);
		} else {
			groupMemberNum.setVisibility(View.VISIBLE);
			groupMemberNum.setText("(" + group.getMemberMap().size() + ")");
		}
		headerTextView.setText(getLoginStatusText(
				ResourceUtils.getString(context, R.string.chat_set_6)));
	}

	@Override
	protected void showDestroyDialog(int type) {
		View.OnClickListener onClickListener = GroupChatActivity.this::onGroupDestroyConfirm;
		getIBaseActivity().showTIPAlertDialogReverseColor((ResourceUtils.getString(context, R.string.dialog_group_destroy_alert)), null, onClickListener);
	}

	@Override
	protected void openBurnMessage(ChatMessage message) {
		playAudioMessage(message, true);
	}

	/**
	 * Handles the chosen long-press menu entry by its op type; -1 does nothing, and any entry
	 * first closes the popup and may be refused when the server is offline.
	 */
	@Override
	protected void onLongClickMenuItem(final ChatMessage chatMessage, MsgLongClickMenuItem item, View v) {
		int mOpType = item.getmOpType();
		Log.i(TAG, "getmOpType is " + mOpType);
		if (mOpType == -1) {
			return;
		}

		if (longClickPopupWindow != null) {
			longClickPopupWindow.dismiss();
		}

		if (checkServerOffline(mOpType)) {
			return;
		}

		// Types 0 and 21 both quote the message with its sender's group display name; type 0 also
		// focuses the input and opens the keyboard. Both are refused under owner-only speech for
		// ordinary members.
		if (mOpType == 0) {
			if (group.isOnlyOwnerVoice() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
				Log.i(TAG, "reply msg,but only owner voice");
				return;
			}

			chatPresenter.jumpToMessageListBottom();
			String sender = "";
			if (group.getMemberByJID(chatMessage.getFrom()) != null) {
				GroupUser memberByJID = group.getMemberByJID(chatMessage.getFrom());
				if (memberByJID != null) {
					sender = memberByJID.getDisplayName();
				}
			}
			showMessagePreview(chatMessage, sender, false);
			inputEditText.requestFocus();
			inputMethodManager.showSoftInput(inputEditText, 0);

		} else if (21 == mOpType) {
			if (group.isOnlyOwnerVoice() && !group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())) {
				Log.i(TAG, "reply msg,but only owner voice");
				return;
			}
			chatPresenter.jumpToMessageListBottom();
			String sender = "";
			if (group.getMemberByJID(chatMessage.getFrom()) != null) {
				GroupUser memberByJID = group.getMemberByJID(chatMessage.getFrom());
				if (memberByJID != null) {
					sender = memberByJID.getDisplayName();
				}
			}
			showMessagePreview(chatMessage, sender, true);

		} else if (2 == mOpType) {//AKC_COMM_OP_COPY_TEXT
			copyMessageContent(chatMessage.getContent());
		} else if (5 == mOpType) {
			prepareTransmitMessage(chatMessage, v.getTag());
		} else if (6 == mOpType) {
			shareMessage(chatMessage);
		} else if (7 == mOpType || 19 == mOpType) {
			Log.d(TAG, "destroy,hide message id " + chatMessage.getUniqueId());
			long mExistTime = DateUtils.getRightTime() - Long.parseLong(chatMessage.getTimestamp());
			if (19 == mOpType && mExistTime > 300000L) {
				getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.five_withdraw_hint));
				return;
			}
			destroyMessage(chatMessage);
			if (19 == mOpType) {
				getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.withdraw_alart_content), (onClick) -> onWithdrawConfirm(chatMessage, onClick));
			}

		} else if (1 == mOpType) {
			Log.i(TAG, "translate general msg to attention msg");
			// The requested state is true when the chosen entry's text is the cancel-attention
			// label.
			modifyAttention((ChatMessage) v.getTag(),
					item.getContent().equals(
							ResourceUtils.getString(context, R.string.cancel_atten_msg)));

		} else if (8 == mOpType) {
			Log.i(TAG, "only sb  msg");
			// Filters the list to this sender and turns special attention off so only one filter
			// applies.
			onlyWatchSomebody = chatMessage.getFrom();
			specialAttention = "spec_attn_off";
			refreshMessages();
		} else if (9 == mOpType) {
			Log.i(TAG, "special attention");
			// The label of the chosen entry decides whether the sender is added to or removed from
			// the special-attention list; the account part before "@" is passed.
			if (ResourceUtils.getString(context, R.string.add_attention_list).
					equals(item.getContent())) {
				GroupManager.getInstance().addGroupMemebrIntoSpecialAttentionList(
						group, chatMessage.getFrom().split("@")[0], TAG);
			} else if (ResourceUtils.getString(context, R.string.cancel_attention_list).
					equals(item.getContent())) {
				GroupManager.getInstance().cancelGroupMemebrIntoSpecialAttentionList(
						group, chatMessage.getFrom().split("@")[0], TAG);
			}

		} else if (10 == mOpType) {
			Log.i(TAG, "save as");
			// Saving needs the attachment check to pass; with storage permission already granted
			// it saves at once, otherwise it asks for media permissions, whose set depends on the
			// Android version.
			if (!chatPresenter.beforeOpCheckMessageAttach(chatMessage, true)) {
				return;
			}
			if (GardeRexUtils.judgeThePermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				GardeRexUtils.saveAsMsgAttachment(chatMessage);
				return;
			}
			if (!GardeRexUtils.handlePermissionDenied(getIBaseActivity(),
					ResourceUtils.getString(context, R.string.boxtalk_request_store, AKApplication.getAppName()),
					Manifest.permission.WRITE_EXTERNAL_STORAGE, true)) {
				return;
			}

			RxPermissions rxPermissions = getIBaseActivity().getRxPermissions();
			Observable<Boolean> obs;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				obs = rxPermissions.request(
						Manifest.permission.READ_MEDIA_IMAGES,
						Manifest.permission.READ_MEDIA_VIDEO);
			} else {
				obs = rxPermissions.request(Manifest.permission.READ_EXTERNAL_STORAGE,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
			}
			obs.as(GroupChatActivity.this.<Boolean>bindAutoDispose()).
					subscribe(granted -> saveAttachmentConfirm(chatMessage, granted));

		} else if (11 == mOpType) {
			if (group != null) {
				String jid = chatMessage.getFrom().split("@")[0];
				GroupUser member = group.getMemberByName(jid);
				if (member == null) {
					getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.not_in_group));
					return;
				}
				// kick
				if (AppConfigManager.getInstance().getUsername().equals(
						jid)) {
					// 踢群主
					GardeRexUtils.showKickOwnerDialog(member,
							getIBaseActivity(), group.getName());
				} else {
					GardeRexUtils.showKickMemberDialog(member,
							group, getIBaseActivity());
				}
			}

		} else if (12 == mOpType) {
			// Forwarding is refused for a file not yet downloaded and for an unheard audio
			// message.
			if ("file".equals(chatMessage.getType())
					&& !"download".equals(
					chatMessage.getStatus())) {
				getIBaseActivity().showToast(R.string.first_download);
				return;
			}
			if ("audio".equals(chatMessage.getType())
					&& "unread".equals(
					chatMessage.getReadStatus())) {
				getIBaseActivity().showToast(
						ResourceUtils.getString(context, R.string.first_listen));
				return;
			}

			EventBus.getDefault().post(new ForwardMessageEvent(this, chatMessage, group));
		} else if (14 == mOpType) {
			transmitMessage(chatMessage, v.getTag());
		} else if (15 == mOpType) {
			String imgPath = getQrCodeImageUri(chatMessage);
			if (imgPath == null) {
				Log.w(TAG, "check failed");
			}
			GardeRexUtils.recogniseQRCode(imgPath, getIBaseActivity(), this);

		} else if (16 == mOpType) {
			enterSelectModeWith(chatMessage);
		} else if (17 == mOpType) {
			openDlpViewer(chatMessage);
		} else if (18 == mOpType) {

			if (AppConfigManager.getInstance().needLimitDownload()) {
				EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.limit_download_hint));
				return;
			}

			if (chatMessage.getAttachment() == null) {
				Log.d(TAG, "download img failed,img getAttachment is empty");
				getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
				return;
			}

			// The emoticon size must be present, numeric and within EMOTICON_MAX_SIZE before
			// anything is uploaded.
			if (TextUtils.isEmpty(chatMessage.getAttachment().getSize())) {
				Log.d(TAG, "download img failed,img size is empty");
				getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
				return;
			}
			try {
				long size = Long.parseLong(chatMessage.getAttachment().getSize());
				if (size > BroadcastActions.EMOTICON_MAX_SIZE) {
					getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_choose_out));
					return;
				}
			} catch (NumberFormatException e) {
				getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
				e.printStackTrace();
				Log.d(TAG, "download img failed,size is ilg");
				return;
			}

			// The upload runs on an io thread; only a false result or an error shows a toast.
			Observable.just("")
					.observeOn(Schedulers.io())
					.subscribeOn(Schedulers.io())
					.map((t) -> addEmoticonFromMessage(chatMessage, t))
					.observeOn(AndroidSchedulers.mainThread())
					.as(GroupChatActivity.this.<Boolean>bindAutoDispose())
					.subscribe(new RxObserver<Boolean>() {
						@Override
						public void onNext(Boolean integer) {
							if (!integer) {
								getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
							}
						}

						@Override
						public void onError(Throwable e) {
							e.printStackTrace();
							Log.d(TAG, " failed " + e.getMessage());
							getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.emoticon_add_failed));
						}
					});
		} else if (20 == mOpType) {
			// Shows a dialog with the message id, its storage value and, when there is an
			// attachment, its dump.
			String msgInfo = "";
			if (chatMessage.getAttachment() != null) {
				msgInfo = chatMessage.getAttachment().dumps(true);
			}
			getIBaseActivity().showAlertDialog(chatMessage.getUniqueId()
							+ " " + chatMessage.getMsgStorage() + msgInfo
					, (t) -> onDialogDismiss(t));

		} else if (22 == mOpType) {

			translateMessage(chatMessage, v);

		}

	}

	@Override
	public void bindListViewAdapter(final ChatAdapter adapter) {
		super.bindListViewAdapter(adapter);
		bindAdapterListeners(adapter);
	}

	@Override
	protected void checkSyncFinish() {
		if (group == null) {
			Log.w(TAG, "sync all finish mgroup is null finish group chat");
			finish();
		} else if (!GroupManager.getInstance().isGroupExist(group.getSimpleName())) {
			Log.w(TAG, "group is not exist:" + group.getSimpleName() + ",finish g-c-a");
			finish();
		} else {
			Log.i(TAG, "handle all sync finish event in group-chat");
			if (canRefreshOnReconnect())
				chatPresenter.handleSyncAllFinishEvent();
		}
	}

	@Override
	public void clearAtMessageHint() {
		Log.debug(TAG, "clearAtMessageHint");

		blackboardLayout.setVisibility(View.GONE);

		ChatMessage tag = (ChatMessage) atYouText.getTag();
		if (tag != null) {
			NoticeManager.getInstance().clearGroupAtMessageNotify(group.getName(), tag.getFrom().split("@")[0]);
		}
		if (!GardeRexUtils.useOldLoadMsg(chatType)) {
			SessionManager.getInstance().clearSessionLastTopSync(getWith());
		}

	}

	@Override
	public void dismissPGDialog() {
		getIBaseActivity().dismissPGDialog();
	}

	@Override
	public void generateAtTextView(ChatMessage message) {
		// 如果是topic的chat，则不需要@和公告功能
		if (topic != null)
			return;
		if (message != null) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append(ResourceUtils.getString(context, R.string.left_rect_quote));

			String atPerson = message.getFrom();
			GroupUser at = group.getMemberByJID(atPerson);
			String sender = "";
			// Senders who left the group fall back to their contact display name, then to a
			// generic label.
			if (at == null) {
				Log.w(TAG, "user not in group:" + atPerson);
				User userInfoByJid = UserManager.getInstance().getUserInfoByJid(atPerson);
				if (userInfoByJid != null) {
					sender = DisplayNameUtil.getUserDisplayNameWithoutOrgGroup(userInfoByJid);
				}
				if (StringUtils.isEmptyString(sender)) {
					sender = ResourceUtils.getString(context, R.string.somebody);
				}
				stringBuilder.append(sender);
			} else {
				sender = at.getMainName();

				stringBuilder.append(sender);
			}

			String content = message.getContent();

			String chatMessageType = message.getType();
			if (!StringUtils.empty(content)) {
				// A reply to this user gets its own header suffix; other messages are labelled
				// attention or mention.
				if ("replyMe".equals(message.getReplyInfo())) {
					stringBuilder.append(ResourceUtils.getString(context, R.string.x_at_ref_you));
					stringBuilder.append(ResourceUtils.getString(context, R.string.right_rect_quote));
					if ("card".equals(chatMessageType)) {
						//卡片消息
						content = ResourceUtils.getString(context, R.string.you_recv_a_card_msg);
					} else if ("articles".equals(chatMessageType)) {
						content = String.format(ResourceUtils.getString(context, R.string.atten_msg_article_hint),
								message.getArticleTitle());
					} else if ("webpage".equals(chatMessageType)) {
						Garderex.AKWebShare shareInfo = message.getShareInfo();
						content = String.format(ResourceUtils.getString(context, R.string.session_share_web_hint), shareInfo.getTitle());
					} else if ("redpocket".equals(chatMessageType)) {
						content = ResourceUtils.getString(context, R.string.ref_get_red_packet);
					} else {
						content = content.replaceAll("\\t", " ");
					}

				} else {
					String attention = message.getmAttention();
					if ("attention".equals(attention)) {
						stringBuilder.append(" ");
						stringBuilder.append(ResourceUtils.getString(context, R.string.send_a_attention_msg));
						stringBuilder.append(ResourceUtils.getString(context, R.string.right_rect_quote));
					} else {
						stringBuilder.append(" @ ");
						stringBuilder.append(ResourceUtils.getString(context, R.string.x_at_you));

						stringBuilder.append(ResourceUtils.getString(context, R.string.right_rect_quote));
					}

					// Burn messages never show their content in the banner.
					if ("burn_after_read".equals(message.getDestroy())) {
						content = ResourceUtils.getString(context, R.string.this_is_should_burn_msg);
					} else if ("card".equals(chatMessageType)) {
						//卡片消息
						content = ResourceUtils.getString(context, R.string.get_a_card);
					} else if ("articles".equals(chatMessageType)) {
						content = String.format(ResourceUtils.getString(context, R.string.atten_msg_article_hint),
								message.getArticleTitle());
					} else if ("webpage".equals(chatMessageType)) {
						Garderex.AKWebShare shareInfo = message.getShareInfo();
						content = String.format(ResourceUtils.getString(context, R.string.session_share_web_hint), shareInfo.getTitle());
					} else {
						content = content.replaceAll("\\t", " ");
					}

				}
			}
			// Views are looked up lazily because the banner can be filled before they were
			// assigned.
			if (contentScrollView == null) {
				contentScrollView = (ScrollView) findViewById(R.id.scrollview_content);
			}
			blackboardLayout.setVisibility(View.VISIBLE);
			if (subtitleView == null) {
				subtitleView = (TextView) findViewById(R.id.tv_msg_sender);
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				subtitleView.setBreakStrategy(Layout.BREAK_STRATEGY_BALANCED);
			}

			subtitleView.setText(stringBuilder.toString());
			final String finalSender = sender;
			subtitleView.post(new Runnable() {
				@Override
				public void run() {
					ellipsizeSender(stringBuilder, finalSender);
				}
			});

			fullBlackboardText = ExpressionUtil.getExpressionString(ContextHolder.get(), content, 0, 50);
			atYouText.setText(fullBlackboardText);
			atYouText.setMaxLines(2);
			atYouText.post(new Runnable() {

				@Override
				public void run() {
					measureBlackboardLines();
				}
			});

			subtitleView.setSelected(false);
			blackboardLayout.setOnClickListener(v -> onBlackboardMessageClick(message, v));
			subtitleView.setOnClickListener(v -> onSenderTextClick(message, v));
			atYouText.setOnClickListener(v -> onAtTextClick(message, v));

			// The close view carries the message so a close tap consumes exactly this banner
			// entry.
			View close = findViewById(R.id.iv_close_blackboard);
			close.setTag(message);
		}

	}

	@Override
	public String getDisplayName() {
		if (group == null) {
			return "";
		}
		return group.getNickName();
	}

	@Override
	protected String getName() {
		if (group == null) {
			Log.e(TAG, "mGroup is null \uff01");
			return null;
		}
		return group.getSimpleName();
	}

	@Override
	protected String getWith() {
		if (group == null) {
			Log.e(TAG, "mGroup is null \uff01");
			return null;
		}
		return group.getName();
	}

	@Override
	protected void refreshModeOnResume() {
		refreshMode();
	}

	@Override
	public void inflateTitle() {
		if (group != null) {
			GlideImageManager.getInstance().displayGroupAvatar(group, sendImageView);
			String name = group.getNickName();
			titleTextView.setText(StringUtils.dealNameWithLimit(name, 12));
		}

	}

	@Override
	public boolean isBlackBord() {
		return "attention".equals(attentionText);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
									Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {

			// hide the inputBar
			faceLayout.hideFaceView();
			faceLayout.hideVoiceView();
			faceLayout.hideAddMoreView();
			if (aiPanelView.getTag() != null) {
				ChatMessage message = (ChatMessage) aiPanelView.getTag();
			}

			switch (requestCode) {
				case 20:
					GardeRexUtils.handleSelectUsers(getIBaseActivity(), data,
							selectUsersCallback);
					break;
				case 23:
					// 单个群成员@操作
					ArrayList<String> tmps = data
							.getStringArrayListExtra("aim_user_list");
					// An empty pick ends the mention flow with the '@' still in the text.
					if (tmps.size() == 0) {
						Log.w(TAG, "select user count is 0");
						atPickerOpen = false;
						return;
					}
					// The typed '@' is removed first; loc then starts where it stood, and each
					// chip returns its length so the next chip follows it. A negative result stops
					// the loop.
					int loc = deleteCharBeforeCursor() - 1;

					for (int i = 0; i < tmps.size(); i++) {
						int position = insertAtUser(tmps.get(i), false, null, true, false, loc);
						if (position < 0) {
							break;
						}
						loc = loc + position;
					}
					atPickerOpen = false;
					break;
				default:
					break;
			}
		} else {

			// A cancelled picker only clears the guard so '@' can open it again.
			switch (requestCode) {
				case 23:
					atPickerOpen = false;
					break;
				default:
					break;
			}

		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Any failure while creating is logged and the screen finishes rather than showing a
		// half-built chat.
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.chat_activity);
			init();
		} catch (Exception ex) {
			Log.i(TAG, "GroupChatActivity onCreate");
			GardeRexUtils.logException(ex);
			finish();
		}

	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDestroy() {
		try {
			audioManager.setMode(AudioManager.MODE_NORMAL);
			if (inputMethodManager != null) {
				Log.d(TAG, "hide soft input in mimm is not null");
				inputMethodManager.hideSoftInputFromWindow(inputEditText.getWindowToken(), 1);
			}

			// Unregistering, disposing and resetting audio share one try, and super.onDestroy
			// always runs in finally.
			destroyed = true;

			unregisterReceiver(groupChangeReceiver);
			if (atMessageDisposable != null) {
				atMessageDisposable.dispose();
				atMessageDisposable = null;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			super.onDestroy();
		}
	}

	@Subscribe(threadMode = ThreadMode.ASYNC)
	public void onEventAsync(StrangerUserEvent event) {
		if (group != null && group.getMemberByName(event.user.getName()) != null) {
			notifyListOnUiThread();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupDismissEvent event) {
		if (group == null || event == null) {
			return;
		}
		int type = event.getmEventType();
		if (group.getSimpleName().equals(event.getmGroupSimpleName())) {
			// Event types 1, 2 and 3 for this group close the screen.
			if (1 == type ||
					3 == type ||
					2 == type) {
				Log.w(TAG, "be kicked or exit it finish activity");
				finish();
			}

		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first leaves a member filter, then special attention, before the default handling
		// closes the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && isValidChatName()) {
			onlyWatchSomebody = null;
			setOnlyWatchSomebody(null);
			refreshTitleText();
			chatPresenter.loadMessageFromDatabase(true);
			chatPresenter.pushUpChatRecord();
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && TextUtils.equals("spec_attn_on", specialAttention)) {
			specialAttention = "spec_attn_off";
			refreshMessages();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onPause() {
		// Stops audio and the proximity sensor, ends recording (cancelled when the record button
		// is still held) and saves non-blank input as a draft; blank input removes any saved
		// draft.
		super.onPause();
		if (audioManager != null) {
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
		if (sensorManager != null) {
			sensorManager.unregisterListener(this);
		}
		if (mediaPlayer != null) {
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
		}
		if (isAudioPlaying) {
			isAudioPlaying = false;
		}
		updateAKeyIcon();

		if (chatAdapter != null && !TextUtils.isEmpty(chatAdapter.getClickAudioMessageId())) {
			resetAudioState();
		}

		try {
			if (recordAudioPresenter.isTouchDown()) {
				stopRecordAudio(false, true);
				recordAudioPresenter.setTouchDown(false);
			} else {
				stopRecordAudio(false, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		AKApplication.setsCurrentChatUser(null);
		Editable text = inputEditText.getText();
		if (!text.toString().trim().isEmpty()) {
			TempSaveMessage.getInstance().saveMessage(getWith(), text, burnMode, memberUsers, true);
		} else if (text.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveMapList().containsKey(getWith())) {
			TempSaveMessage.getInstance().removeList(getWith());
		} else if (text.toString().trim().isEmpty() && TempSaveMessage.getInstance().getTempSaveForAtMessageUserList().containsKey(getWith())) {
			TempSaveMessage.getInstance().removeList(getWith());
		}

	}

	@Override
	protected void onResume() {
		super.onResume();

		// The screen closes when the group is gone or no longer exists in GroupManager.
		boolean groupExists = group != null && GroupManager.getInstance().groupExists(group.getName());
		boolean shouldExit = null == group || groupExists == false;

		if (shouldExit) {
			finish();
			Log.w(TAG, "group is null?" + (null == group) + ",group doesn't exist:" + !groupExists);
			return;
		}

		Log.d(TAG, "mGroup changed :" + group.isPublicOfSign());

		// Sign-in runs automatically only when the group has both auto sign and sign open.
		if (group.isAutoOfSign() && group.isOpenOfSign()) {
			groupRecordPresenter.autoSign();
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction(BroadcastActions.GROUP_CHANGED);
		// The group change receiver is registered here and unregistered in onDestroy.
		GardeRexUtils.registerNewReceiver(this,
				groupChangeReceiver, filter
		);

		refreshMode();

		updateOwnerVisibility();
		refreshTitleText();

		updateAKeyIcon();

		AKApplication.setsCurrentChatUser(group.getName());

		sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);

		notifyListOnUiThread();
		initChatView();

	}

	@Override
	protected void onStop() {
		super.onStop();
		if (inputMethodManager != null && inputEditText != null) {
			inputMethodManager.hideSoftInputFromWindow(
					inputEditText.getWindowToken(), 1);
		}
	}

	/**
	 * Rebuilds the input bar only when modeChanged reports a difference, then caches the new
	 * restriction and off-server values. Ordinary members have any recording stopped first, since
	 * the new rules may forbid it.
	 */
	public void refreshMode() {
		Log.d(TAG, "refresh banned :" + group.isOnlyOwnerVoice()
				+ " audio :" + group.isOnlyAudio() + ",group name is "
				+ group.getName());
		// check for channel mode switch
		if (!modeChanged()) {
			Log.w(TAG, "mode is not changed");
			return;
		}

		lastOnlyOwnerVoice = group.isOnlyOwnerVoice();
		lastOnlyAudio = group.isOnlyAudio();
		lastBanMe = group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername());
		Log.i(TAG, "status_banned is " + lastOnlyOwnerVoice + ",status_audio is " + lastOnlyAudio + ",statusBanMe is " + lastBanMe);
		int flags = computeInputFlags();
		boolean isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
		boolean isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
		if (!isOwnerOrManager) {
			// if this user is banned and is recording audio,
			// should stop recording
			try {
				stopRecordAudio(false, false);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		faceLayout.refreshInputBar(flags, isOwnerOrManager, isOwner);
		offServerFlag = AppConfigManager.getInstance().isOffServerModel();
		// The night-lock mode is kept only while off-server, so offServerModeChanged can compare
		// it.
		offServerMode = offServerFlag ? computeNightLockMode() : -1;
	}

	@Override
	public void refreshServerBan() {
		refreshMode();
	}

	@Override
	public void refreshTitle() {
		if (topic != null) {
			return;
		}
		refreshTitleText();
	}

	@Override
	public void showPGDialog(String text, String date) {
		getIBaseActivity().showPGDialog(text, date);
	}

	@Override
	public void showToast(int title) {
		getIBaseActivity().showToast(title);
	}

	@Override
	protected void onContentUpdate(String content) {

	}

	@Override
	protected boolean isRemoteDestroyAllowed() {
		// Remote destroy depends on GroupManager's rule for this group and user.
		return GroupManager.getInstance().isAllowRemoteDestroy(getWith(), AppConfigManager.getInstance().getUsername());
	}

	@Override
	protected void updateTitleView() {
		if (group == null) {
			Log.w(TAG, "sorry group is null do not update view");
			return;
		}
		updateOwnerVisibility();
		updateAttentionIcon();

		Log.w(TAG, "group is security:" + group.isSecurity() +
				",app sec:" + AKeyManager.isSecurity()
		);

		int iconL = ScreenUtils.dipToPx(this, 25.0F), iconT = ScreenUtils.dipToPx(this, 23.0F);

		if (AKeyManager.isSecurity()) {
			mainHeadView.setBackgroundColor(getResources()
					.getColor(R.color.sec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
			Drawable back = ContextCompat.getDrawable(this, R.drawable.btn_title_back_selector);
			back.setBounds(0, 0, iconL, iconT);
			titleBackView.setCompoundDrawablesRelative(back, null, null, null);
			titleTextView.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
			refreshHeaderCounts();
			moreOpButton.setImageResource(R.drawable.group_more);
			pullDownList.setVisibility(View.VISIBLE);
			attentionIcon.setBackgroundResource(R.drawable.sec_title_selector);
			moreOpButton.setBackgroundResource(R.drawable.sec_title_selector);
		} else {
			mainHeadView.setBackgroundColor(getResources()
					.getColor(R.color.unsec_title_unpress));
			titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
			Drawable back = ContextCompat.getDrawable(this, R.drawable.ic_back_white);
			back.setBounds(0, 0, iconL, iconT);
			titleBackView.setCompoundDrawables(back,null,null,null);
			titleTextView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
			headerTextView.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
			moreOpButton.setImageResource(R.drawable.group_more);
			pullDownList.setVisibility(View.GONE);
			attentionIcon.setBackgroundResource(R.drawable.unsec_title_selector);

			moreOpButton.setBackgroundResource(R.drawable.unsec_title_selector);

			boolean isOwnerOrManager = group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
			boolean isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
			int flags = computeInputFlags();

			if (!isOwnerOrManager) {
				// if this user is banned and is recording audio,
				// should stop recording
				try {
					stopRecordAudio(false, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			faceLayout.refreshInputBar(flags, isOwnerOrManager, isOwner);

			refreshTitleState();
		}



		refreshOpMenuIcon();
		updateAKeyIcon();
	}

	@Override
	public void updateUIAttentionAfterModifiedIt(int position) {
		// Redraws the single row whose attention state changed.
		chatAdapter.notifyItemRangeChanged(position, 1);
	}

	@Override
	protected boolean canEditMessage(ChatMessage chatMessage) {
		if (group == null || chatMessage == null)
			return false;
		String username = AppConfigManager.getInstance().getUsername();
		if (group.isOwnerOrManager(username))
			return true;
		if (group.isForbiddenBlackBoard())
			return false;
		if (group.isOnlyOwnerVoice())
			return false;
		if (group.isOnlyAudio())
			return "audio".equals(chatMessage.getType());

		return chatMessage.getFrom().split("@")[0].equals(username);
	}

	@Override
	protected boolean isBurnForbidden() {
		// Burn mode is forbidden only for ordinary members of a group that forbids it.
		return group != null && group.isForbiddenBurn() &&
				!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
	}

	/**
	 * Draws the watermark when the feature is on, otherwise restores the plain chat background.
	 */
	void updateWatermark() {
		if (AppConfigManager.getInstance().isSupportGroupWatermark()) {
			applyWatermark();
		} else {
			resetWatermarkBackground();
		}

	}

	@Override
	public void showPGDialog(String text, String date, boolean cancelable) {
		getIBaseActivity().showPGDialog(text, date, cancelable);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SpeakBannedEvent event) {
		Log.i(TAG, "receive RefreshBanSpeakEvent");
		refreshMode();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupInfoChangedEvent event) {
		if (event.group != null && group.getSimpleName().equals(event.group.getSimpleName())
				&& "attention".equals(attentionText)) {
			refreshMode();
		}
		if (event.group != null && group.getSimpleName().equals(event.group.getSimpleName())) {
			faceLayout.refreshInputBar(computeInputFlags(),
					group.isOwnerOrManager(AppConfigManager.getInstance().getUsername()),
					group.isOwner(AppConfigManager.getInstance().getUsername()));
			GlideImageManager.getInstance().displayGroupAvatar(group, sendImageView);
		}
		refreshBurnState();
		refreshHeaderCounts();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupMemberChangeEvent event) {
		if (group != null && event != null && group.getSimpleName().equals(event.groupSimpleName)) {
			String username = AppConfigManager.getInstance().getUsername();
			// The mode is refreshed when another member changed this user; the group is reloaded
			// for every event.
			if (!event.operator.equals(username) && event.target.equals(username)) {
				refreshMode();
			}
		}
		reloadGroup();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MemberNicknameEvent event) {
		if (group != null && group.getSimpleName().equals(event.groupSimpleName)) {
			if (chatAdapter != null) {
				chatAdapter.notifyDataSetChanged();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MessageDeleteEvent event) {
		if (event.message == null) {
			return;
		}
		// Deleting the message being quoted closes the quote panel.
		if (aiPanelView.getTag() != null) {
			ChatMessage tag = (ChatMessage) aiPanelView.getTag();
			if (event.message.getUniqueId().equals(tag.getUniqueId())) {
				setReferenceVisible(false, null);
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SessionRemoveEvent event) {
		String with = event.with;
		// When this session's record is gone, the list is either refreshed through the presenter
		// or the screen closes, depending on the event.
		if (getWith().equals(with) && SessionManager.getInstance().getAKSession(getWith()) == null) {
			if (event.refresh) {
				if (chatPresenter != null) {
					chatPresenter.handleRefreshEvent(new CipherDeleteEvent(null, false));
				}
			} else {
				finish();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MemberKickEvent event) {
		String name = event.getmName();
		String simpleName = event.getmGroupSimpleName();
		// A kick of this user closes the screen; kicks of others refresh the list.
		if (group != null && name != null && simpleName != null && simpleName.equals(group.getSimpleName())) {
			if (AppConfigManager.getInstance().getUsername().equals(name)) {
				Log.w(TAG, "kicked me finish current chat activity");
				finish();
			} else {
				notifyDataChanged();
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MemberAddEvent event) {
		String hint = event.getmResultHintConet();
		String comes = event.getComes();
		if (hint != null && TAG.equals(comes)) {
			getIBaseActivity().showToast(hint);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupInfoEvent event) {
		refreshOperationGrid();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MucAudioEvent event) {
		refreshOperationGrid();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SignStatusEvent event) {
		group = GroupManager.getInstance().getGroupBySimpleName(GroupManager.getInstance().getSimpleNameByGroupname(getWith()));
		refreshOperationGrid();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(BurnChangedEvent event) {
		// Compared by identity, so only the same group object triggers a burn state refresh.
		if (group == event.getGroup()) {
			refreshBurnState();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(HeaderRefreshEvent event) {
		if (TAG.equals(event.getComes()) && event.hint != null) {
			getIBaseActivity().showToast(event.hint);
		}
		// After a successful header change with special attention on, an empty attention list
		// turns it off, and the member filter is cleared before reloading.
		if ("success".equals(event.result) && "spec_attn_on".equals(specialAttention)) {
			JSONArray attentionList = group.getmAttentionList();
			if (attentionList == null || attentionList.size() == 0) {
				specialAttention = "spec_attn_off";
			}
			onlyWatchSomebody = null;
			refreshMessages();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(SessionRemoteDestroyEvent event) {
		chatPresenter.handleSessionRemoteDestroy(event);
		// Clears the banner only when the destroyed session belongs to this group.
		String simpleName = event.simpleName;
		if (group != null && simpleName != null && group.getSimpleName().equals(simpleName)) {
			clearAtMessageHint();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChatRefreshEvent event) {
		chatAdapter.notifyDataSetChanged();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(CopyVisibilityEvent event) {
		chatAdapter.notifyDataSetChanged();
		refreshCopyView();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ModeResultEvent event) {
		if ("success".equals(event.result)) {
			refreshMode();
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AtMessageReadEvent event) {
		if (event == null) {
			Log.w(TAG, "empty event");
			return;
		}
		String sessionId = event.sessionId;
		long seqNo = event.seqNo;
		AKSessionBean session = SessionManager.getInstance().getAKSessionBySessionId(sessionId);
		if (session == null) {
			Log.w(TAG, "akb is null do not handle it");
			return;
		}
		// When the shown banner message is the one marked read (same session and sequence number),
		// the presenter rechecks for the next mention.
		if (closeBlackboardView != null && closeBlackboardView.getVisibility() != View.GONE) {
			Object tag = closeBlackboardView.getTag();
			if (tag instanceof ChatMessage) {
				ChatMessage message = (ChatMessage) tag;
				if (message.getWith().equals(session.getWith()) && message.getmSeqNO() == seqNo) {
					groupRecordPresenter.checkAtMessage(false);
				}
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AttentionModifyEvent event) {
		if (event == null) {
			Log.w(TAG, "empty event");
			return;
		}
		String with = event.with;
		long seqNo = event.seqNo;
		boolean attention = event.attention;
		// Events for other chats are ignored.
		if (!getWith().equals(with)) {
			Log.w(TAG, "akb is null do not handle it");
			return;
		}
		groupRecordPresenter.modifyAttentionMsg(seqNo, with, attention);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(WatermarkChangedEvent event) {
		updateWatermark();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(MemberCountEvent event) {
		refreshHeaderCounts();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupOpResultEvent event) {
		refreshHeaderCounts();
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ComposedGroupAvatarEvent event) {
		// Compared by identity, as with the burn event.
		if (event.getGroup() == group) {
			GlideImageManager.getInstance().displayGroupAvatar(group, sendImageView);
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(ChatMessageEvent event) {
		ChatMessage chatMessage = event.getChatMessage();
		chatPresenter.removeMessage(chatMessage);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AlertEvent event) {
		getIBaseActivity().showAlertDialog(event.getDes(),
				ResourceUtils.getString(context, R.string.know), v -> onAlertDismiss(v), true);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(GroupHolder event) {
		reloadGroup();
	}

	/**
	 * Opens the member picker when a single '@' is typed and keeps mention users in step with the
	 * chips in the text.
	 */
	private class AtMentionWatcher implements TextWatcher {
		/**
		 * True while the text may hold mention chips, so changes resync the user list;
		 * insertAtSpan sets it before replacing the text.
		 */
		boolean typingAt;

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			boolean canAtOpAck = true;
			// Mentions open the picker for owners and managers, or for anyone when members are not
			// hidden.
			if (group.isOwnerOrManager(AppConfigManager.getInstance().getUsername()) || !group.isMemberHide()) {

			} else {
				canAtOpAck = false;
			}
			// Only a single inserted '@' counts, so pasted text or a chip containing '@' does not
			// open the picker.
			if (start < s.length() && s.charAt(start) == '@' && count == 1 && !atPickerOpen && canAtOpAck) {

				if (start > 0) {
					char charBefore = s.charAt(start - 1);
					// An ASCII letter or digit before the '@', as in "a@b", skips the picker.
					if ((charBefore >= 'A' && charBefore <= 'Z') || (charBefore >= 'a' && charBefore <= 'z')
							|| (charBefore >= '0' && charBefore <= '9')) {
						// is email abondan action
						Log.w(TAG, "maybe email do not trigger @ action");
						return;
					}
				}

				atPickerOpen = true;
				Intent atIntent = new Intent();
				atIntent.setClass(context, UserListActivity.class);
				atIntent.putExtra("purpose", "select_a_user_at");
				atIntent.putExtra("aim_group", group.getSimpleName());
				// Request code 23 is the case handled in onActivityResult.
				startActivityForResult(atIntent, 23);
			}

			if (typingAt) {
				syncAtSpans(s);
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Once no '@' is left, typing stops and the user list is synced a last time from the
			// remaining chips.
			if (s.toString().contains("@")) {
				typingAt = true;
			} else {
				typingAt = false;
				syncAtSpans(s);
			}
		}
	}

}
