/*
 * Shows and edits the permission settings of one group chat, found through GroupManager from the
 * "aim_group" intent extra. Each switch listener sends one key/value pair through
 * updateGroupSetting, which pushes it to the server. When the device is in off-server mode or the
 * server refuses the change, updateGroupSetting puts the switch back where it was before the tap.
 * refreshSwitches copies the Group model into the switches and enables or hides rows by whether
 * the current user is owner or manager; it runs on resume, on broadcasts and on several EventBus
 * events. The screen also handles the avatar pick, crop, check and upload flow and an alias
 * change, and it closes itself when the group disappears.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import app.im.R;
import ak.im.module.AKSessionBean;
import ak.im.module.AppAction;
import ak.im.module.Group;
import ak.im.module.ImageTokenResult;
import ak.im.module.CheckImgResult;
import ak.im.module.UnStableCallInfo;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.ImageUtil;
import ak.im.utils.EventBusUtils;
import app.im.BroadcastActions;
import ak.smack.GroupAliasIq;
import ak.view.AKSwitchBtn;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import app.event.GroupAliasEvent;
import app.event.BurnSupportEvent;
import app.event.StorageDayEvent;
import app.event.ProgressDoneEvent;
import app.event.CopyGroupEvent;
import app.event.GroupAkeyIdEvent;
import app.event.LevelGroupRemindInfoEvent;
import app.event.PublicGroupEvent;
import app.event.GroupStateEvent;
import app.event.MucAudioEvent;
import app.event.CopyVisibilityEvent;
import app.event.GroupHolder;
import app.event.GroupDismissEvent;
import app.event.BurnChangedEvent;
import app.event.SignStatusEvent;
import app.event.GroupInfoChangedEvent;
import app.event.MembersVoteEvent;
import app.event.ProhibitInfoEvent;
import app.event.NicknameProhibitEvent;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.io.IOException;

import kotlin.Triple;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import callback.ResultCallback;

import rx.RxObserver;

/**
 * Extends SwipeBackActivity; context, doNotRefreshTitle and getIBaseActivity, used throughout, are
 * inherited from that base.
 */
public class GroupPermissionActivity extends SwipeBackActivity {

  private TextView backButton;
  private static final String TAG = "GroupInfoActivity";

  /**
   * Request codes matched in onActivityResult; for the album, photo and crop codes, a result that
   * is not OK also clears AKApplication.isSelectingImage.
   */
  private static final int REQUEST_CODE_FOR_GROUP_NAME = 6;
  private static final int REQUEST_CODE_FOR_GROUP_DESCRIPTION = 7;
  private static final int REQUEST_CODE_FOR_OPEN_ALBUM = 3;
  private static final int REQUEST_CODE_FOR_TAKE_PHOTO = 4;
  private static final int REQUEST_CODE_FOR_CROP_PHOTO = 5;
  private static final int REQUEST_CODE_FOR_GROUP_ALIAS = 25;
  /**
   * The group being edited, set in init and replaced on GROUP_INFO_CHANGED. Most methods use it
   * without a null check, so init finishes the activity when the group cannot be found.
   */
  private Group group;

  /**
   * Holds the camera output file built from AppConfigManager.getTempPic after a take-photo result.
   */
  private File tempPicFile;

  private AKSwitchBtn onlyOwnerVoiceSwitch;
  private AKSwitchBtn blackBoardSwitch;
  private AKSwitchBtn searchByAkeyIdSwitch;
  private AKSwitchBtn publicGroupSwitch;
  private View publicGroupLayout;
  /**
   * True when the current user is owner or manager. Every setting listener returns early while it
   * is false. refreshSwitches recomputes it on each run, so a role change takes effect at the next
   * refresh.
   */
  private boolean ownerOrManager;
  /**
   * Only owners see the sign-in row; recomputed together with ownerOrManager.
   */
  private boolean isOwner;
  private View signGroupLayout;
  private View speakLayout;
  private View speakSizeLayout;
  private View groupChatVisibleLayout;
  private TextView visibleDayText;
  private TextView managerVisibleDayText;
  private TextView signStatusText;
  private View managerGroupChatVisibleLayout;
  private View mucMemberLayout;

  private TextView speakText;

  /**
   * Session id of the group chat. It comes from the existing session, or is derived from the
   * group's simple name and the user name when no session exists yet.
   */
  private String sessionId;
  private AKSwitchBtn forbiddenCheckMemInfoSwitch;
  private View forbiddenCheckMemInfoLayout;

  private AKSwitchBtn joinDirectSwitch;

  private AKSwitchBtn groupInfoProhibitedSwitch;
  private AKSwitchBtn nicknameProhibitedSwitch;
  private AKSwitchBtn allowMembersVoteSwitch;

  private AKSwitchBtn memberHideSwitch;
  private AKSwitchBtn leaveGroupRemindSwitch;

  private AKSwitchBtn remoteDestroySwitch;

  private AKSwitchBtn burnSwitch;
  private AKSwitchBtn allowSendCardSwitch;

  private View forbiddenBurnLayout;
  private View speakLinesLayout;

  private View seeMemberStatusLayout;
  private AKSwitchBtn mucMemberSwitch;

