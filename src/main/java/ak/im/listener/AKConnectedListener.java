/*
 * Runs the post-login work each time an XMPP connection is established, as a ConnectionListener
 * subscriber. newConnection records the login type and prepares the databases on first login. A
 * background reconnect may stop there, with only the keep-alive alarm and push registration.
 * Otherwise a key-bundle query gates doLoadDataAndSync, which loads local data (groups on a
 * separate executor) and then runs sync-all and session-message syncs in order; a failed
 * TaskRunner ends the sequence. Success fires EventBus events, the VoIP stack start, push
 * registration and pings, with RxJava moving side jobs onto background schedulers; the
 * isAppHadLogin flag, set inside loadLocalData, separates first-login work from reconnect work.
 */
package ak.im.listener;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import app.im.BroadcastActions;
import app.im.ContextBroadcaster;
import app.im.R;
import ak.im.module.AKCDiscoverInstance;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.module.UserFolderItem;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BiometricSettings;
import ak.im.sdk.manager.BotManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.EmoticonManager;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.IntentManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import ak.im.sdk.manager.ReOperationManager;
import ak.im.sdk.manager.RoleManager;
import ak.im.sdk.manager.SessionManager;
import ak.im.sdk.manager.SyncManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.service.AKCoreService;
import ak.im.uitls.AKCAppConfiguration;
import ak.im.uitls.AKCCheckPoint;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ExpressionUtil;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import app.util.CheckAction;
import event.BackgroundStateEvent;
import event.ConfigInitEvent;
import event.FeedbackSyncDoneEvent;
import app.event.GroupStateEvent;
import event.LocalDataLoadedEvent;
import event.LoginStatusEvent;
import app.event.PropertyChangedEvent;
import event.ReOperationStartEvent;
import event.StartOnlineEvent;
import event.SyncCompleteEvent;
import event.SyncStateEvent;
import app.event.UserOnlineSceneHolder;

import ak.push.AKPushManager;
import ak.smack.EnvironmentResult;
import ak.smack.PushStanza;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.annotations.NonNull;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import connection.ConnectionListener;

import org.greenrobot.eventbus.EventBus;
import org.jivesoftware.smack.XMPPConnection;
import org.pjsip.pjsua2.app.VoIpManager;

import rx.RxObserver;

import task.TaskRunner;
import task.UploadCallback;
import task.UploadTask;

/**
 * Connection callback that ties many singleton managers together; it holds no per-connection state
 * of its own apart from the context passed in at construction.
 */
public class AKConnectedListener extends ConnectionListener {
    private String logTag = "AKConnectedListener";

    /**
     * Application-side context used to open the databases, schedule the keep-alive alarm,
     * initialise workflow data and send the core-service kill broadcast.
     */
    private Context context = null;

    public AKConnectedListener(Context context) {
        this.context = context;
    }