  /**
   * Registered in onResume and unregistered in onPause, so it only reacts while the screen is in
   * the foreground. A call-status broadcast with state "callstate_destroy" closes the screen, and
   * one without call info is ignored. Every other delivered action, including other call states,
   * ends in refreshSwitches; GROUP_INFO_CHANGED first reloads the group from GroupManager.
   */
  private BroadcastReceiver receiver = new BroadcastReceiver() {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (action.equals(BroadcastActions.UNSTABLE_CALL_STATUS)) {
        UnStableCallInfo info = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_CALL_INFO);
        if (info == null) return;
        if ("callstate_destroy".equals(info.getState())) {
          finish();
          return;
        }
      }
      // Raised around the refresh so that any listener called while switch states are set returns
      // without pushing a value to the server.
      ignoreCheckChange = true;
      if (action.equals(BroadcastActions.GROUP_INFO_CHANGED)) {
        String aimGroup = getIntent().getStringExtra("aim_group");
        String aimGroupName =
            GroupManager.getInstance().getSimpleNameByGroupname(aimGroup);
        // The cached Group object may have been replaced inside GroupManager, so it is fetched
        // again. A group that no longer exists closes the screen.
        group = GroupManager.getInstance().getGroupBySimpleName(aimGroupName);
        if (group == null) {
          finish();
          return;
        }

        ownerOrManager =
            group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
      }
      refreshSwitches();
      ignoreCheckChange = false;
    }
  };

  /**
   * Raised while the code itself changes switch states. Most listeners simply return while it is
   * set. onAllowMembersVoteChanged and onNicknameProhibitedChanged also clear it, so for them it
   * skips exactly one callback.
   */
  private boolean ignoreCheckChange = false;
  /**
   * Info dialog built on the first tap on the visible-days text and reused afterwards.
   */
  private AKeyDialog tipDialog = null;

  /**
   * Shows the open or closed sign-in label. init passes the group's own value and SignStatusEvent
   * passes the value carried by the event.
   */
  private void refreshSignStatus(boolean openStatus) {
    if (!openStatus) {
      signStatusText.setText(ResourceUtils.getString(context, R.string.group_sign_close));
    } else {
      signStatusText.setText(ResourceUtils.getString(context, R.string.group_sign_open));
    }
  }

  /**
   * Starts cropping the picked or captured image. Above API level P (Android 10 and later) the
   * crop output goes to the shared path from FileUtil.getImagePickCropAndroidR; on older versions
   * it goes straight to the group avatar path. onActivityResult reads the crop result back from
   * the same two paths, so both places must change together.
   */
  private void cropAvatar(Uri imagePath) {
    String cropPath;

    if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P) {
      cropPath = FileUtil.getImagePickCropAndroidR();
    }else{
      cropPath = ImageUtil.generateGroupAvatarAbsolutePath(group.getSimpleName());
    }
    Uri cropUri = Uri.fromFile(new File(cropPath));
    GardeRexUtils.crop(imagePath, cropUri, this.getIBaseActivity());
  }

  /**
   * Moves the cropped image to a uniquely named file, reads it as a bitmap and, after the image
   * check, hands it to uploadGroupAvatar. flag is only logged here. If no bitmap can be read,
   * nothing is uploaded and no message is shown.
   */
  private void saveGroupAvatar(String path, Uri uri, boolean flag) {

    // The group avatar path with DateUtils.getRightTime() appended, so each new avatar gets its
    // own file name.
    String groupAvatarFilePath =
        ImageUtil.generateGroupAvatarAbsolutePath(group.getSimpleName()) +
            DateUtils.getRightTime();
    // On Android 10 and later the copy is attempted even when no file exists at path, because a
    // non-null uri is read through the ContentResolver instead.
    if (FileUtil.isFileExist(path) || Build.VERSION.SDK_INT>Build.VERSION_CODES.P) {
      //将裁剪过的图片拷贝到指定的位置
      try {
        if (uri != null) {
          FileUtil.copyFile(getContentResolver().openInputStream(uri), groupAvatarFilePath);
        } else {
          FileUtil.copyFile(new File(path), groupAvatarFilePath);
        }
        // The crop output is deleted after copying, and path then points at the copy. If the copy
        // throws, path keeps the original location and the bitmap is read from there.
        FileUtil.deleteFile(path);

        path = groupAvatarFilePath;
      } catch (IOException e) {
        Log.e(TAG, "copy avatarPath failed , reason is " + e.getMessage());
        e.printStackTrace();
      }
    }

    // 读取图片
    final Bitmap b = FileUtil.readBitmapFromLocalFile(path);
    Log.w(TAG, "group avatarUrl path is :" + path + ",flag:" + flag);
    // A missing or unreadable file gives a null bitmap and ends the flow without feedback.
    if (b == null) {
      Log.w(TAG, "set group avatarUrl get null bitmap so return:" + path);
      return;
    }

    final String avatarPath = path;
    // Wraps the upload so that each outcome of the check can start it with the same path. The path
    // is passed as the callback argument.
    final ResultCallback callback = (obj) -> {
      return uploadGroupAvatar(b, (String) obj);
    };
    // the avatar is uploaded only after the image check passes or cannot be done
    File avatarFile = new File(avatarPath);
    Observable<ImageTokenResult> tokenOb = GardeRexUtils.getCheckApiToken("image");
    // When called on the main thread, the token request is moved to the io scheduler. The chain
    // below also subscribes on io and delivers results on the main thread, where the observers
    // show toasts and dialogs.
    if (Thread.currentThread().getId()== Looper.getMainLooper().getThread().getId()){
      tokenOb = tokenOb.subscribeOn(Schedulers.io());
    }
    tokenOb.subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new RxObserver<ImageTokenResult>() {
          @Override
          public void onError(Throwable e) {
            super.onError(e);
            callback.invoke(avatarPath);
          }

          @Override
          public void onNext(ImageTokenResult result) {
            // Return code 0 means a token was issued and the image is sent for checking. Any other
            // code skips the check and uploads directly.
            if (result.getReturn_code() == 0) {
              try {
                GardeRexUtils.checkImage(result, avatarFile, avatarFile.getName() + ".jpg")
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new RxObserver<CheckImgResult>() {
                      @Override
                      public void onError(Throwable e) {
                        super.onError(e);
                        callback.invoke(avatarPath);
                      }

                      @Override
                      public void onNext(CheckImgResult result) {
                        // Codes 501 and 502 from the check block the upload and show a hint. Every
                        // other code, and also an error, lets the upload go ahead.
                        if (result.getCode() == 501 || result.getCode() == 502) {
                          getIBaseActivity().showToast(R.string.check_failed_hint);
                        } else {
                          callback.invoke(avatarPath);
                        }
                        // Records the check code, file size and file name under the
                        // image-recognition log topic.
                        AKCCheckPoint.aliyunLog(() ->
                                new Triple<>(result.getCode(), avatarFile.length(), avatarFile.getName()),
                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
                      }
                    });
              } catch (Exception e) {
                // A throw while building the check request also falls back to uploading.
                callback.invoke(avatarPath);
              }
            } else {
              callback.invoke(avatarPath);
            }
            // Logs the token return code for every token response, whether or not a check
            // followed.
            AKCCheckPoint.aliyunLog(() -> new Triple<>(result.getReturn_code(), "", avatarFile.getName()),
                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.getValue());
          }
        });
  }

  /**
   * Reached on the main thread through the callback. Applies the bitmap to the in-memory group,
   * stores the group, refreshes the switches and shows a progress dialog. It then broadcasts
   * UPDATE_GROUP_AVATAR with the group name and local path. The dialog stays until dismissPGDialog
   * runs, for example on a ProgressDoneEvent or in onDestroy. Returns the path as the callback
   * result.
   */
  private String uploadGroupAvatar(Bitmap b, String avatarPath) {
    group.setHeadImg(b);
    GroupManager.getInstance().addGroupIntoRamAndDB(group);
    refreshSwitches();

    getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context,
                R.string.uploading_avatar_pls_wait));

    Log.i(TAG, "crop new group avatarUrl for " + group.getName() +
        " , save on " + avatarPath);

    Intent intent = new Intent();
    intent.setAction(BroadcastActions.UPDATE_GROUP_AVATAR);
    intent.putExtra("immessage.group.key.group.name", group.getName());
    intent.putExtra("immessage.group.key.group.info", avatarPath);
    sendBroadcast(intent);
    return avatarPath;
  }

  private void onBackClick(View v) {
    finish();
  }

  /**
   * The switch shows the inverse of isOnlyOwnerVoice, so the value sent is the negated switch
   * state: turning the switch on sends "false". The same negated value goes to the action log.
   */
  private void onOnlyOwnerVoiceChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    boolean onlyOwnerVoice = !onlyOwnerVoiceSwitch.isChecked();
    updateGroupSetting("only_owner_voice", onlyOwnerVoice + "");
    AppAction action = AppAction.APP_ACTION_11;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, onlyOwnerVoice + "", 0L);
  }

  /**
   * Sends the switch state as it is. Unlike most listeners, it clears ignoreCheckChange when it
   * finds it set, so the flag raised by a MembersVoteEvent update is used up here.
   */
  private void onAllowMembersVoteChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      ignoreCheckChange = false;
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("group_info_allow_members_vote",
        allowMembersVoteSwitch.isChecked()+"");
    AppAction action = AppAction.APP_ACTION_17;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Inverted mapping: the switch is on when members are not hidden, so hide is the negated switch
   * state.
   */
  private void onMemberHideChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    boolean hide = !memberHideSwitch.isChecked();
    updateGroupSetting("memberHide", hide+"");
    AppAction action = AppAction.APP_ACTION_23;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, hide + "", 0L);
  }

  /**
   * Direct mapping: the switch state is the leave_group_remind value.
   */
  private void onLeaveGroupRemindChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("leave_group_remind",
        leaveGroupRemindSwitch.isChecked()+"");
    AppAction action = AppAction.APP_ACTION_24;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Direct mapping: the switch state is the remoteDestroyAllowed value, which is also the value
   * logged.
   */
  private void onRemoteDestroyChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    boolean remoteDestroyEnabled =
        remoteDestroySwitch.isChecked();
    updateGroupSetting("remoteDestroyAllowed", remoteDestroyEnabled + "");
    AppAction action = AppAction.APP_ACTION_19;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, remoteDestroyEnabled + "", 0L);
  }

  /**
   * The switch shows !isForbiddenBurn, so forbidden_burn is sent as the negated switch state. The
   * action log gets the raw isChecked instead.
   */
  private void onForbiddenBurnChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) {
      return;
    }
    boolean isOpen = !burnSwitch.isChecked();
    updateGroupSetting("forbidden_burn",
        "" + isOpen);
    AppAction action = AppAction.APP_ACTION_15;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * In off-server mode only a dialog is shown. If sign-in is already open, the rank list opens
   * with the original aim_group extra. Otherwise the settings screen opens, filled with the
   * current password, the open, public and auto flags, and the simple name.
   */
  private void onSignClick(View v) {
    if(AppConfigManager.getInstance().isOffServerModel()) {
      GardeRexUtils.showServerOffDialog(this);
      return;
    }
    Intent signIntent = null;
    if (group.isOpenOfSign()) {
      signIntent = new Intent(this, SignRankListActivity.class);
      signIntent.putExtra("aim_group",
          getIntent().getStringExtra("aim_group"));
    } else {
      signIntent = new Intent(this, SignSettingActivity.class);
      signIntent.putExtra("sign_in_message",
          group.getPasswordOfSign());
      signIntent.putExtra("sign_in_switch", group.isOpenOfSign());
      signIntent.putExtra("sign_in_public", group.isPublicOfSign());
      signIntent.putExtra("sign_in_auto", group.isAutoOfSign());
      signIntent.putExtra("aim_group",
          group.getSimpleName());
    }
    startActivity(signIntent);
  }

  /**
   * Opens the frequency picker for this group. refreshSpeakFrequency shows the stored value when
   * the screen resumes or a GroupInfoChangedEvent arrives.
   */
  private void onSpeakFrequencyClick(View v) {
    if(AppConfigManager.getInstance().isOffServerModel()) {
      GardeRexUtils.showServerOffDialog(this);
      return;
    }
    Intent intent = new Intent(this, SetSpeakFrequencyActivity.class);
    intent.putExtra("group_speak_frequency",
        group.getSimpleName());
    startActivity(intent);
  }

  private void dismissTipDialog(View v) {
    tipDialog.dismiss();
  }

  /**
   * Shows only an explanatory dialog; nothing is edited from this tap.
   */
  private void onVisibleDayClick(View v) {
    if (tipDialog == null) {
      tipDialog = new AKeyDialog(this);
      tipDialog.setPositiveButton(ResourceUtils.getString(context, R.string.know),
          this::dismissTipDialog);
      tipDialog.setTip(ResourceUtils.getString(context, R.string.chat_set_5));
    }
    tipDialog.show();
  }

  /**
   * Needs both manager rights and the role flag isAllow_app_set_storage_day. A missing role or a
   * false flag makes the tap do nothing, with no message.
   */
  private void onManagerVisibleDayClick(View v) {
    if (AppConfigManager.getInstance().isOffServerModel()) {
      GardeRexUtils.showServerOffDialog(this);
      return;
    }
    if (ownerOrManager) {
      if (RoleManager.getInstance().getUserMeRole() == null || !RoleManager.getInstance().getUserMeRole().isAllow_app_set_storage_day()){
        return;
      }
      Intent intent = new Intent(this, SetGroupStorageDayActivity.class);
      intent.putExtra("group_info_storage_day_type", group.getSimpleName());
      startActivity(intent);
    }
  }

  /**
   * The switch is on when the black board is not forbidden, and its state is sent as the
   * black_board value. This key also gets its own progress hint in updateGroupSetting.
   */
  private void onBlackBoardChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("black_board",
        blackBoardSwitch.isChecked() + "");
    AppAction action = AppAction.APP_ACTION_18;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Sends the switch state as allow_group_muc. refreshSwitches sets the switch from isGroupMuc.
   */
  private void onMucMemberChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("allow_group_muc", mucMemberSwitch.isChecked() + "");
    AppAction action = AppAction.APP_ACTION_27;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Must run after setContentView. It registers with EventBus first, so the unregister in
   * onDestroy has a matching registration even when the group lookup fails and the activity
   * finishes early.
   */
  private void init() {
    EventBus.getDefault().register(this);
    String aimGroup = getIntent().getStringExtra("aim_group");
    // The extra is turned into a simple name before the lookup. An unknown group finishes the
    // activity and returns before any view is bound.
    String aimGroupName =
        GroupManager.getInstance().getSimpleNameByGroupname(aimGroup);
    group = GroupManager.getInstance().getGroupBySimpleName(aimGroupName);
    if (group != null) {
      ownerOrManager =
          group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
      isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
      AKSessionBean sessionBean = SessionManager.getInstance().getAKSession(aimGroup);
      if (sessionBean != null) {
        sessionId = sessionBean.getSessionId();
      } else {
        String owner = AppConfigManager.getInstance().getUsername();
        sessionId = ChatDataUtils.getSessionIdByName(group.getSimpleName(), owner);
      }
    } else {
      Log.w(TAG, "group is null");
      finish();
      return;
    }
    // 返回
    backButton = findViewById(R.id.back);
    backButton.setOnClickListener(this::onBackClick);
    this.onlyOwnerVoiceSwitch =
        (AKSwitchBtn) findViewById(R.id.groupchat_msg_banned_toggle_btn);
    this.blackBoardSwitch =
        (AKSwitchBtn) findViewById(R.id.groupchat_msg_black_board_toggle_btn);
    this.searchByAkeyIdSwitch =
        (AKSwitchBtn) findViewById(R.id.allow_search_by_akey_id);
    this.publicGroupSwitch =
        (AKSwitchBtn) findViewById(R.id.groupchat_public_group_toggle_btn);
    this.joinDirectSwitch =
        (AKSwitchBtn) findViewById(R.id.tb_join_direct);
    this.groupInfoProhibitedSwitch =
        (AKSwitchBtn) findViewById(R.id.groupchat_info_prohibited);
    this.nicknameProhibitedSwitch =
        (AKSwitchBtn) findViewById(R.id.groupchat_nickname_prohibited);
    this.allowMembersVoteSwitch =
        (AKSwitchBtn) findViewById(R.id.tb_allow_members_vote);
    this.forbiddenCheckMemInfoSwitch =
        (AKSwitchBtn) findViewById(R.id.tbForbiddenCheckMemInfo);
    this.forbiddenCheckMemInfoLayout =
        findViewById(R.id.llForbiddenCheckGroupMemInfo);
    this.forbiddenCheckMemInfoLayout.setVisibility(View.VISIBLE);

    this.memberHideSwitch =
        (AKSwitchBtn) findViewById(R.id.switch_btn_mem_hide);
    this.leaveGroupRemindSwitch =
        (AKSwitchBtn) findViewById(R.id.switch_btn_leave_group_remind);
    this.remoteDestroySwitch =
        (AKSwitchBtn) findViewById(R.id.tb_allow_remote_destroy);
    this.burnSwitch =
        (AKSwitchBtn) findViewById(R.id.tbBurn);
    this.forbiddenBurnLayout =
        findViewById(R.id.llForbiddenBurn);
    this.publicGroupLayout =
        findViewById(R.id.public_group_layout);
    // Runs once publicGroupLayout is bound. It hides the row when the config does not show
    // addresses or when the group prohibits info edits.
    updatePublicGroupLayout();

    // Listeners are attached here, and refreshSwitches sets the switch states in onResume through
    // setCheckedImmediatelyNoEvent.
    if (group != null) {
      this.onlyOwnerVoiceSwitch.setOnCheckedChangeListener(this::onOnlyOwnerVoiceChanged);

      // The black board and send-card switches get an initial state here; the other switches wait
      // for refreshSwitches.
      blackBoardSwitch.setCheckedImmediatelyNoEvent(!group.isForbiddenBlackBoard());
      blackBoardSwitch.setOnCheckedChangeListener(this::onBlackBoardChanged);

      allowSendCardSwitch = (AKSwitchBtn) findViewById(R.id.tbCard);
      Log.d(TAG, "value is " + group.isAllowSendCard());
      allowSendCardSwitch.setCheckedImmediatelyNoEvent(group.isAllowSendCard());
      allowSendCardSwitch.setOnCheckedChangeListener(this::onAllowSendCardChanged);

      this.searchByAkeyIdSwitch.setOnCheckedChangeListener(this::onSearchByAkeyIdChanged);
      this.publicGroupSwitch.setOnCheckedChangeListener(this::onPublicGroupChanged);
      this.joinDirectSwitch.setOnCheckedChangeListener(this::onJoinDirectChanged);
      this.forbiddenCheckMemInfoSwitch.setOnCheckedChangeListener(this::onForbiddenCheckMemInfoChanged);
      this.groupInfoProhibitedSwitch.setOnCheckedChangeListener(this::onGroupInfoProhibitedChanged);
      this.nicknameProhibitedSwitch.setOnCheckedChangeListener(this::onNicknameProhibitedChanged);
      this.allowMembersVoteSwitch.setOnCheckedChangeListener(this::onAllowMembersVoteChanged);
      this.memberHideSwitch.setOnCheckedChangeListener(this::onMemberHideChanged);
      this.leaveGroupRemindSwitch.setOnCheckedChangeListener(this::onLeaveGroupRemindChanged);
      this.remoteDestroySwitch.setOnCheckedChangeListener(this::onRemoteDestroyChanged);
      this.burnSwitch.setOnCheckedChangeListener(this::onForbiddenBurnChanged);
    }

    // Hides the forbid-burn row when the burn feature is unsupported; a BurnSupportEvent can show
    // it again.
    if (!AppConfigManager.getInstance().isSupportBurnFeature()) {
      forbiddenBurnLayout.setVisibility(View.GONE);
    }

    // For users without management rights, this posts the current prohibit flag. The
    // ProhibitInfoEvent handler then hides the management rows, which it does for such users
    // whatever the flag says.
    if (!ownerOrManager) {
      EventBusUtils.sendEvent(new ProhibitInfoEvent(group.isProhibitedGroupInfo()));
    }

    this.signGroupLayout = findViewById(R.id.sign_group_layout);
    signStatusText = (TextView) findViewById(R.id.group_sign_status);
    refreshSignStatus(group.isOpenOfSign());
    this.signGroupLayout.setOnClickListener(this::onSignClick);
    if (this.isOwner) {
      this.signGroupLayout.setVisibility(View.VISIBLE);
    } else {
      this.signGroupLayout.setVisibility(View.GONE);
    }

    this.speakLayout = findViewById(R.id.set_group_speak_layout);
    this.speakSizeLayout = findViewById(R.id.set_group_speak_size_layout);
    this.speakLinesLayout = findViewById(R.id.set_group_speak_lines_layout);
    this.speakText = findViewById(R.id.group_speak_txt);
    this.speakLayout.setOnClickListener(this::onSpeakFrequencyClick);

    visibleDayText = (TextView) findViewById(R.id.visible_day);
    visibleDayText.setOnClickListener(this::onVisibleDayClick);
    this.groupChatVisibleLayout = findViewById(R.id.group_chat_visible);
    managerVisibleDayText = (TextView) findViewById(R.id.manager_visible_day);
    this.managerGroupChatVisibleLayout =
        findViewById(R.id.manager_group_chat_visible);
    this.managerGroupChatVisibleLayout.setOnClickListener(this::onManagerVisibleDayClick);
    this.mucMemberSwitch =
        (AKSwitchBtn) findViewById(R.id.switch_btn_muc_member);
    this.mucMemberSwitch.setOnCheckedChangeListener(this::onMucMemberChanged);

    this.mucMemberLayout = findViewById(R.id.ll_muc_member);
    seeMemberStatusLayout = findViewById(R.id.layout_see_member_status);
    // Fills both storage texts. By this point every view that refreshSwitches touches is bound,
    // which onResume relies on.
    refreshVisibleDays();
  }

  /**
   * Uses the callback's isChecked instead of reading the switch. The revert in updateGroupSetting
   * treats this key as a direct mapping.
   */
  private void onAllowSendCardChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;

    updateGroupSetting("group_allow_send_card", isChecked + "");
    AppAction action = AppAction.APP_ACTION_16;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Direct mapping: the switch state is the akeyidsearchswitch value.
   */
  private void onSearchByAkeyIdChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("akeyidsearchswitch",
        searchByAkeyIdSwitch.isChecked() + "");
    AppAction action = AppAction.APP_ACTION_20;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Sends public_group directly and, unlike the other switch listeners, records no app action.
   */
  private void onPublicGroupChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("public_group",
        publicGroupSwitch.isChecked() + "");
  }

  /**
   * Direct mapping: the switch state is the join_direct value.
   */
  private void onJoinDirectChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    updateGroupSetting("join_direct", joinDirectSwitch.isChecked() + "");
    AppAction action = AppAction.APP_ACTION_13;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Inverted mapping: the switch is on while checking member info is allowed, so
   * forbidden_check_mem_info gets the negated state.
   */
  private void onForbiddenCheckMemInfoChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    boolean enabled = !forbiddenCheckMemInfoSwitch.isChecked();
    updateGroupSetting("forbidden_check_mem_info",
        enabled + "");
    AppAction action = AppAction.APP_ACTION_14;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, isChecked + "", 0L);
  }

  /**
   * Inverted mapping: on means info edits are allowed, so group_info_prohibited is the negated
   * state, and that negated value is logged.
   */
  private void onGroupInfoProhibitedChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      return;
    }
    if (!ownerOrManager) return;
    boolean prohibited =
        !groupInfoProhibitedSwitch.isChecked();
    updateGroupSetting("group_info_prohibited", prohibited + "");
    AppAction action = AppAction.APP_ACTION_21;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, prohibited + "", 0L);
  }

  /**
   * Inverted mapping to group_nickname_prohibited. Like onAllowMembersVoteChanged, it clears the
   * ignore flag on the call it skips.
   */
  private void onNicknameProhibitedChanged(CompoundButton view, boolean isChecked) {
    if (ignoreCheckChange) {
      ignoreCheckChange = false;
      return;
    }
    if (!ownerOrManager) return;
    boolean prohibited =
        !nicknameProhibitedSwitch.isChecked();
    updateGroupSetting("group_nickname_prohibited", prohibited + "");
    AppAction action = AppAction.APP_ACTION_22;
    GardeRexUtils.logNormalAppAction(true,
        group.getSimpleName(), action, prohibited + "", 0L);
  }

  /**
   * Posted to the UI thread from the async alias handler.
   */
  private void dismissProgressDialog() {
    getIBaseActivity().dismissPGDialog();
  }

  /**
   * Codes 0 to 3 each select a fixed string resource. Any other value leaves the text empty.
   */
  private void refreshSpeakFrequency() {
    int speakFrenquency = group.getSpeakFrenquency();
    String speakStr = "";
    switch (speakFrenquency) {
      case 0:
        speakStr = ResourceUtils.getString(context, R.string.group_speak_no);
        break;
      case 1:
        speakStr = ResourceUtils.getString(context, R.string.group_speak_ten);
        break;
      case 2:
        speakStr = ResourceUtils.getString(context, R.string.group_speak_five);
        break;
      case 3:
        speakStr = ResourceUtils.getString(context, R.string.no_limit);
        break;

    }
    speakText.setText(speakStr);
  }

  /**
   * The members' text comes from AppConfigManager.getChatLongTime. When it is empty or contains
   * the group_speak_no string, the row is hidden, and this method never makes it visible again.
   * The manager text shows the storage days: 7, for example, is shown through the days format, and
   * a negative value shows the server-set text.
   */
  private void refreshVisibleDays() {
    String text =
        AppConfigManager.getInstance().getChatLongTime(false, true, group);
    if (TextUtils.isEmpty(text) || text.contains(ResourceUtils.getString(context, R.string.group_speak_no))) {
      groupChatVisibleLayout.setVisibility(View.GONE);
    }
    visibleDayText.setText(text);

    int days = group.getGroupMessageStoreDay();
    String desc = days >= 0 ?
        ResourceUtils.getString(this, R.string.lng_group_message_storage_days_format, days)
        : ResourceUtils.getString(this, R.string.lng_group_message_storage_days_serverset);
    managerVisibleDayText.setText(desc);
  }

  /**
   * The row is shown only when VOIP is supported globally and the caller passes true.
   * refreshSwitches may still hide it afterwards.
   */
  private void setMucVisible(boolean enabled) {
    mucMemberLayout.setVisibility(
        AppConfigManager.getInstance().isGlobalSupportVoip() && enabled ? View.VISIBLE : View.GONE
    );
  }

  /**
   * group is null only if this runs before init has resolved it; in that case the config alone
   * decides.
   */
  private void updatePublicGroupLayout() {
    boolean hidden = !AppConfigManager.getInstance().isShowAddress();
    hidden = (group != null) ? (hidden || group.isProhibitedGroupInfo()) : hidden;
    if (publicGroupLayout != null) publicGroupLayout.setVisibility(hidden ? View.GONE : View.VISIBLE);
  }

  /**
   * Sends one group setting to the server. Callers pass the value they computed from the switch,
   * so for an inverted switch the value is the negation of its state. The revert branches mirror
   * this: they set the switch to value for inverted keys and to !value for direct ones, which in
   * both cases restores the position before the tap. subject and news have no switch and are never
   * reverted.
   */
  private void updateGroupSetting(String key, String value) {
    if (AppConfigManager.getInstance().isOffServerModel()) {
      // revert the switch the user just toggled
      if (!"subject".equals(key) && !"news".equals(key)) {
        // Example: turning the member-hide switch on gives value "false", and
        // setCheckedImmediatelyNoEvent(false) turns it off again.
        if ("only_owner_voice".equals(key))
          this.onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
        else if ("akeyidsearchswitch".equals(key))
          searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("public_group".equals(key))
          publicGroupSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("black_board".equals(key))
          blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("join_direct".equals(key))
          joinDirectSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("remoteDestroyAllowed".equals(key))
          remoteDestroySwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("memberHide".equals(key))
          memberHideSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
        else if ("forbidden_check_mem_info".equals(key))
          forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
        else if ("forbidden_burn".equals(key))
          burnSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
        else if ("group_info_prohibited".equals(key))
          groupInfoProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
        else if ("group_info_allow_members_vote".equals(key))
          allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("group_nickname_prohibited".equals(key))
          nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
        else if ("leave_group_remind".equals(key))
          leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("group_allow_send_card".equals(key))
          allowSendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
        else if ("allow_group_muc".equals(key))
          mucMemberSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
      }
      // Off-server mode returns before any request is sent, so the dialog is the only feedback.
      GardeRexUtils.showServerOffDialog(this);
      return;
    }
    // Some keys have their own progress hint; every switch key except black_board uses the generic
    // changing-group text.
    String hint;
    if ("subject".equals(key))
      hint = ResourceUtils.getString(context, R.string.updateing_group);
    else if ("news".equals(key))
      hint = ResourceUtils.getString(context, R.string.updateing_group_description);
    else if ("akeyid".equals(key))
      hint = ResourceUtils.getString(context, R.string.setting_akey_id);
    else if ("screenshot_punish".equals(key))
      hint = ResourceUtils.getString(context, R.string.setting_screenshot_punish);
    else if ("black_board".equals(key))
      hint = ResourceUtils.getString(context, R.string.setting_group_black_board);
    else {
      hint = ResourceUtils.getString(context, R.string.changeing_group);
    }
    // The same dialog is dismissed in onComplete and in onError.
    getIBaseActivity().showPGDialog(null, hint, true);
    String[] keys = {key};
    String[] values = {value};
    // The request runs on io and reports on the main thread, because the observers touch views.
    GroupManager.getInstance().updateGroupInfoToServerWithRx(
            group, keys, values)
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
        .subscribe(new RxObserver<String>() {

          @Override
          public void onComplete() {
            getIBaseActivity().dismissPGDialog();
            Log.i(TAG, "update group info finish");
          }

          @Override
          public void onError(Throwable e) {
            e.printStackTrace();
            Log.w(TAG, "update group info error");
            getIBaseActivity().dismissPGDialog();
            // After a transport error the switches are rebuilt from the Group model instead of
            // being reverted key by key.
            refreshSwitches();
          }

          @Override
          public void onNext(String s) {
            // Any answer other than "success" is shown to the user: null or "failed" becomes the
            // generic failure text, and any other string is shown as the server sent it. The
            // switch for the key is then put back with the same mapping as the off-server branch.
            if (!"success".equals(s)) {
              getIBaseActivity().showToast(s == null || "failed".equals(s) ?
                  ResourceUtils.getString(context, R.string.modify_failed) : s);


              if ("subject".equals(key) ||
                  "news".equals(key))
              { }else if ("only_owner_voice".equals(key))
              {
                onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
              }else if ("akeyidsearchswitch".equals(key))
              {
                searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("public_group".equals(key))
              {
                publicGroupSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("black_board".equals(key))
              {
                blackBoardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("join_direct".equals(key))
              {
                joinDirectSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("remoteDestroyAllowed".equals(key))
              {
                remoteDestroySwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("memberHide".equals(key))
              {
                memberHideSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
              }else if ("forbidden_check_mem_info".equals(key))
              {
                forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
              }else if ("forbidden_burn".equals(key))
              {
                burnSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
              }else if ("group_info_prohibited".equals(key))
              {
                groupInfoProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
              }else if ("group_info_allow_members_vote".equals(key))
              {
                allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("group_nickname_prohibited".equals(key))
              {
                nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(Boolean.parseBoolean(value));
              }else if ("leave_group_remind".equals(key))
              {
                leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("group_allow_send_card".equals(key))
              {
                allowSendCardSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }else if ("allow_group_muc".equals(key))
              {
                mucMemberSwitch.setCheckedImmediatelyNoEvent(!Boolean.parseBoolean(value));
              }
            }else{
              getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.modify_success));
            }

          }
        });
  }

  /**
   * A result that is not OK only clears the image-selection flag for the album, photo and crop
   * codes and changes nothing else.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (resultCode != RESULT_OK) {
      if (requestCode == REQUEST_CODE_FOR_OPEN_ALBUM ||
          requestCode == REQUEST_CODE_FOR_TAKE_PHOTO ||
          requestCode == REQUEST_CODE_FOR_CROP_PHOTO) {
        AKApplication.isSelectingImage = false;
      }
      return;
    }


    // A name is sent as the subject key only when it differs from getNickName.
    if (requestCode == REQUEST_CODE_FOR_GROUP_NAME) {
      String newGroupName = data.getStringExtra("group_name");
      if (!group.getNickName().equals(newGroupName))
        updateGroupSetting("subject", newGroupName);
    } else if (requestCode == REQUEST_CODE_FOR_GROUP_DESCRIPTION) {
      String groupDescription =
          data.getStringExtra("group_description");
      // A null current description always counts as changed.
      if (group.getNews() == null ||
          !group.getNews().equals(groupDescription)) {
        updateGroupSetting("news", groupDescription);
      }
    } else if (requestCode == REQUEST_CODE_FOR_OPEN_ALBUM) {
      if (data != null) {
        Uri uri = data.getData();
        if (uri == null) {
          Log.e(TAG, "uri is null");
          return;
        }
        // The uri is resolved to a file path. When a path is found, the file is wrapped again
        // through the FileProvider before cropping; otherwise the original uri is cropped.
        String path = FileUtil.getPath(this, uri);
        File file = !TextUtils.isEmpty(path) ? new File(path) : null;
        if(file != null){
          uri = GardeRexUtils.getUriByFileProvider(this, file);
        }
        cropAvatar(uri);
      }

    } else if (requestCode == REQUEST_CODE_FOR_TAKE_PHOTO) {
      // The camera wrote to the temp picture path from AppConfigManager, and that file's
      // FileProvider uri is cropped.
      String path = AppConfigManager.getInstance().getTempPic();
        tempPicFile =  new File(path);
      Uri imageUri = GardeRexUtils.getUriByFileProvider(this, tempPicFile);
      cropAvatar(imageUri);

    } else if (requestCode == REQUEST_CODE_FOR_CROP_PHOTO) {
      // Without an effective connection the crop result is dropped and a failure toast is shown.
      AKApplication.isSelectingImage = false;
      if (XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()) {
        //获取裁剪完成的图片
        String groupAvatarPath = "";
        boolean flag = false;
        if (data != null) {
          // With FLAG true, the crop screen supplied the output path in the "data" extra.
          // Otherwise the path is the one cropAvatar chose for this API level. On Android 10 and
          // later the uri from the result, or a file uri of the shared path, is passed too, so
          // saveGroupAvatar copies through the ContentResolver. Earlier versions pass a null uri
          // and copy from the file.
          flag = data.getBooleanExtra("FLAG", false);
          Uri uri = null;
          if (flag) {
            groupAvatarPath = data.getStringExtra("data");
            Log.i(TAG, "avatarUrl path:" + groupAvatarPath);
          } else {
            if(Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
              groupAvatarPath = FileUtil.getImagePickCropAndroidR();
              uri = data.getData();
              if(uri==null){
                uri = Uri.fromFile(new File(FileUtil.getImagePickCropAndroidR()));
              }
            }else{
              groupAvatarPath = ImageUtil.generateGroupAvatarAbsolutePath(group.getSimpleName());
            }

          }
          saveGroupAvatar(groupAvatarPath, uri, flag);
        }
      } else {
        Context parentContext = context;
        Toast.makeText(parentContext,
            ResourceUtils.getString(parentContext,
                R.string.update_avatar_fail), Toast.LENGTH_SHORT).show();
      }
    }else if(requestCode==REQUEST_CODE_FOR_GROUP_ALIAS){
      // The alias is not sent here. A progress dialog opens now, and the GroupAliasEvent
      // subscriber in this class does the request on a background thread.
      String nickname = data.getStringExtra("group_alias");
      if(group!=null){
        getIBaseActivity().showPGDialog(null,
            ResourceUtils.getString(context, R.string.setting_group_alias));
EventBus.getDefault().post(new GroupAliasEvent(group.getSimpleName(),nickname));
      }

    }
  }

  /**
   * requestWindowFeature has to come before setContentView, and the layout must exist before init
   * binds its views.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    getIBaseActivity().requestFullScreenAndLayoutStable(true);
    super.onCreate(savedInstanceState);

    setContentView(R.layout.group_permission_activity);
    doNotRefreshTitle = true;

    init();
  }

  /**
   * Closes any progress dialog still open, such as the one from uploadGroupAvatar, and drops the
   * EventBus registration made in init.
   */
  @Override
  public void onDestroy() {
    getIBaseActivity().dismissPGDialog();
    EventBus.getDefault().unregister(this);
    super.onDestroy();
  }

  /**
   * Runs on an EventBus background thread because setGroupAlias waits for the server reply. Events
   * for other groups are ignored. After a success the user's own member nickname is updated, then
   * versions are compared. If the remote group version is exactly one above the local one (local
   * 41, remote 42) and dontNeedSyncAllGroup accepts the list versions with step 1, the change is
   * applied locally; otherwise the whole group list is synced.
   */
  @Subscribe(threadMode = ThreadMode.ASYNC)
  public void onEventAsync(GroupAliasEvent event) {
    String nickname = event.alias;
    if(group!=null && group.getSimpleName().equals(event.groupSimpleName)){
      GroupAliasIq result = GroupManager.getInstance().setGroupAlias(group.getSimpleName(),nickname);
      // The dialog is closed before the result is checked, so it also closes when the reply is
      // null.
      runOnUiThread(this::dismissProgressDialog);
      if(result==null){
        Log.w(TAG, "iq ext is null");
        return;
      }
      String resultCode = result.status;
      long gVersionCode = result.getmGroupVersionCode();
      long groupListNumber = result.getmListVersionCode();
      Log.i(TAG, "local g-ver-code:"+
          group.getmVersionCode()
      +",remote-ver-code:"+gVersionCode+",list-ver-code:"+groupListNumber
          +",result:"+resultCode);
      if("success".equals(resultCode)){
        // Needs the current user in the member list, because the lookup result is used directly.
        group.getMemberByName(AppConfigManager.getInstance().getUsername()).setmNickname(nickname);

        if((gVersionCode-1)==group.getmVersionCode()
            && ChatDataUtils.dontNeedSyncAllGroup(
            GroupManager.getInstance().getGroupListVersionCode(), groupListNumber, 1)){
          group.setmVersionCode(gVersionCode);
          GroupManager.getInstance().updateGroupMembersInfoInDB(group);
          GroupManager.getInstance().updateGroupsListSyncInfo(groupListNumber);
        }else{
          GroupManager.getInstance().syncGroupsListInfo(groupListNumber);
        }
      }
    }
  }

  /**
   * After a successful group copy, opens the chat named in the event and closes this screen. With
   * no target, only the toast is shown.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(CopyGroupEvent event) {
    getIBaseActivity().dismissPGDialog();
    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.copy_success_tips));
    if (!TextUtils.isEmpty(event.getWith())) {
      GardeRexUtils.startChatActivity(this, event.getWith(), null, event.getType(), null);
      this.finish();
    }
  }

  /**
   * unregisterReceiver throws when the receiver is not registered, which happens when onResume
   * finished early before registering. The exception is caught and printed.
   */
  @Override
  public void onPause() {
    super.onPause();
    try {
      unregisterReceiver(receiver);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  /**
   * A group that is null, or no longer known to GroupManager, closes the screen before the
   * receiver is registered. Otherwise the four broadcast actions are watched until onPause, and
   * the switches and speak frequency are redrawn from the model each time the screen comes to the
   * front.
   */
  @Override
  public void onResume() {
    super.onResume();

    if (group == null) {
      Log.w(TAG, "object group is null");
      finish();
      return;
    } else if (!GroupManager.getInstance().isGroupExist(group.getSimpleName())) {
      Log.w(TAG, " group is destroyed:" + group.getSimpleName());
      finish();
      return;
    }
    IntentFilter filter = new IntentFilter();
    filter.addAction(BroadcastActions.GROUP_REFRESH);
    filter.addAction(BroadcastActions.GROUP_SETTINGS_REFRESH);
    filter.addAction(BroadcastActions.GROUP_INFO_CHANGED);
    filter.addAction(BroadcastActions.UNSTABLE_CALL_STATUS);
    GardeRexUtils.registerNewReceiver(this, receiver, filter);
    refreshSwitches();
    refreshSpeakFrequency();

  }

  /**
   * Nothing extra is saved; after recreation, init reloads the group from the intent extra.
   */
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
  }

  /**
   * Copies the Group model into every switch through setCheckedImmediatelyNoEvent, then enables,
   * disables or hides rows by role. Seven switches show the inverse of their flag: only owner
   * voice, check member info, burn, info prohibition, nickname prohibition, member hide and black
   * board. Needs init to have bound every view and group to be non-null.
   */
  protected void refreshSwitches() {
    isOwner = group.isOwner(AppConfigManager.getInstance().getUsername());
    ownerOrManager =
        group.isOwnerOrManager(AppConfigManager.getInstance().getUsername());
    if (!this.group.isOnlyOwnerVoice()) {
      this.onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      this.onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
    }
    if (this.group.getAllowSearchByAkeyId()) {
      this.searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      this.searchByAkeyIdSwitch.setCheckedImmediatelyNoEvent(false);
    }
    if (this.group.isPubilcGroup()) {
      this.publicGroupSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      this.publicGroupSwitch.setCheckedImmediatelyNoEvent(false);
    }
    if (this.group.isAllowJoinDirect()) {
      this.joinDirectSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      this.joinDirectSwitch.setCheckedImmediatelyNoEvent(false);
    }
    if (!this.group.isForbiddenCheckMemInfo()) {
      this.forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      this.forbiddenCheckMemInfoSwitch.setCheckedImmediatelyNoEvent(false);
    }
    burnSwitch.setCheckedImmediatelyNoEvent(!this.group.isForbiddenBurn());
    allowSendCardSwitch.setCheckedImmediatelyNoEvent(
        this.group.isAllowSendCard());

    groupInfoProhibitedSwitch.setCheckedImmediatelyNoEvent(
        !this.group.isProhibitedGroupInfo()
    );
    nicknameProhibitedSwitch.setCheckedImmediatelyNoEvent(
        !this.group.isProhibitedNickname()
    );
    allowMembersVoteSwitch.setCheckedImmediatelyNoEvent(
        this.group.getAllowMembersVote()
    );
    if (!this.group.isMemberHide()) {
      memberHideSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      memberHideSwitch.setCheckedImmediatelyNoEvent(false);
    }

    if (this.group.isLeaveGroupRemind()) {
      leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(false);
    }
    if ( this.group.isAllowRemoteDestroy()) {
      remoteDestroySwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      remoteDestroySwitch.setCheckedImmediatelyNoEvent(false);
    }

    if (!this.group.isForbiddenBlackBoard()) {
      blackBoardSwitch.setCheckedImmediatelyNoEvent(true);
    } else {
      blackBoardSwitch.setCheckedImmediatelyNoEvent(false);
    }

    // Managers get every switch enabled and the muc row shown. Only the owner also sees the
    // sign-in row.
    if (ownerOrManager) {
      this.onlyOwnerVoiceSwitch.setEnabled(true);
      if (this.group.isOwner(AppConfigManager.getInstance().getUsername())) {
        this.signGroupLayout.setVisibility(View.VISIBLE);
      } else {
        this.signGroupLayout.setVisibility(View.GONE);
      }
      this.searchByAkeyIdSwitch.setEnabled(true);
      this.publicGroupSwitch.setEnabled(true);
      this.joinDirectSwitch.setEnabled(true);
      this.forbiddenCheckMemInfoSwitch.setEnabled(true);
      this.groupInfoProhibitedSwitch.setEnabled(true);
      this.nicknameProhibitedSwitch.setEnabled(true);
      this.allowMembersVoteSwitch.setEnabled(true);
      this.burnSwitch.setEnabled(true);
      this.allowSendCardSwitch.setEnabled(true);
      this.memberHideSwitch.setEnabled(true);
      this.leaveGroupRemindSwitch.setEnabled(true);
      this.remoteDestroySwitch.setEnabled(true);
      this.blackBoardSwitch.setEnabled(true);
      setMucVisible(true);
      mucMemberSwitch.setEnabled(true);
      seeMemberStatusLayout.setVisibility(View.VISIBLE);
    } else {
      seeMemberStatusLayout.setVisibility(View.GONE);
      if (group != null) setMucVisible(group.isGroupMuc());
      mucMemberSwitch.setEnabled(false);
      this.onlyOwnerVoiceSwitch.setEnabled(false);
      this.searchByAkeyIdSwitch.setEnabled(false);
      this.publicGroupSwitch.setEnabled(false);
      this.blackBoardSwitch.setEnabled(false);
      this.joinDirectSwitch.setEnabled(false);
      this.forbiddenCheckMemInfoSwitch.setEnabled(false);
      this.groupInfoProhibitedSwitch.setEnabled(false);
      this.nicknameProhibitedSwitch.setEnabled(false);
      this.allowMembersVoteSwitch.setEnabled(false);
      this.burnSwitch.setEnabled(false);
      this.allowSendCardSwitch.setEnabled(false);
      this.memberHideSwitch.setEnabled(false);
      this.leaveGroupRemindSwitch.setEnabled(false);
      this.remoteDestroySwitch.setEnabled(false);
      this.signGroupLayout.setVisibility(View.GONE);
    }
    // Runs after the role branch, so a missing muc audio capability or missing group-muc support
    // hides the row for everyone.
    if (!AppConfigManager.getInstance().isCanMucAudio() ||
        !AKCAppConfiguration.INSTANCE.canGroupMuc()) {
      setMucVisible(false);
    }

    if (this.group != null) {
      Log.d(TAG, "audio banned status 3 :"
          + group.isOnlyOwnerVoice() + " " + group.isOnlyAudio());
      if (this.group.isOnlyOwnerVoice()) {
        this.onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(false);
      } else {
        this.onlyOwnerVoiceSwitch.setCheckedImmediatelyNoEvent(true);
      }
    }

    // The speak frequency, size, lines and storage-day rows are for owners and managers only.
    if (ownerOrManager) {
      this.speakLayout.setVisibility(View.VISIBLE);
      this.speakSizeLayout.setVisibility(View.VISIBLE);
      this.speakLinesLayout.setVisibility(View.VISIBLE);

      this.managerGroupChatVisibleLayout.setVisibility(View.VISIBLE);
    } else {
      this.speakLayout.setVisibility(View.GONE);
      this.speakSizeLayout.setVisibility(View.GONE);
      this.speakLinesLayout.setVisibility(View.GONE);
      this.managerGroupChatVisibleLayout.setVisibility(View.GONE);
    }

    mucMemberSwitch.setCheckedImmediatelyNoEvent(group.isGroupMuc());

  }

  /**
   * Closes whatever progress dialog is open, such as the avatar upload dialog.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ProgressDoneEvent event) {
    getIBaseActivity().dismissPGDialog();
  }

  /**
   * Only results for this group count. On success the new id is stored in memory and in the
   * database. Otherwise the message is shown, with null or "failed" replaced by the generic
   * failure text.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(GroupAkeyIdEvent event) {
    if (group == null || !group.getSimpleName().equals(event.groupSimpleName)) return;

    if ("success".equals(event.result)) {
      group.setAkeyId(event.akeyId);
      GroupManager.getInstance().addGroupIntoRamAndDB(group);
      getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.group_akey_id_modify_success));
    } else {
      String errorMsg = event.result;
      getIBaseActivity().showToast(errorMsg == null || "failed".equals(errorMsg) ?
          ResourceUtils.getString(context, R.string.modify_failed) : errorMsg);
    }
  }

  /**
   * Redraws both storage texts from the group.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(StorageDayEvent event) {
    refreshVisibleDays();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(GroupStateEvent event) {
    refreshSwitches();
  }

  //被删除了
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(GroupDismissEvent event) {
    if (group != null && event != null) {
      int eventType = event.getmEventType();
      if (group.getSimpleName().equals(event.getmGroupSimpleName())
          && (1 == eventType
          || 3 == eventType
          || 2 == eventType)) {
        finish();
      }
    }
  }

  /**
   * Events without a group are ignored. The switches refresh only for this group, but the speak
   * frequency and storage texts are redrawn for a change in any group.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(GroupInfoChangedEvent event) {
    Group g = event.group;
    if (g == null) {
      return;
    }
    if (g.getSimpleName().equals(group.getSimpleName())) {
      refreshSwitches();
    }
    refreshSpeakFrequency();
    refreshVisibleDays();


  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(PublicGroupEvent event) {
    updatePublicGroupLayout();
  }

  /**
   * Non-managers always get GONE; managers see the rows unless the event says info is prohibited.
   * The public-group row is recomputed from the Group model, not from the event value.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(ProhibitInfoEvent event) {
    boolean prohibited = event.getProhibit();
    int visibility = prohibited ? View.GONE : View.VISIBLE;
    if (!ownerOrManager) {
      visibility = View.GONE;
    }

    updatePublicGroupLayout();
    findViewById(R.id.chat_msg_banned_layout).setVisibility(visibility);
    findViewById(R.id.ll_member_hide).setVisibility(visibility);
    findViewById(R.id.ll_group_info_enter).setVisibility(visibility);
    findViewById(R.id.ll_group_info_prohibited).setVisibility(visibility);
    findViewById(R.id.ll_group_nickname_prohibited).setVisibility(visibility);
    findViewById(R.id.llForbiddenCheckGroupMemInfo).setVisibility(visibility);
    findViewById(R.id.llForbiddenBurn).setVisibility(visibility);
    findViewById(R.id.chat_msg_black_board_layout).setVisibility(visibility);
    findViewById(R.id.ll_group_info_remote_burn).setVisibility(visibility);
    findViewById(R.id.ll_group_info_search_by_asid).setVisibility(visibility);
    findViewById(R.id.llAllowMembersVote).setVisibility(visibility);
    findViewById(R.id.ll_leave_group_remind).setVisibility(visibility);
    findViewById(R.id.llAllSendCard).setVisibility(visibility);
  }

  /**
   * The event's group matches when it is the same object or has the same name; its leave-remind
   * flag is copied to the switch.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(LevelGroupRemindInfoEvent event) {
    Group g = event.getGroup();
    if (this.group != g && !this.group.getName().equals(g.getName())) {
      Log.w(TAG, "not this group");
      return;
    }

    leaveGroupRemindSwitch.setCheckedImmediatelyNoEvent(
        g.isLeaveGroupRemind()
    );
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(CopyVisibilityEvent event) {
    refreshVisibleDays();
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(NicknameProhibitEvent event) {
    //服务器端的值
    boolean prohibited = event.getProhibit();
    // the change listener resets this flag and skips the update
    ignoreCheckChange = true;
    nicknameProhibitedSwitch.setChecked(!event.getProhibit());
    ignoreCheckChange = false;
  }

  /**
   * ignoreCheckChange is raised around setChecked so the server's own value is not sent back;
   * onAllowMembersVoteChanged clears the flag if it runs.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(MembersVoteEvent event) {
    ignoreCheckChange = true;
    allowMembersVoteSwitch.setChecked(event.getAllow());
    ignoreCheckChange = false;
  }

  /**
   * Shows or hides the forbid-burn row, overriding the isSupportBurnFeature check made in init.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(BurnSupportEvent event) {
    if (event.getSupport()) {
      forbiddenBurnLayout.setVisibility(View.VISIBLE);
    } else {
      forbiddenBurnLayout.setVisibility(View.GONE);
    }
  }

  /**
   * Matched the same way as the leave-remind event, but the switch is set from this activity's
   * group, not from the event's group.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(BurnChangedEvent event) {
    Group g = event.getGroup();
    if (this.group != g && !this.group.getName().equals(g.getName())) {
      Log.w(TAG, "not this group");
      return;
    }

    burnSwitch.setCheckedImmediatelyNoEvent(!this.group.isForbiddenBurn());
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(SignStatusEvent event) {
    boolean isOpen = event.getOpen();
    refreshSignStatus(isOpen);
  }

  /**
   * Matched by object or by name; copies the event group's send-card flag into the switch.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(GroupHolder event) {
    Group g = event.getGroup();
    if (this.group != g && !this.group.getName().equals(g.getName())) {
      Log.w(TAG, "not this group");
      return;
    }

    allowSendCardSwitch.setCheckedImmediatelyNoEvent(
        g.isAllowSendCard());
  }

  /**
   * Repeats the muc part of refreshSwitches after a muc audio change, but without the canGroupMuc
   * check.
   */
  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEventMainThread(MucAudioEvent event) {
    if (!AppConfigManager.getInstance().isCanMucAudio()) {
      setMucVisible(false);
    } else {
      if (ownerOrManager) {
        setMucVisible(true);
        mucMemberSwitch.setEnabled(true);
      } else {
        if (group != null) setMucVisible(group.isGroupMuc());
        mucMemberSwitch.setEnabled(false);
      }
    }
  }
}