    /**
     * Entry point for every new connection: it marks the box online, clears per-session caches,
     * then either drops into background mode or runs the full key-query, load and sync sequence.
     */
    @Override
    public void newConnection(XMPPConnection paramConnection) {
        AppConfigManager.getInstance().setBoxOffLine(false);
        // Read once here and passed down, because loadLocalData later flips the global flag to
        // true; later branches need the value from before this connection's setup.
        boolean isAppHadLogin = AKApplication.isAppHadLogin();
        if (!isAppHadLogin) {
            // Only the first matching branch logs a login type, so a feedback login wins even when
            // a one-key token is also present; a logging failure is printed and never blocks the
            // connection.
            try {
                if (AppConfigManager.getInstance().isLoginByFeedBack()) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                        put("e", "7");
                        put("res", "0");
                    }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (!TextUtils.isEmpty(AppConfigManager.getInstance().oneKeyToken) && AppConfigManager.getInstance().isOneKeyLogin()) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                        put("e", "1");
                        put("res", "0");
                    }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AppConfigManager.getInstance().getLoginCategory() == 1) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                        put("e", "5");
                        put("res", "0");
                    }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AppConfigManager.getInstance().getLoginCategory() == 2) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                        put("e", "6");
                        put("res", "0");
                    }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                } else if (AppConfigManager.getInstance().getLoginCategory() == 3) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                        put("e", "3");
                        put("res", "0");
                    }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_LOGIN_TYPE.getValue());
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // These caches and the one-key token are cleared before the background check, so a
        // dropped-sync reconnect also starts from a clean state. The token is cleared only after
        // the branch above has read it.
        MessageManager.getInstance().getTranslateContentLogMap().clear();
        SessionManager.getInstance().clearTipsMap();
        AppConfigManager.getInstance().oneKeyToken = "";
        // The databases are opened before any early return, so even a background reconnect that
        // skips sync has its managers bound to a database helper.
        if (!isAppHadLogin) initDatabases();
        // A reconnect while backgrounded skips sync when leaving is allowed and not overridden,
        // unless dropSync was set. Only the keep-alive alarm, the pendingResume mark and push
        // registration happen, and the full sync is deferred.
        if (AKApplication.isBackground && !AKApplication.dropSync && AKCAppConfiguration.INSTANCE.canLeave() && !AppConfigManager.getInstance().isIgnoreCanLeave()) {
            GardeRexUtils.initKeepAliveAlarm(context);
            AKApplication.pendingResume = true;

            AKPushManager.PushManagerHolder.getInstance().maybeRegisterPushToServer();

            Log.i(logTag, "back connect,drop sync");
            return;
        }
        // Past the background check both flags are reset, so a later background reconnect is again
        // eligible to defer its sync.
        AKApplication.dropSync = false;
        AKApplication.pendingResume = false;
        if (AKApplication.isBackground) {
            EventBusUtils.sendEvent(new BackgroundStateEvent(false, AKCAppConfiguration.INSTANCE.leaveTime()));
        }
        // Timing for the login checkpoint starts only when a check with that name is already
        // active; the matching end call below is reached only if the key query succeeds.
        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointStart("CHECKPOINT_LOGIN", "per");
        }

        // The key-bundle query is a hard gate: if the runner reports failure, nothing after it
        // runs, including the license load, data sync and push registration.
        TaskRunner queryKeyTask = new TaskRunner(AKConnectedListener::queryKeyBundleTask, "query-key-bundle");
        queryKeyTask.execute();
        if (!queryKeyTask.isSuccess()) {
            Log.w(logTag, "query-key-bundle failed");
            return;
        }

        AppConfigManager.getInstance().loadLicenseInfoFromServer();

        if (AKCCheckPoint.isChecking("CHECKPOINT_LOGIN") != null) {
            AKCCheckPoint.actionPointEnd("CHECKPOINT_LOGIN", "per");
        }
        // On sign-up, the avatar picked before signing up is uploaded too; the load-and-sync
        // sequence runs once, here.
        if (AppConfigManager.getInstance().isSignUp()) {
            uploadAvatarBeforeSignUp(paramConnection, isAppHadLogin);
        }
        doLoadDataAndSync(paramConnection, isAppHadLogin);
        // A pending VoIP message is re-checked when a VoIP screen is in front, or on a reconnect
        // while the main activity still exists.
        if (AKApplication.isVoipForeground || (isAppHadLogin && AKApplication.isMainActivityExist())) {
            MessageManager.getInstance().chechkCurrentVoipMessage(ContextBroadcaster.get());
        }

        AppConfigManager.getInstance().queryRemoteServerStatus();

        XMPPConnectionManager.ConnectionHolder.setmVerifyCode("");
        onLoginStep(0);

        AppConfigManager.getInstance().uploadBlackListToServer(null);

        // From Android O on, a foreground task started for VoIP may be shut down automatically,
        // but only once per the persisted flag. needStop stays true when there is no last VoIP
        // message or when that message is older than the configured stop time; a bad timestamp
        // makes parseLong throw into the catch.
        if (AKApplication.isVoipForeground && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !AppConfigManager.getInstance().isHadAutoCloseFrontTask()) {
            try {
                ChatMessage msg = MessageManager.getInstance().getLastVoipMessage();
                boolean needStop = true;
                if (msg != null) {
                    long time = Long.parseLong(msg.getTimestamp());
                    if (DateUtils.getRightTime() - time < AKCAppConfiguration.INSTANCE.stopFrontTaskTime()) {
                        needStop = false;
                    }
                }

                if (needStop && AppConfigManager.getInstance().isHadStartForeground()) {
                    // The stop check runs on the io scheduler because autoStopFrontTask can sleep
                    // in three-second steps.
                    Observable.just("").map((splash) -> autoStopFrontTask(msg, splash)).subscribeOn(Schedulers.io()).subscribe();
                }

            } catch (Exception e) {
                GardeRexUtils.logException(e);
            }
        }

        // On first login only, the statistics JSON is built on the io scheduler. The builder
        // throws when the last report is under a day old, and the empty onError drops that case
        // silently, so at most one report goes out per day.
        if (!isAppHadLogin) {
            Observable.just("").map((s) -> buildLoginStatsJson(s)).subscribeOn(Schedulers.io()).subscribe(new RxObserver<JSONObject>() {
                @Override
                public void onNext(@androidx.annotation.NonNull JSONObject json) {
                    AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                        put("t", "80010");
                        put("msg", json.toJSONString());
                    }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_APPERROR.getValue());
                }

                @Override
                public void onError(@androidx.annotation.NonNull Throwable e) {

                }
            });
        }
    }

    /**
     * Initialises the VoIP stack on the io scheduler and delivers the result on the main thread.
     * On failure with step 0 it calls itself once with step 1; a second failure is only logged, so
     * there is at most one retry.
     */
    private void initPjsip(int step) {
        Log.i(logTag, "start pjsip");
        try {
            Observable.just(step).map(new Function<Integer, Integer>() {
                @Override
                public Integer apply(@NonNull Integer integer) throws Exception {
                    VoIpManager.getInstance().init(ContextBroadcaster.get());
                    return integer;
                }
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Integer>() {
                @Override
                public void onError(@androidx.annotation.NonNull Throwable e) {
                    Log.i(logTag, "init pjsip failed ,error is " + e.getMessage());
                    if (step == 0) {
                        initPjsip(1);
                    }
                }

                @Override
                public void onNext(@androidx.annotation.NonNull Integer integer) {
                    Log.i(logTag, "init pjsip end " + integer);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Uploads the avatar image and its thumbnail saved before sign-up, but only when both temp
     * paths are valid. Each upload result arrives tagged with its order, and the profile is
     * updated when the thumbnail result arrives.
     */
    private void uploadAvatarBeforeSignUp(XMPPConnection paramConnection, boolean isAppHadLogin) {
        User me = UserManager.getInstance().getUserMe();
        String avatarImagePath = FileUtil.getAvatarTempImageNameBeforeSignUp();
        String avatarImageThumbPath = FileUtil.getAvatarTempImageNameForThumbBeforeSignUp();
        if (FileUtil.checkPathValid(avatarImagePath) && FileUtil.checkPathValid(avatarImageThumbPath)) {
            Uri[] uriArray = new Uri[2];
            uriArray[0] = Uri.fromFile(new File(avatarImagePath));
            uriArray[1] = Uri.fromFile(new File(avatarImageThumbPath));
            new UploadTask(ContextBroadcaster.get(), uriArray, new UploadCallback() {
                @Override
                public void onFailure(Exception e) {
                    if (e != null) {
                        e.printStackTrace();
                    }
                    Log.w(logTag, "oops terrible");
                }

                @Override
                public void onProcess(long current, long total) {
                    Log.i(logTag, "onProgress......");
                }

                @Override
                public void onSuccess(String tag, String url) {
                    // Uploaded URLs pass through getRealUrl before being stored on the user
                    // object.
                    url = GlideImageManager.getInstance().getRealUrl(url);
                    if (tag != null) {
                        // The tag numorder_1 carries the original image URL. numorder_2 carries
                        // the thumbnail; it deletes both temp files and pushes the public info
                        // update with mode 1.
                        if (tag.equals("numorder_1")) {
                            me.setHeadImgOrignal(url);
                            Log.i(logTag, "get uplaod avatarUrl origin url:" + url);
                        } else if (tag.equals("numorder_2")) {
                            Log.i(logTag, "get uplaod avatarUrl thumb url:" + url);
                            me.setHeadImgThumb(url);
                            FileUtil.deleteFile(avatarImagePath);
                            FileUtil.deleteFile(avatarImageThumbPath);

                            UserManager.getInstance().updateUserPublicInfo(me, 1, null);
                        }
                    }
                }
            }, Garderex.ChatType.SingleChat, true).exec();
        }
    }

    // Returns false once the app has stayed in the background for three seconds.
    private boolean waitForBackgroundResume() throws InterruptedException {
        if (!AKApplication.isBackground) {
            return true;
        }
        // A foreground app returns true at once; after the sleep, true means the app came back to
        // the foreground meanwhile.
        Thread.sleep(3000);
        if (AKApplication.isBackground) {
            return false;
        }
        return true;
    }

    private void onLoginStep(int step) {
    }

    /**
     * Runs the load-then-sync sequence. On first login, local data is loaded while groups
     * initialise on a single-thread executor, and the method waits for that before syncing.
     * Sync-all and, unless this is a feedback login, session-message sync must both succeed, or
     * the method returns early. A feedback login ends after its own setup. Other logins go on to
     * publish config and online events, start VoIP, register push, start re-operations and pings,
     * and record the current app version.
     */
    private void doLoadDataAndSync(XMPPConnection paramConnection, boolean isAppHadLogin) {
        long start = System.currentTimeMillis();
        // Read before loadLocalData sets the flag, so it reflects whether this process had already
        // logged in before this connection.
        boolean isHadLogin = AKApplication.isAppHadLogin();

        AKApplication.setBnOffLine(false);
        ExecutorService executorService = null;

        Future futureTask = null;

        // Only the first login loads local data and articles; reconnects skip both and go straight
        // to manager setup and sync.
        if (!isAppHadLogin) {
            executorService = Executors.newSingleThreadExecutor();
            futureTask = loadLocalData(executorService);

            ChannelManager.getSingleton().loadArticlesFromServer();
        }

        AppConfigManager.getInstance().setLoginByFeedBack(AppConfigManager.getInstance().isLoginByFeedBack(), true);
        AppConfigManager configManager = AppConfigManager.getInstance();
        configManager.queryMasterDevice();
        UserManager.getInstance().addPresenceListener();
        configManager.saveLoginConfig();
        configManager.backupData();
        configManager.getUserHadOpenReadStatus();

        EnterpriseManager.getInstance().initOrganizations();

        // Blocks until local group initialisation finishes so the server sync sees loaded groups.
        // An interrupt or group-load exception is only printed, and the executor is shut down in
        // every case.
        if (null != futureTask && null != executorService) {
            try {
                futureTask.get();
            } catch (InterruptedException | ExecutionException e) {
                e.printStackTrace();
            } finally {
                executorService.shutdown();
            }
        }

        long afterLoadLocal = System.currentTimeMillis();
        Log.debug(logTag, "cost all lwx time " + (afterLoadLocal - start));

        // The pre-sync metric is logged only when that checkpoint was running; it records the
        // elapsed time and the current location.
        CheckAction actionBeforeSync = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_AFTERSASL_BEOFORESYNC");
        if (actionBeforeSync != null) {
            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                put("t", "3");
                put("tt", actionBeforeSync.elapsedTime() + "");
                put("l", AKCDiscoverInstance.Companion.getCurrentLocation());
            }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.getValue());
        }

        // Sync-all receives the first-login flag; a failed run ends the method before any events,
        // so listeners never see a half-synced state.
        TaskRunner syncAllTask = new TaskRunner(() -> syncAllFromServer(isAppHadLogin), "sync-all");
        syncAllTask.execute();
        if (!syncAllTask.isSuccess()) {
            Log.w(logTag, "sync-all-failed");
            return;
        }

        UserManager.getInstance().checkRequestAddFriend();

        long eendt = System.currentTimeMillis();
        Log.i(logTag, "after sync-all,time diff:" + (eendt - start));

        EventBusUtils.sendEvent(new GroupStateEvent());
        // On a reconnect, a different login status is set and announced before message sync; it is
        // reset to 0 further down once sync is done.
        if (isHadLogin) {
            AppConfigManager.getInstance().setLoginStatus(2);
            EventBusUtils.sendEvent(new LoginStatusEvent());
        }

        WorkflowManager.Companion.getInstance().initWorkflowData(context);

        // Feedback logins skip full session-message sync; for the rest, a failure here also aborts
        // everything that follows.
        if (!AppConfigManager.getInstance().isLoginByFeedBack()) {
            TaskRunner syncMessageTask = new TaskRunner(AKConnectedListener::syncSessionMessages, "sync-all-message");
            syncMessageTask.execute();
            if (!syncMessageTask.isSuccess()) {
                Log.w(logTag, "sync message failed");
                return;
            }
        }

        CheckAction loginActionCheck = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_LAUNCH_TO_SESSIONSYNC_DONE");
        if (loginActionCheck != null) {
            AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                put("t", "4");
                put("tt", loginActionCheck.elapsedTime() + "");
                put("l", AKCDiscoverInstance.Companion.getCurrentLocation());
            }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.getValue());
        }

        // needSync is true only when the stored version is lower than the current one and equals
        // one of the two listed values, and never on the feedback master. For example, stored
        // 12280 with a higher current code gives true; stored 0 gives false. The feedback sync
        // result is not checked.
        if (AppConfigManager.getInstance().supportFeedback()) {
            int curAppVersion = AKApplication.getAppVersionCode();
            int oldAppVersion = AppConfigManager.getInstance().getMMKV().getInt(BroadcastActions.appVersionKey, 0);

            boolean needSync = true;

            if (oldAppVersion >= curAppVersion) {
                needSync = false;
            } else if (oldAppVersion == 12280 || oldAppVersion == 12289) {
            } else {
                needSync = false;
            }

            if (AppConfigManager.getInstance().isFeedBackMaster()) {
                needSync = false;
            }

            boolean finalNeedSync = needSync;

            new TaskRunner(() -> syncFeedbackSession(finalNeedSync), "sync-all-feedback").execute();
        }

        long endm = System.currentTimeMillis();
        Log.i(logTag, "after sync-all-msg,time diff:" + (endm - eendt));
        Log.i(logTag, "send session sync finish event");
        AppConfigManager.getInstance().setLoginStatus(0);
        // Feedback logins take a short path: they bring the feedback user online, maybe open its
        // chat, announce sync done and re-register push, then return. They skip the config,
        // online, VoIP, re-operation and version-recording steps below.
        if (AppConfigManager.getInstance().isLoginByFeedBack() && AppConfigManager.getInstance().supportFeedback()) {
            EventBus.getDefault().post(new PropertyChangedEvent("feedback"));
            AppConfigManager.getInstance().setOnline(true);
            User feedbackUser = UserManager.getInstance().loadFeedBackUser();
            UserManager.getInstance().addOneUserIntoContacters(feedbackUser);

            boolean isClick = false;
            if (IntentManager.getSingleton().getCurrentChatIntent() != null) {
                String chatType = (String) IntentManager.getSingleton().getCurrentChatIntent().data.get("message.prop.chattype");
                if ("feedback".equals(chatType)) {
                    isClick = true;
                }
            }

            Log.i(logTag, "doLoadDataAndSyncAndOther isFeedback " + AppConfigManager.getInstance().isFeedbackModel() + ",isClick:" + isClick);

            // By operator precedence this reads (feedback model and not a reconnect) or a pending
            // feedback chat intent; the pending intent is cleared before the activity opens.
            if (AppConfigManager.getInstance().isFeedbackModel() && !isHadLogin || isClick) {
                IntentManager.getSingleton().setCurrentChatIntent(null);

                GardeRexUtils.startFeedBackActivity(AKApplication.getTopActivity(), feedbackUser.getName(), "", null);
            }
            EventBusUtils.sendEvent(new FeedbackSyncDoneEvent());
            registerPushToServer(paramConnection, true);
            return;
        } else if (AppConfigManager.getInstance().supportFeedback() && !AppConfigManager.getInstance().isFeedBackMaster()) {
            User feedbackUser = UserManager.getInstance().loadFeedBackUser();
            UserManager.getInstance().addOneUserIntoContacters(feedbackUser);
        } else {
            UserManager.getInstance().removeFeedbackUser();
        }

        AppConfigManager.getInstance().updateAndInitReportBean();

        EventBusUtils.sendEvent(new ConfigInitEvent());
        // The online event is sticky when the core service is not running yet, so the service
        // receives it when it subscribes later.
        if (AKApplication.isCoreServiceRunning()) {
            EventBusUtils.sendEvent(new StartOnlineEvent("start_online"));
        } else {
            EventBusUtils.sendEventStick(new StartOnlineEvent("start_online"));
        }
        BroadcastActions.currentEnterpriseId = AppConfigManager.getInstance().getServer().getEnterpriseId();

        try {
            // A zero-delay timer on the io scheduler moves the share-info friend request off the
            // calling thread.
            Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(AKConnectedListener::addFriendFromShareInfo);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }

        EventBusUtils.sendEventStick(new UserOnlineSceneHolder(Garderex.ChangeUserOnlineScene.SCENE_LOGIN));

        initPjsip(0);

        Log.i(logTag, "callback running in thread:" + Thread.currentThread().getName());

        MessageManager.getInstance().checkLocalMessage();

        // On first login only, messages returned for the user's own JID are deleted one by one on
        // a timer, away from the calling thread.
        if (!isHadLogin) {
            Observable.timer(0, TimeUnit.MILLISECONDS). //
                    subscribe(new RxObserver<Long>() { //
                        @Override
                        public void onNext(Long t) {
                            long start = System.currentTimeMillis();
                            String selfJid = UserManager.getInstance().getUserMe().getJID();
                            List<ChatMessage> mesages = MessageManager.getInstance().checkMessageList(selfJid);
                            for (IMMessage message : mesages) {
                                MessageManager.getInstance().delMessageByUniqueId(message.getUniqueId());
                            }
                            Log.i(logTag, "check time is " + (System.currentTimeMillis() - start));
                        }
                    });
        }

        // Regular logins register push without forcing re-registration, unlike the feedback path
        // above.
        registerPushDefault(paramConnection);

        // The sync-state event carries true on a first login and false on a reconnect.
        EventBusUtils.sendEvent(new SyncStateEvent(!isHadLogin));

        ReOperationManager.getIntance().startReOperationList();
        EventBusUtils.sendEvent(new ReOperationStartEvent());
        XMPPConnectionManager.ConnectionHolder.getInstance().startPing(30L);

        // This read sees the version stored by the previous run, because the current version code
        // is written only below; the feedback check above depends on the same order.
        int oldAppVersion = configManager.getMMKV().getInt(BroadcastActions.appVersionKey, 0);
        Log.i(logTag, "lwxq app old version is " + oldAppVersion);

        // When both conditions hold, the user's phone-number visibility is set to "false" and
        // pushed with update mode 16.
        if (AppConfigManager.getInstance().isAllowShowNumberToFriendByUser() && configManager.isSign()) {
            Log.i(logTag, "update UPDATE_SHOW_PHONE_SWITCH ,reason is " + AppConfigManager.getInstance().isAllowShowNumberToFriendByUser() + "," + configManager.isSign() + "," + configManager.getVersion());
            User user = UserManager.getInstance().getUserMe();
            user.setShowPhoneNumber("false");
            UserManager.getInstance().updateUserPublicInfo(user, 16, null);
        }

        // Storing the current version here makes the next login compare against this run's
        // version.
        configManager.getMMKV().putInt(BroadcastActions.appVersionKey, AKApplication.getAppVersionCode());

        // Posted sticky and last, so late subscribers still learn that the whole sequence
        // completed.
        EventBusUtils.sendEventStick(new SyncCompleteEvent());
    }

    /**
     * Loads configuration, contacts, strangers, roles and emoticons on the calling thread, then
     * hands group loading to the executor and returns its Future for the caller to wait on. It
     * marks the app as logged in, so later connections take the reconnect paths.
     */
    private Future loadLocalData(ExecutorService executorService) {
        long start = System.currentTimeMillis();
        AppConfigManager.getInstance().loadPrivacyConfig();
        AppConfigManager.getInstance().loadSecurityConfig();
        AppConfigManager.getInstance().loadServersFromDB();

        // The key scan runs only when the key type is supported and scanning is enabled.
        if (AppConfigManager.getInstance().isSupportABKey() && AppConfigManager.getInstance().isScanABKey()) {
            AKeyManager.getInstance().scanABKeyTest();
        }

        UserManager.getInstance().initLocalFriends();
        long endc = System.currentTimeMillis();
        Log.i(logTag, "load local contacters ,time diff:" + (endc - start));

        AKeyManager.getInstance().matchASKey();
        // Feedback logins skip temporary session data and local strangers.
        if (!AppConfigManager.getInstance().isLoginByFeedBack()) {
            MessageManager.getInstance().initTempSessionData();
            UserManager.getInstance().initLocalStrangers();
        }
        RoleManager.getInstance().initLocalRoles();
        EmoticonManager.Companion.getInstance().initlize();
        long ends = System.currentTimeMillis();
        Log.i(logTag, "load local strangers ,time diff:" + (ends - endc));

        Future futureTask = executorService.submit(this::initLocalGroups);//初始化群组

        long endg = System.currentTimeMillis();
        Log.i(logTag, "load local data ,time diff:" + (endg - start));
        // This event can fire before the submitted group load has finished; only doLoadDataAndSync
        // waits on the Future.
        EventBusUtils.sendEvent(new LocalDataLoadedEvent());
        AKApplication.setAppHadLogin(true);
        ChannelManager.getSingleton().init();
        BotManager.getSingleton().init();
        ExpressionUtil.initAKEmotionData();

        AppConfigManager.getInstance().loadSimpleData();

        // Message updates and per-session counts run on the io scheduler and are not awaited
        // before sync.
        Observable.timer(0, TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(new RxObserver<Long>() {
            @Override
            public void onNext(@NonNull Long aLong) {
                MessageManager.getInstance().updateMessagesByLogin();
                MessageManager.getInstance().countDataBySession();
            }
        });

        return futureTask;
    }

    /**
     * Static wrappers that let TaskRunner call manager methods through lambdas or method
     * references, returning the managers' int results unchanged.
     */
    private static int syncAllFromServer(boolean isAppHadLogin) {
        return SyncManager.getSingleton().syncAll(isAppHadLogin);
    }

    private static int syncSessionMessages() {
        return SessionManager.getInstance().syncSession(true);
    }

    private static int syncFeedbackSession(boolean needSync) {
        return SessionManager.getInstance().syncFeedbackSession(needSync);
    }

    private static void addFriendFromShareInfo(Long aLong) {
        GardeRexUtils.addFriendFromShareInfo();
    }

    /**
     * Runs on the executor thread; a feedback login skips group loading but still logs the elapsed
     * time.
     */
    private void initLocalGroups() {
        long min = System.currentTimeMillis();
        if (!AppConfigManager.getInstance().isLoginByFeedBack())
            GroupManager.getInstance().initGroupLocal();
        Log.i(logTag, "init local groups ,time diff:" + (System.currentTimeMillis() - min));
    }

    private static int queryKeyBundleTask() {
        return AKeyManager.getInstance().queryMyKeyBundle();
    }

    /**
     * Runs on the io scheduler and returns its input unchanged from every branch, as the map step
     * requires. It leaves the foreground task alone during an active call. Otherwise it loops
     * until the background wait returns false, then re-checks the call and the last VoIP message
     * age with the current time. Only then does it clear the foreground flags, mark the auto-close
     * as done and broadcast the core-service kill action.
     */
    private Object autoStopFrontTask(ChatMessage finalMsg, String s) throws InterruptedException {
        if (VoIpManager.getInstance().getmCurrentCall() != null) {
            return s;
        }
        while (true) {
            if (!waitForBackgroundResume()) {
                break;
            }
        }

        if (VoIpManager.getInstance().getmCurrentCall() != null) {
            return s;
        }
        if (finalMsg != null) {
            long time = Long.parseLong(finalMsg.getTimestamp());
            long curTime = DateUtils.getRightTime();
            if (curTime - time < AKCAppConfiguration.INSTANCE.stopFrontTaskTime()) {
                return s;
            }
        }
        Log.i(logTag, "auto stop front task");

        AppConfigManager.getInstance().setOpenForeground(false);
        AppConfigManager.getInstance().setHadStartForeground(false);
        AppConfigManager.getInstance().setHadAutoCloseFrontTask(true);
        context.sendBroadcast(new Intent(AKCoreService.killSelfAction));
        return s;
    }

    /**
     * Builds login statistics: contact, group and session counts plus a per-folder summary. It
     * throws when the stored report time is less than 24*60*60*1000 = 86,400,000 ms ago. A stored
     * 0 means the first call always builds a report.
     */
    private static JSONObject buildLoginStatsJson(String s) throws Exception {
        long lastReportTime = AppConfigManager.getInstance().getMMKV().getLong("log_folder_time", 0L);

        long curTime = DateUtils.getRightTime();

        if (curTime - lastReportTime < 24 * 60 * 60 * 1000) {
            throw new Exception("drop it");
        }

        JSONObject json = new JSONObject();
        json.put("rosterCount", UserManager.getInstance().getContactCount());
        json.put("groupCount", GroupManager.getInstance().getAllGroup().size());
        ConcurrentHashMap<String, AKSessionBean> sessions = SessionManager.getInstance().getRealmSessionMap();
        // A null or empty session map both report 0 sessions.
        if (sessions == null || sessions.isEmpty()) {
            json.put("convCount", 0);
        } else {
            json.put("convCount", sessions.size());
        }
        HashMap<String, UserFolderItem> userFolderMap = AppConfigManager.getInstance().getUserFolderMap();
        json.put("sessionFolderCount", userFolderMap.size());
        if (!userFolderMap.isEmpty()) {
            JSONArray jsonArray = new JSONArray();
            for (UserFolderItem folderItem : userFolderMap.values()) {
                JSONObject folderJson = new JSONObject();

                folderJson.put("folderId", folderItem.getFolderID());
                folderJson.put("folderType", folderItem.getFolderType());

                // Session lists are reported as counts; a null list counts as 0, and type lists
                // are included only when present.
                folderJson.put("excludedSessionIds", folderItem.getAddExcludedSession() == null ? 0 : folderItem.getAddExcludedSession().size());
                folderJson.put("includedSessionIds", folderItem.getAddIncludedSession() == null ? 0 : folderItem.getAddIncludedSession().size());
                folderJson.put("pinnedSessionIds", folderItem.getAddPinnedSession() == null ? 0 : folderItem.getAddPinnedSession().size());
                if (folderItem.getIncludedTypes() != null) {
                    folderJson.put("includedTypes", folderItem.getIncludedTypes());
                }
                if (folderItem.getExcludedTypes() != null) {
                    folderJson.put("excludedTypes", folderItem.getExcludedTypes());
                }
                jsonArray.add(folderJson);
            }
            if (!jsonArray.isEmpty()) {
                json.put("sessionFolderDetail", jsonArray.toJSONString());
            }
        }
        // The report time is stored only after the JSON is fully built, so a throw anywhere above
        // leaves the old time and the next login tries again.
        AppConfigManager.getInstance().getMMKV().putLong("log_folder_time", DateUtils.getRightTime());
        return json;
    }

    /**
     * Opens the database helper from the old and current usernames and binds each manager to it. A
     * full-storage error stops further login, posts an environment error with the low-space
     * message and is rethrown. The finally block logs the init timing metric in both cases.
     */
    private void initDatabases() {
        AKCCheckPoint.initCheckActionSinglePoint("CHECKPOINT_INITDB");
        String selfUserName = AppConfigManager.getInstance().getUsername();
        String oldUserName = AppConfigManager.getInstance().getOldUsername();
        DataBaseHelper.initDBHelper(context, oldUserName, selfUserName, 106);
        DataBaseHelper databaseHelper = DataBaseHelper.getDataBaseHelper();
        try {
            UserManager.getInstance().initDbhelper(databaseHelper);
            GroupManager.getInstance().initDbHelper(databaseHelper);
            NoticeManager.getInstance().init(databaseHelper);
            MessageManager.getInstance().init(context, databaseHelper);
            SessionManager.getInstance().init(databaseHelper);
            AppConfigManager.getInstance().initDBHelper(databaseHelper);

            BiometricSettings.Companion.getInstance().initDbhelper(databaseHelper);
        } catch (SQLiteFullException e) {
            XMPPConnectionManager.ConnectionHolder.getInstance().setDoLogin(false);
            EventBusUtils.sendEvent(new EnvironmentResult(910, StringUtils.getStrByResId(R.string.sdcard_no_enough_space)));
            throw e;
        } finally {
            CheckAction checkAction = AKCCheckPoint.endCheckActionSinglePoint("CHECKPOINT_INITDB");
            if (checkAction != null) {
                AKCCheckPoint.aliyunLog(new HashMap<String, String>() {{
                    put("t", "1");
                    put("tt", checkAction.elapsedTime() + "");
                }}, AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_METRIC.getValue());
            }
        }
    }

    /**
     * Default registration after a regular login, without forcing re-registration.
     */
    private void registerPushDefault(XMPPConnection paramConnection) {
        registerPushToServer(paramConnection, false);
    }

    /**
     * Registers push with the push manager, then sends an "add" push stanza on this connection;
     * any exception in either step is only logged, so push failure never interrupts the login
     * sequence.
     */
    private void registerPushToServer(XMPPConnection paramConnection, boolean reRegister) {
        try {
            AKPushManager.PushManagerHolder.getInstance().maybeRegisterPushToServer(reRegister);

            PushStanza pushStanza = new PushStanza("add");
            paramConnection.sendStanza(pushStanza);
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(logTag, "add push error");
        }
    }

}
