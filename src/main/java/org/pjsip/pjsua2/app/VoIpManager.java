/*
 * Keeps one process-wide manager that holds the current SIP call (one-to-one or conference), the
 * current video conference call and an invite still waiting for its SipCall, and moves them
 * through invite, ring, answer and hang-up. Requests to the IM server are cold Observables that
 * run on RxJava's io scheduler. Call control between parties goes as single-chat control messages
 * whose JSON body carries call_id and, for switches, value; incoming ones come back through
 * handleCallCtrl. Every change reaches the call screens as EventBus events (AKSipCallEvent,
 * ThreeTeeCallStatusChanged). Ending a SIP call runs endCall and then finishCallState, which stops
 * ringing, timer, member polling and the floating window and clears the current call.
 */
package org.pjsip.pjsua2.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.asim.protobuf.Garderex;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.Endpoint;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import ak.im.module.ChatMessage;
import ak.im.module.ThreeTeeCall;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import ak.im.service.VoipFgService;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.smack.GarderexCall;
import app.im.BroadcastActions;
import app.im.ContextBroadcaster;
import cn.tee3.avd.MAudio;
import cn.tee3.avd.MVideo;
import cn.tee3.avd.Room;
import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * The app's call manager: holds the current one-to-one or conference SIP call and the current
 * video conference (three-tee) call, starts, answers and ends them, sends the invites and call
 * records through the IM server, rings, counts the call time and shows the floating call window.
 */
public class VoIpManager {
    private static final String TAG = "VOIP-VoIpManager";

    /** pjsip's state text of a call in progress. */
    public static final String STATE_CONFIRMED = "CONFIRMED";
    /** The media engine; null until init. */
    public static Endpoint ep;

    /**
     * Created eagerly when the class loads, so getInstance never returns null and needs no
     * locking.
     */
    private static final VoIpManager INSTANCE = new VoIpManager();

    /** The JID of the chat on screen, or "" when none is open. */
    public String aChatJid = "";
    /** The id of the call last accepted here and when, in uptime ms. */
    public Pair<String, Long> acceptInfo;

    /**
     * The application context from init; null before init, in which case ctx() falls back to
     * ContextBroadcaster and updateForegroundService does nothing.
     */
    private Context context;
    private Account mAccount;
    private Account mMcuAccount;
    /**
     * The three call fields are read from the main thread and from RxJava threads; methods copy
     * them into a local first so a concurrent clear cannot null them halfway through.
     */
    private volatile SipCall mCurrentCall;
    private volatile ThreeTeeCall currentThreeTeeCall;
    private volatile WaitingCallerPartInfo mWaitingCall;
    /**
     * The last conference invite or push not yet shown; only one is kept, so a newer one replaces
     * it, and checkMCUPush takes and clears it.
     */
    private JSONObject pendingMcuPush;
    /**
     * One-shot: scheduleRoom reads it, clears it and calls it at most once.
     */
    private ThreeTeeCallActivity.JoinResultListener joinResultListener;
    /**
     * Null means no choice is pending; test stores a choice here while there is no call, and
     * setCurrentCall applies it to the next call and clears it.
     */
    private Boolean loudspeakerBeforeCall;
    /**
     * Holds the ids of threads passed through makeSureCurrentThreadIsRegisteredInPjSip; a
     * synchronized set because that method is called from any thread.
     */
    private final Set<Long> registeredThreads = Collections.synchronizedSet(new HashSet<>());

    /**
     * Weak, so a closed call screen's text view can still be collected while the manager lives on.
     */
    private WeakReference<TextView> timerTxt = new WeakReference<>(null);
    private Disposable timer;
    /**
     * SystemClock.elapsedRealtime() when the timer started; 0 means no call is being timed, and
     * elapsedSeconds then returns 0.
     */
    private long timerStart;

    private Ringtone ringtone;
    private Vibrator vibrator;

    /**
     * Only read or changed inside runOnMain, so all window operations happen on the main thread.
     */
    private View floatView;
    private Disposable memberPoll;
    /**
     * The service state last asked for, so start or stop is sent only when the in-call state
     * actually changes.
     */
    private boolean foregroundServiceOn;

    /** A call this side was invited to (or is inviting to) before its SipCall exists. */
    public static class WaitingCallerPartInfo {
        public String id;
        public String caller;
        public String callee;
        public boolean isVideo;
        /**
         * Wall-clock milliseconds when this info was made.
         */
        public long receivedTime;

        public WaitingCallerPartInfo(String id, String caller, String callee, boolean isVideo) {
            this.id = id;
            this.caller = caller;
            this.callee = callee;
            this.isVideo = isVideo;
            this.receivedTime = System.currentTimeMillis();
        }
    }

    /**
     * Private so the only instance is INSTANCE.
     */
    private VoIpManager() {
    }

    public static VoIpManager getInstance() {
        return INSTANCE;
    }

    // ------------------------------------------------------------------ engine

    /** Starts the media engine and the SIP accounts of this user, once per login. */
    public synchronized void init(Context context) {
        // The application context is kept rather than the one passed in, so a long-lived singleton
        // does not hold on to an Activity.
        this.context = context.getApplicationContext();
        // Each object is made only when still null, so calling init again keeps the existing
        // engine and accounts.
        if (ep == null) {
            ep = new Endpoint();
        }
        if (mAccount == null) {
            mAccount = new Account();
        }
        if (mMcuAccount == null) {
            mMcuAccount = new Account();
        }
        makeSureCurrentThreadIsRegisteredInPjSip();
        Log.i(TAG, "voip engine ready");
    }

    /** Registers the calling thread with the media engine, which needs it before any call. */
    public void makeSureCurrentThreadIsRegisteredInPjSip() {
        // Only records the thread id in registeredThreads; adding the same thread again changes
        // nothing.
        registeredThreads.add(Thread.currentThread().getId());
    }

    public Account getmAccount() {
        return mAccount;
    }

    public Account getmMcuAccount() {
        return mMcuAccount;
    }

    /** True when the server offers multi-party video calls. */
    public boolean isSupportVideoMcu() {
        // The setting counts as on for "true" in any letter case or for "1"; any other value,
        // including a missing one, means off.
        return "true".equalsIgnoreCase(AppConfigManager.getInstance().getServerSetting("video_mcu"))
                || "1".equals(AppConfigManager.getInstance().getServerSetting("video_mcu"));
    }

    /** True when the server's video calls run on the video conference (three-tee) server. */
    public boolean isThreeTeeVideoServer() {
        return "threetee".equalsIgnoreCase(AppConfigManager.getInstance().getServerSetting("video_server"));
    }

    // ------------------------------------------------------------------ state

    public SipCall getmCurrentCall() {
        return mCurrentCall;
    }

    public void setCurrentCall(SipCall call) {
        // The pending loudspeaker choice is applied only to a non-null call, so clearing the call
        // keeps it for the next one; for example test(true) with no call, then
        // setCurrentCall(call), turns call's loudspeaker on and empties the pending choice.
        mCurrentCall = call;
        if (call != null && loudspeakerBeforeCall != null) {
            call.setLoudspeaker(loudspeakerBeforeCall);
            loudspeakerBeforeCall = null;
        }
        // Starts or stops the background service to match whether any call is now present.
        updateForegroundService();
    }

    public ThreeTeeCall getCurrentThreeTeeCall() {
        return currentThreeTeeCall;
    }

    public void setThreeTeeCall(ThreeTeeCall call) {
        currentThreeTeeCall = call;
        updateForegroundService();
    }

    public WaitingCallerPartInfo getmWaitingCall() {
        return mWaitingCall;
    }

    /** Forgets the call a push announced, once it is answered, refused or gone. */
    public void clearVoIPPushWaitingTask() {
        mWaitingCall = null;
    }

    /** The loudspeaker choice made on the call screen before the call exists. */
    public void test(boolean loudspeaker) {
        // Applies the choice to the current call at once, or keeps it until setCurrentCall brings
        // a call.
        SipCall call = mCurrentCall;
        if (call != null) {
            call.setLoudspeaker(loudspeaker);
        } else {
            loudspeakerBeforeCall = loudspeaker;
        }
    }

    public void setVoIPIsMute(boolean mute) {
        // Does nothing while there is no SIP call.
        SipCall call = mCurrentCall;
        if (call != null) {
            call.setLocalMute(mute);
        }
    }

    public void setVoIPIsOutPutVideo(boolean output) {
        SipCall call = mCurrentCall;
        if (call != null) {
            call.setOutputVideo(output);
        }
    }

    // ------------------------------------------------------------------ screens

    /** Opens the call screen for a call between caller and callee (a call id for conferences). */
    public void startCallActivity(String caller, String callee, String purpose, int callType) {
        Context ctx = ctx();
        Intent intent = new Intent(ctx, CallActivity.class);
        intent.putExtra("start_purpose", purpose);
        intent.putExtra("call_er_key", caller);
        intent.putExtra("call_ee_key", callee);
        // Callers in this class pass 2 for a video call and 1 for an audio call.
        intent.putExtra("call_type_key", callType);
        // A new task is needed because ctx() is the application context, not an Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    private void startThreeTeeCallActivity(String purpose) {
        Context ctx = ctx();
        Intent intent = new Intent(ctx, ThreeTeeCallActivity.class);
        intent.putExtra("purpose", purpose);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ctx.startActivity(intent);
    }

    // ------------------------------------------------------------------ one-to-one calls

    /**
     * Invites the user of jid to a one-to-one call. The outgoing call is set up first, so the
     * caller hears the ring-back and can hang up while the server answers.
     */
    public Observable<Garderex.VoipInviteResponse> sendVoIPInvite(String jid, Garderex.VoIPType type) {
        String me = AppConfigManager.getInstance().getUsername();
        // The callee is the part of jid before "@", mapped by userOfSipName; a null jid leaves the
        // callee null and the request then carries an empty callee.
        String callee = jid == null ? null : userOfSipName(jid.split("@")[0]);
        boolean isVideo = type == Garderex.VoIPType.VideoCall;
        String callId = UUID.randomUUID().toString();
        // The waiting info shares the call id, so a hang-up before the server answers can still
        // name this invite.
        mWaitingCall = new WaitingCallerPartInfo(callId, me, callee, isVideo);
        SipCall call = new SipCall(me, callee, false);
        call.akeyCallId = callId;
        call.isVideo = isVideo;
        call.setOutputVideo(isVideo);
        // callees holds both sides, this user marked as caller and the peer not.
        call.callees.add(party(me, true));
        call.callees.add(party(callee, false));
        // The call becomes current before the request is made, so the call screen and hang-up work
        // on it at once.
        setCurrentCall(call);
        // Nothing is sent until the returned Observable is subscribed; the request then runs on
        // the subscriber's scheduler.
        return Observable.fromCallable(() -> GarderexCall.call("voipinvite",
                Garderex.VoipInviteRequest.newBuilder().setCallee(callee == null ? "" : callee).setType(type)
                        .setCallId(callId).build(),
                Garderex.VoipInviteResponse::parseFrom));
    }

    /** Answers the incoming one-to-one call. */
    public void acceptNewSipCall() {
        SipCall call = mCurrentCall;
        if (call == null) {
            Log.w(TAG, "no call to accept");
            return;
        }
        // Stops ringing and vibration, drops the waiting invite and marks the call answered before
        // telling the caller, then confirm moves it to CONFIRMED and notifies the screen.
        stopRingtone(true);
        clearVoIPPushWaitingTask();
        call.setAcked(true);
        sendCallCtrl(call.getCaller(), "voip_accept", call.akeyCallId, null);
        confirm(call);
    }

    /**
     * Hangs up the one-to-one call. The caller leaves a call record with the peer; an incoming
     * invite that was never answered is left unanswered when needNotResponseIncomingIQ is true.
     */
    public void hungUpNewSipCall(String calleeUsername, boolean isInviteTimeout, boolean needNotResponseIncomingIQ) {
        SipCall call = mCurrentCall;
        String me = AppConfigManager.getInstance().getUsername();
        if (call != null) {
            // The peer is the callee when this user placed the call, else the caller.
            String peer = me.equals(call.getCaller()) ? call.getCalleeUsername() : call.getCaller();
            if (me.equals(call.getCaller())) {
                AKCallInfo info = new AKCallInfo();
                info.setCaller(call.getCaller());
                info.setCallee(call.getCalleeUsername());
                info.setCallType(call.isVideo ? AKCallInfo.VIDEO_P2P : AKCallInfo.AUDIO_P2P);
                // An answered call (timer started) is recorded as ACCEPTED with its length,
                // otherwise as CANCEL; for example a timer started 95 s ago gives length 95. This
                // must run before finishCallState, which resets timerStart to 0.
                if (call.isStartTimer()) {
                    info.setCallStatus(AKCallInfo.ACCEPTED);
                    info.setLength(elapsedSeconds());
                } else {
                    info.setCallStatus(AKCallInfo.CANCEL);
                }
                sendSipCallMessage(info);
            }
            if (!needNotResponseIncomingIQ) {
                sendCallCtrl(peer, "voip_hangup", call.akeyCallId, null);
            }
            // endCall changes the call object; finishCallState afterwards removes it as the
            // current call.
            endCall(call);
        } else if (calleeUsername != null && mWaitingCall != null) {
            sendCallCtrl(calleeUsername, "voip_hangup", mWaitingCall.id, null);
        }
        // Runs on every path, so ringing, timer, polling and the floating window always stop.
        finishCallState();
    }

    /** The invite of the current call got no answer in time: the call ends as timed out. */
    public void handleInviteTimeout(String calleeUsername) {
        SipCall call = mCurrentCall;
        String me = AppConfigManager.getInstance().getUsername();
        // A timeout record is left only by the caller and only for a call never connected; an
        // incoming call that times out leaves none.
        if (call != null && !call.isConnected() && me.equals(call.getCaller())) {
            AKCallInfo info = new AKCallInfo();
            info.setCaller(me);
            // For a conference the call id stands as the callee, so the record is sent to that id.
            info.setCallee(call.isConference ? call.akeyCallId : calleeUsername);
            info.setCallType(call.isConference ? AKCallInfo.AUDIO_MCU : call.isVideo ? AKCallInfo.VIDEO_P2P : AKCallInfo.AUDIO_P2P);
            info.setCallStatus(AKCallInfo.TIMEOUT);
            sendSipCallMessage(info);
        }
        if (call != null) {
            endCall(call);
        }
        finishCallState();
    }

    // ------------------------------------------------------------------ SIP conferences

    /**
     * Starts a conference with the users of names, from the group simpleName when given. Video
     * conferences run on the video conference server when the server has one.
     */
    public void launchAVConference(ArrayList<String> names, String simpleName, boolean isVideo, boolean isP2P) {
        String me = AppConfigManager.getInstance().getUsername();
        String callId = UUID.randomUUID().toString();
        User meUser = UserManager.getInstance().getUserMe();
        String subject = meUser == null ? me : meUser.getNickName();
        // A video call goes to the video conference server only when the server offers multi-party
        // video and names that server; otherwise a SIP conference is made, for video too.
        if (isVideo && isSupportVideoMcu() && isThreeTeeVideoServer()) {
            // The callee is set only for a two-party call, taken as the first name.
            String callee = isP2P && names != null && !names.isEmpty() ? names.get(0) : null;
            ThreeTeeCall call = new ThreeTeeCall(callId, me, callee, simpleName, subject, true, isP2P, true);
            call.addCallParty(party(me, true));
            if (names != null) {
                for (String name : names) {
                    call.addCallParty(party(name, false));
                }
            }
            setThreeTeeCall(call);
            startThreeTeeCallActivity(BroadcastActions.PURPOSE_CONFERENCE_JOIN);
            return;
        }
        SipCall call = new SipCall(me, callId, false);
        call.akeyCallId = callId;
        call.isConference = true;
        call.isVideo = isVideo;
        call.simpleGroupName = simpleName;
        call.subject = subject;
        // The owner enters the room at once, while invitees are added as not yet in it.
        CallParty self = party(me, true);
        self.setInRoom(true);
        call.callees.add(self);
        ArrayList<String> invitees = new ArrayList<>();
        if (names != null) {
            for (String name : names) {
                // Skips this user and names already listed; for example names [me, bob, bob, amy]
                // give callees me, bob, amy and invitees [bob, amy].
                if (!me.equals(name) && call.getCallParty(name) == null) {
                    call.callees.add(party(name, false));
                    invitees.add(name);
                }
            }
        }
        setCurrentCall(call);
        // The members list is a copy of invitees, so the owner is not in it.
        sendMCUInvite(callId, invitees, new ArrayList<>(invitees), isVideo ? Garderex.McuType.VideoMcu : Garderex.McuType.AudioMcu, simpleName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(r -> {
                    Log.i(TAG, "conference invite sent");
                    // Confirms only if this call is still the current one when the answer arrives,
                    // since the user may have hung up meanwhile.
                    if (mCurrentCall == call) {
                        confirm(call);
                    }
                }, e -> {
                    Log.w(TAG, "conference invite failed:" + e.getMessage());
                    EventBusUtils.sendEvent(new AKSipCallEvent(6, callId, "mcu-invite-failed"));
                });
        // The screen opens at once, before the invite request is answered.
        startCallActivity(me, callId, "voip_mcu_call", isVideo ? 2 : 1);
    }

    /** Invites users to the multi-party call callId. */
    public Observable<Garderex.McuInviteResponse> sendMCUInvite(String callId, ArrayList<String> invitees,
                                                               ArrayList<String> members, Garderex.McuType type,
                                                               String simpleName) {
        Garderex.McuInviteRequest.Builder b = Garderex.McuInviteRequest.newBuilder().setCallId(callId).setType(type);
        // Optional fields are set only when non-null, since protobuf builder setters reject null.
        if (invitees != null) b.addAllInvitees(invitees);
        if (members != null) b.addAllMembers(members);
        if (simpleName != null) b.setGroup(simpleName);
        // A cold Observable: the request goes out only on subscribe, on the subscriber's
        // scheduler.
        return Observable.fromCallable(() -> GarderexCall.call("mcuinvite", b.build(), Garderex.McuInviteResponse::parseFrom));
    }

    /** Invites more users into the current conference (SIP or video conference). */
    public void inviteNewMemberIntoSipCallConference(ArrayList<String> names, String simpleName) {
        // A null or empty name list sends nothing and posts no event.
        if (names == null || names.isEmpty()) {
            return;
        }
        String callId;
        Garderex.McuType type;
        SipCall call = mCurrentCall;
        ThreeTeeCall threeTeeCall = currentThreeTeeCall;
        ArrayList<String> members = new ArrayList<>();
        // A SIP conference is chosen before a video conference when both are present.
        if (call != null && call.isConference) {
            callId = call.akeyCallId;
            type = call.isVideo ? Garderex.McuType.VideoMcu : Garderex.McuType.AudioMcu;
            for (String name : names) {
                CallParty p = call.getCallParty(name);
                if (p == null) {
                    call.callees.add(party(name, false));
                } else {
                    // Someone already listed is not added again; only their receivedTime is
                    // refreshed to now, as a new invite.
                    p.receivedTime = System.currentTimeMillis();
                }
            }
            // members is everyone on the call after the additions, this user included.
            for (CallParty p : call.callees) {
                members.add(p.name);
            }
        } else if (threeTeeCall != null) {
            callId = threeTeeCall.getRoomId();
            type = threeTeeCall.isVideo() ? Garderex.McuType.VideoMcu : Garderex.McuType.AudioMcu;
            for (String name : names) {
                threeTeeCall.addCallParty(party(name, false));
            }
            for (CallParty p : threeTeeCall.getList()) {
                members.add(p.name);
            }
        } else {
            Log.w(TAG, "no conference to invite into");
            return;
        }
        // The screen is told before the request goes out, whatever the request's outcome.
        EventBusUtils.sendEvent(new AKSipCallEvent(101, callId, "invite-more"));
        // There is no observeOn, so both log callbacks run on an io thread.
        sendMCUInvite(callId, names, members, type, simpleName).subscribeOn(Schedulers.io())
                .subscribe(r -> Log.i(TAG, "invited " + names), e -> Log.w(TAG, "invite failed:" + e.getMessage()));
    }

    /** Asks the server which members have entered the current conference. */
    public Observable<ArrayList<String>> queryMCUMember() {
        SipCall call = mCurrentCall;
        // With no current call the id is null, and the query gives an empty list without a
        // request.
        return queryMCUMember(call == null ? null : call.akeyCallId);
    }

    /** Asks the server which members have entered the conference callId. */
    public Observable<ArrayList<String>> queryMCUMember(String callId) {
        return Observable.fromCallable(() -> {
            // An empty id gives an empty list without a request; checkMCUPush reads an empty list
            // as a conference that is over.
            if (TextUtils.isEmpty(callId)) {
                return new ArrayList<String>();
            }
            Garderex.McuMemberQueryResponse r = GarderexCall.call("mcumembers",
                    Garderex.McuMemberQueryRequest.newBuilder().setCallId(callId).build(),
                    Garderex.McuMemberQueryResponse::parseFrom);
            return new ArrayList<>(r.getMembersList());
        });
    }

    /**
     * Asks who has entered the conference callId; with refresh, the current call's members are
     * marked in or out of the room by the answer and the screen is told.
     */
    public Observable<ArrayList<String>> queryMcuMember(String callId, boolean refresh) {
        return queryMCUMember(callId).doOnNext(names -> {
            SipCall call = mCurrentCall;
            // Marking happens only with refresh and only for the call currently on, so an answer
            // about another conference leaves the current call alone.
            if (refresh && call != null && callId != null && callId.equals(call.akeyCallId)) {
                // Runs on whatever thread delivers the answer, before the subscriber sees the
                // names.
                call.refreshConferenceStatus(names, true);
                EventBusUtils.sendEvent(new AKSipCallEvent(101, callId, "query-members"));
            }
        });
    }

    /** Tells the server that username left (or otherwise changed in) the conference callId. */
    public void updateConferenceList(String callId, String username, Garderex.McuActionType action) {
        if (TextUtils.isEmpty(callId)) {
            return;
        }
        SipCall call = mCurrentCall;
        // Only a Leave for the current call marks the member out locally; every action is still
        // sent to the server.
        if (call != null && callId.equals(call.akeyCallId) && action == Garderex.McuActionType.Leave) {
            CallParty p = call.getCallParty(username);
            if (p != null) {
                p.setInRoom(false);
            }
        }
        // Fire and forget on an io thread; a failure is only logged and the local mark stays.
        Observable.fromCallable(() -> GarderexCall.call("mcuupdate",
                        Garderex.McuMemberUpdateRequest.newBuilder().setCallId(callId).setUsername(username)
                                .setAction(action).build(),
                        Garderex.OpBaseResult::parseFrom))
                .subscribeOn(Schedulers.io())
                .subscribe(r -> Log.i(TAG, "member list updated:" + username),
                        e -> Log.w(TAG, "member list update failed:" + e.getMessage()));
    }

    /** Answers the incoming conference call: this user enters the room. */
    public void acceptSipCall() {
        SipCall call = mCurrentCall;
        if (call == null) {
            Log.w(TAG, "no conference to accept");
            return;
        }
        stopRingtone(true);
        clearVoIPPushWaitingTask();
        call.setAcked(true);
        String me = AppConfigManager.getInstance().getUsername();
        // This user is marked in the room before the Join update goes out and the call is
        // confirmed.
        CallParty self = call.getCallParty(me);
        if (self != null) {
            self.setInRoom(true);
        }
        updateConferenceList(call.akeyCallId, me, Garderex.McuActionType.Join);
        confirm(call);
    }

    /** Leaves the conference; the owner's leaving is left to the kicks that precede it. */
    public void hungUpSipCall(String calleeUsername, boolean isInviteTimeout, boolean needNotResponseIncomingIQ) {
        SipCall call = mCurrentCall;
        if (call != null) {
            // A plain call is handed to hungUpNewSipCall, which also sends the hang-up and record.
            if (!call.isConference) {
                hungUpNewSipCall(calleeUsername, isInviteTimeout, needNotResponseIncomingIQ);
                return;
            }
            // For a conference only the local state ends here; no control message or member update
            // is sent from this method.
            endCall(call);
        }
        finishCallState();
    }

    /** Removes a member from the conference at the owner's request. */
    public void kickMemberFormSipConference(String username) {
        kick(username, "voip_kick");
    }

    /** Removes a member because the owner stops the whole conference. */
    public void kickMemberOnSipConferenceStop(String username) {
        kick(username, "voip_kick_stop");
    }

    private void kick(String username, String ctrl) {
        SipCall call = mCurrentCall;
        // The id comes from the SIP call when there is one, else from the video conference; with
        // neither nothing is sent.
        String callId = call != null ? call.akeyCallId : currentThreeTeeCall != null ? currentThreeTeeCall.getRoomId() : null;
        if (callId == null) {
            return;
        }
        // On a SIP call the member is dropped from callees; on a video conference the member's
        // leave is applied to the call and the screen is told by status event.
        if (call != null) {
            CallParty p = call.getCallParty(username);
            if (p != null) {
                call.callees.remove(p);
            }
        } else {
            currentThreeTeeCall.handleUserLeaveEvent(username);
            EventBusUtils.sendEvent(new ThreeTeeCallStatusChanged(callId));
        }
        // The removed member is told by a control message carrying the call id.
        sendCallCtrl(username, ctrl, callId, null);
        EventBusUtils.sendEvent(new AKSipCallEvent(101, callId, ctrl));
    }

    /** Asks a member to turn its sound on or off. */
    public void ctrlConferenceMemberAudioOutputSwitch(String username, boolean on) {
        String callId = currentCallId();
        // Without any current call the request is dropped.
        if (callId != null) {
            sendCallCtrl(username, "voip_audio_ctrl", callId, on);
        }
    }

    /** Asks a member to turn its camera on or off. */
    public void ctrlConferenceMemberVideoOutputSwitch(String username, boolean on) {
        String callId = currentCallId();
        if (callId != null) {
            sendCallCtrl(username, "voip_video_ctrl", callId, on);
        }
    }

    // ------------------------------------------------------------------ video conferences

    /** Marks the invites of the current video conference as going out now. */
    public void sendThreeTeeConfInvite() {
        // Only stamps every party's receivedTime with now; nothing is sent from here.
        ThreeTeeCall call = currentThreeTeeCall;
        if (call == null) {
            return;
        }
        long now = System.currentTimeMillis();
        for (CallParty p : call.getList()) {
            p.receivedTime = now;
        }
    }

    public void setJoinResultListener(ThreeTeeCallActivity.JoinResultListener listener) {
        joinResultListener = listener;
    }

    /** Sets up the room of the current video conference and tells the join listener the result. */
    public void scheduleRoom() {
        ThreeTeeCall call = currentThreeTeeCall;
        // The listener is taken and cleared first, so it fires at most once even if scheduleRoom
        // runs again.
        ThreeTeeCallActivity.JoinResultListener listener = joinResultListener;
        joinResultListener = null;
        Room room = call == null ? null : Room.obtain(call.getRoomId());
        if (room != null) {
            call.setRoom(room);
        }
        if (listener != null) {
            // Reports 0 when a room was obtained and -1 when there is no call or no room, together
            // with the room id or null.
            listener.result(room == null ? -1 : 0, call == null ? null : call.getRoomId());
        }
    }

    /**
     * Joins the room roomId as this user; the result goes to listener only while the screen that
     * asked is still there.
     */
    public void joinConference(String roomId, Room.JoinResultListener listener, WeakReference<? extends Activity> screen) {
        Room room = Room.obtain(roomId);
        if (room == null) {
            // Without a room the listener hears -1 at once, whatever state the screen is in.
            if (listener != null) listener.onJoinResult(-1);
            return;
        }
        ThreeTeeCall call = currentThreeTeeCall;
        // The room is set on the current call only when the call is for this room id.
        if (call != null && roomId.equals(call.getRoomId())) {
            call.setRoom(room);
        }
        String me = AppConfigManager.getInstance().getUsername();
        User meUser = UserManager.getInstance().getUserMe();
        // The display name is the nickname, or the user name when this user's info is missing.
        room.join(me, meUser == null ? me : meUser.getNickName(), result -> {
            ThreeTeeCall c = currentThreeTeeCall;
            // The call is marked connected only on success and only if it is still the current one
            // for this room, since the user may have left while joining.
            if (result == 0 && c != null && roomId.equals(c.getRoomId())) {
                c.setStatus(ThreeTeeCall.CONNECTED);
                c.setUserJoinRoom(me, true);
                EventBusUtils.sendEvent(new ThreeTeeCallStatusChanged(roomId));
            }
            Activity a = screen == null ? null : screen.get();
            // The result is dropped when the screen that asked is gone or finishing.
            if (listener != null && a != null && !a.isFinishing()) {
                listener.onJoinResult(result);
            }
        });
    }

    /** Answers the incoming video conference by joining its room. */
    public void acceptThreeTeeCall(Room.JoinResultListener listener, WeakReference<? extends Activity> screen) {
        ThreeTeeCall call = currentThreeTeeCall;
        if (call == null) {
            if (listener != null) listener.onJoinResult(-1);
            return;
        }
        // Ringing stops and the waiting push is dropped before the join, whatever its result.
        stopRingtone(true);
        clearVoIPPushWaitingTask();
        joinConference(call.getRoomId(), listener, screen);
    }

    /** Stops sending sound and video to the room of the current video conference and leaves it. */
    public void leaveThreeTeeRoom() {
        ThreeTeeCall call = currentThreeTeeCall;
        if (call == null) {
            return;
        }
        MAudio audio = call.getAudio();
        // The microphone is closed and the camera unpublished only when they are on.
        if (audio != null && audio.isOpenMicrophone()) {
            audio.closeMicrophone();
        }
        MVideo video = call.getVideo();
        if (video != null && video.ispublishedLocalCamera()) {
            video.unpublishLocalCamera();
        }
        // The call itself stays current; hideThreeTeeCallFloatWindow(true) is what clears it after
        // this.
        call.setUserJoinRoom(AppConfigManager.getInstance().getUsername(), false);
        call.setRoom(null);
        call.setAudio(null);
        call.setVideo(null);
    }

    /** The call record of the current one-to-one video conference call. */
    public AKCallInfo generateAKCallInfoByThreeTeeCall() {
        ThreeTeeCall call = currentThreeTeeCall;
        AKCallInfo info = new AKCallInfo();
        // With no video conference an empty record is returned.
        if (call != null) {
            info.setCaller(call.getCaller());
            info.setCallee(call.getCalleeUsername());
            info.setCallType(call.isVideo() ? AKCallInfo.VIDEO_P2P : AKCallInfo.AUDIO_P2P);
        }
        return info;
    }

    // ------------------------------------------------------------------ pushes

    /** A push announced an incoming one-to-one call: remember it, ring and open the call screen. */
    public void handleVoIPPushMessage(JSONObject push) {
        if (push == null) {
            return;
        }
        String caller = push.getString("caller");
        String id = push.getString("id");
        // A push without caller is dropped, and so is any push while a SIP call or a video
        // conference is on.
        if (TextUtils.isEmpty(caller) || mCurrentCall != null || currentThreeTeeCall != null) {
            Log.w(TAG, "ignore voip push from " + caller);
            return;
        }
        // Either "video" or the VIDEO_P2P value marks a video call.
        boolean isVideo = "video".equals(push.getString("call_type")) || AKCallInfo.VIDEO_P2P.equals(push.getString("call_type"));
        String me = AppConfigManager.getInstance().getUsername();
        // Only the waiting info is made here; no SipCall exists until the call is set up later.
        mWaitingCall = new WaitingCallerPartInfo(id, caller, me, isVideo);
        startRingtone();
        startCallActivity(caller, me, "voip_p2p_push_incoming", isVideo ? 2 : 1);
    }

    /** A push announced an incoming conference: it is kept until the app can show it. */
    public void handleMCUPushMessage(JSONObject push) {
        pendingMcuPush = push;
    }

    /** Shows the conference a push announced, if it is still going on. */
    public void checkMCUPush() {
        JSONObject push = pendingMcuPush;
        // Taken and cleared first, so each push is handled once.
        pendingMcuPush = null;
        if (push == null) {
            return;
        }
        String caller = push.getString("caller");
        String callId = push.getString("id");
        boolean isVideo = "video".equals(push.getString("call_type")) || AKCallInfo.VIDEO_P2P.equals(push.getString("call_type"));
        if (TextUtils.isEmpty(callId)) {
            return;
        }
        queryMCUMember(callId).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(members -> {
                    // An empty member list means the conference is over, so nothing rings.
                    if (members.isEmpty()) {
                        Log.i(TAG, "pushed conference is over: " + callId);
                        return;
                    }
                    String me = AppConfigManager.getInstance().getUsername();
                    SipCall call = new SipCall(caller, me, true);
                    call.akeyCallId = callId;
                    call.isConference = true;
                    call.isVideo = isVideo;
                    call.simpleGroupName = push.getString("group");
                    call.subject = push.getString("subject");
                    // Without a subject the owner's nickname is used, else the owner's user name.
                    if (TextUtils.isEmpty(call.subject)) {
                        User owner = UserManager.getInstance().getUserInfoByName(caller);
                        call.subject = owner != null && owner.getNickName() != null ? owner.getNickName() : caller;
                    }
                    // The owner comes first as caller; each member is added once, and this user is
                    // added, not yet in the room, when the answer does not list it.
                    call.callees.add(party(caller, true));
                    for (String m : members) {
                        if (call.getCallParty(m) == null) call.callees.add(party(m, false));
                    }
                    if (call.getCallParty(me) == null) call.callees.add(party(me, false));
                    // Marks in the room the members the server named.
                    call.refreshConferenceStatus(members);
                    setCurrentCall(call);
                    startRingtone();
                    startCallActivity(caller, callId, "voip_mcu_incoming", isVideo ? 2 : 1);
                }, e -> Log.w(TAG, "query pushed conference failed:" + e.getMessage()));
    }

    // ------------------------------------------------------------------ records and signals

    /**
     * Leaves the record of a call in the chat with the peer: a chat message of type "ak_call"
     * whose body is the call info, sent to the peer and kept here.
     */
    public void sendSipCallMessage(AKCallInfo info) {
        if (info == null) {
            return;
        }
        String me = AppConfigManager.getInstance().getUsername();
        // The peer is the callee when this user was the caller, else the caller; with no peer
        // nothing is sent.
        String peer = me.equals(info.getCaller()) ? info.getCallee() : info.getCaller();
        if (TextUtils.isEmpty(peer)) {
            return;
        }
        String body = AKCallInfo.convertCallInfoToJson(info);
        // Built and sent on an io thread; failures are only logged.
        Observable.fromCallable(() -> sendCallRecord(ChatDataUtils.getJidByName(peer), body, info))
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> Log.i(TAG, "call record sent:" + ok), e -> Log.w(TAG, "call record failed:" + e.getMessage()));
    }

    private boolean sendCallRecord(String peerJid, String body, AKCallInfo info) throws Exception {
        long now = System.currentTimeMillis();
        String uid = MessageManager.genUniqueId();
        ChatMessage record = new ChatMessage();
        record.setUniqueId(uid);
        record.setType("ak_call");
        record.setWith(peerJid);
        record.setFrom(ChatDataUtils.getJidByName(AppConfigManager.getInstance().getUsername()));
        record.setChatType("single");
        record.setDir("send_message");
        record.setSecurity("plain");
        record.setReadStatus("read");
        record.setContent(body);
        record.setCallInfo(info);
        record.setTimestamp(Long.toString(now));
        // The time text uses the device's default time zone; Locale.US keeps the digits Western.
        record.setTime(new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new java.util.Date(now)));
        org.jivesoftware.smack.tcp.XMPPTCPConnection c = ak.im.sdk.manager.XMPPConnectionManager.getInstance().getConnection();
        boolean sent = false;
        // The stanza is sent only over an authenticated connection; otherwise the record is still
        // saved here, with status error.
        if (c != null && c.isAuthenticated()) {
            org.jivesoftware.smack.packet.Message msg = new org.jivesoftware.smack.packet.Message(
                    org.jxmpp.jid.impl.JidCreate.from(peerJid), org.jivesoftware.smack.packet.Message.Type.chat);
            msg.setBody(body);
            MessageManager.addProperty(msg, "message.prop.type", "message.prop.type.chat");
            MessageManager.addProperty(msg, "message.prop.im.msgtype", "ak_call");
            // The stanza carries the record's id, timestamp and time text, so both sides hold the
            // same values.
            MessageManager.addProperty(msg, "message.prop.id", uid);
            MessageManager.addProperty(msg, "message.prop.timestamp", Long.toString(now));
            MessageManager.addProperty(msg, "message.prop.time", record.getTime());
            MessageManager.addProperty(msg, "message.prop.chattype", "single");
            MessageManager.addProperty(msg, "message.prop.call_type", info.getCallType());
            c.sendStanza(msg);
            sent = true;
        }
        record.setStatus(sent ? "success" : "error");
        // Saved in both cases, and the event lets the chat screen show the new record.
        MessageManager.getInstance().saveIMMessage(record);
        EventBusUtils.sendEvent(new app.event.CipherDeleteEvent(record, true, false));
        return sent;
    }

    private void sendCallCtrl(String username, String ctrl, String callId, Boolean value) {
        // A null or empty user name sends nothing.
        if (TextUtils.isEmpty(username)) {
            return;
        }
        JSONObject o = new JSONObject();
        o.put("call_id", callId);
        // value goes in only for switches; for example
        // ctrlConferenceMemberAudioOutputSwitch("bob", false) sends voip_audio_ctrl to bob with
        // body {"call_id":…,"value":false}.
        if (value != null) {
            o.put("value", value);
        }
        String body = o.toJSONString();
        Observable.fromCallable(() -> MessageManager.sendCtrlMessage(ChatDataUtils.getJidByName(username), ctrl, body, "single"))
                .subscribeOn(Schedulers.io())
                .subscribe(ok -> Log.i(TAG, ctrl + " sent to " + username + ":" + ok), e -> Log.w(TAG, ctrl + " failed:" + e.getMessage()));
    }

    /** True for the control messages calls exchange between their parties. */
    public static boolean isCallCtrl(String ctrlType) {
        // Any type starting with "voip_" counts, plus "mcu_invite"; null is not a call control.
        return ctrlType != null && (ctrlType.startsWith("voip_") || "mcu_invite".equals(ctrlType));
    }

    /**
     * A control message of a call from the user from: the peer answered or hung up, or the
     * conference owner removed this user or switched its sound or camera.
     */
    public void handleCallCtrl(String from, String ctrlType, String body) {
        JSONObject o;
        // A body that does not parse, or parses to null, is dropped with no reply.
        try {
            o = com.alibaba.fastjson.JSON.parseObject(body);
        } catch (Exception e) {
            Log.w(TAG, "bad call control from " + from + ":" + e.getMessage());
            return;
        }
        if (o == null) {
            return;
        }
        String callId = o.getString("call_id");
        // A missing value reads as false.
        boolean value = o.getBooleanValue("value");
        SipCall call = mCurrentCall;
        // current is true only when the message names the call now on; most cases act only then.
        boolean current = call != null && callId != null && callId.equals(call.akeyCallId);
        Log.i(TAG, "call control " + ctrlType + " from " + from + " for " + callId + ", current " + current);
        switch (ctrlType) {
            case "voip_invite":
                handleIncomingInvite(from, o);
                break;
            case "mcu_invite":
                handleIncomingConference(o);
                break;
            case "voip_accept":
                // Only an unconnected call is confirmed, so a repeated accept does nothing.
                if (current && !call.isConnected()) {
                    stopRingtone(true);
                    confirm(call);
                }
                break;
            case "voip_hangup":
                if (current) {
                    endCall(call);
                    // The event takes the call's info before finishCallState clears the current
                    // call, and is posted after it, so receivers already see no call.
                    AKSipCallEvent event = new AKSipCallEvent(4, callId, "handle-hangup");
                    event.callInfo = call.getInfo();
                    finishCallState();
                    EventBusUtils.sendEvent(event);
                } else if (mWaitingCall != null && callId != null && callId.equals(mWaitingCall.id)) {
                    finishCallState();
                    EventBusUtils.sendEvent(new AKSipCallEvent(12, callId, "handle-hangup-waiting"));
                }
                break;
            case "voip_kick":
            case "voip_kick_stop":
                // Only posts the event; leaving the call is left to its receiver.
                if (current || currentThreeTeeCall != null && callId != null && callId.equals(currentThreeTeeCall.getRoomId())) {
                    EventBusUtils.sendEvent(new AKSipCallEvent(3, callId, "voip_kick".equals(ctrlType) ? "handle-kick-1" : "handle-kick-1-stop"));
                }
                break;
            case "voip_audio_ctrl":
                if (current) {
                    // value true means sound on, so mute is its opposite.
                    call.setLocalMute(!value);
                }
                // For a video conference the event is posted without comparing the call id.
                if (current || currentThreeTeeCall != null) {
                    AKSipCallEvent event = new AKSipCallEvent(1, callId, "handle-audio-ctrl");
                    event.value = value;
                    EventBusUtils.sendEvent(event);
                }
                break;
            case "voip_video_ctrl":
                if (current) {
                    call.setOutputVideo(value);
                }
                if (current || currentThreeTeeCall != null) {
                    AKSipCallEvent event = new AKSipCallEvent(2, callId, "handle-video-ctrl");
                    event.value = value;
                    EventBusUtils.sendEvent(event);
                }
                break;
            default:
                Log.i(TAG, "call control not handled: " + ctrlType);
        }
    }

    /** The user caller calls this user: ring and show the incoming call, or answer busy. */
    private void handleIncomingInvite(String caller, JSONObject invite) {
        String callId = invite.getString("call_id");
        // While any call is on, the caller gets a voip_hangup with its call id, and nothing rings.
        if (mCurrentCall != null || currentThreeTeeCall != null) {
            Log.w(TAG, "busy, refuse call " + callId + " from " + caller);
            sendCallCtrl(caller, "voip_hangup", callId, null);
            return;
        }
        // Only the VIDEO_P2P value marks video here; "video" is not read.
        boolean isVideo = AKCallInfo.VIDEO_P2P.equals(invite.getString("call_type"));
        String me = AppConfigManager.getInstance().getUsername();
        SipCall call = new SipCall(caller, me, true);
        call.akeyCallId = callId;
        call.isVideo = isVideo;
        call.setOutputVideo(isVideo);
        call.callees.add(party(caller, true));
        call.callees.add(party(me, false));
        mWaitingCall = new WaitingCallerPartInfo(callId, caller, me, isVideo);
        setCurrentCall(call);
        // Early state with 180 Ringing, until the user answers or either side hangs up.
        call.setState(SipCall.STATE_EARLY, "EARLY", 180, "Ringing");
        startRingtone();
        startCallActivity(caller, me, "voip_p2p_incoming", isVideo ? 2 : 1);
    }

    /** This user is invited to a conference: ring and show it, unless another call is on. */
    private void handleIncomingConference(JSONObject invite) {
        if (mCurrentCall != null || currentThreeTeeCall != null) {
            Log.w(TAG, "busy, conference invite kept for later: " + invite.getString("id"));
            // While busy the invite is kept and shown by a later checkMCUPush; when free it is
            // shown now, after the member query.
            pendingMcuPush = invite;
            return;
        }
        pendingMcuPush = invite;
        checkMCUPush();
    }

    // ------------------------------------------------------------------ timer and ring

    /** The text view the call time is shown in. */
    public void registerTimerTxt(TextView textView) {
        timerTxt = new WeakReference<>(textView);
        // Shows the current time at once rather than waiting for the next tick.
        showTime();
    }

    /** Starts counting the call time from now, once per call. */
    public void startTimer() {
        // Does nothing while a timer runs, so a second call to startTimer keeps the first start
        // time.
        if (timer != null && !timer.isDisposed()) {
            return;
        }
        timerStart = SystemClock.elapsedRealtime();
        // The video conference is captured now, so the ticks update that call's connectedTime even
        // after another call becomes current.
        ThreeTeeCall threeTeeCall = currentThreeTeeCall;
        // The first tick comes at once, then one a second, all on the main thread.
        timer = Observable.interval(0, 1, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread())
                .subscribe(t -> {
                    if (threeTeeCall != null) {
                        threeTeeCall.connectedTime = elapsedSeconds();
                    }
                    showTime();
                });
    }

    public void stopTimer() {
        if (timer != null) {
            timer.dispose();
            // timerStart is kept; finishCallState resets it after stopping.
            timer = null;
        }
    }

    private long elapsedSeconds() {
        // For example a start 125,000 ms ago gives 125.
        return timerStart == 0 ? 0 : (SystemClock.elapsedRealtime() - timerStart) / 1000;
    }

    private String timeText() {
        long s = elapsedSeconds();
        // Hours show only from one hour on: 3725 s gives "1:02:05", 125 s gives "02:05".
        return s >= 3600 ? String.format(Locale.US, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60)
                : String.format(Locale.US, "%02d:%02d", s / 60, s % 60);
    }

    private void showTime() {
        // Nothing is written while no timer runs, so views keep their own text.
        if (timer == null) {
            return;
        }
        String text = timeText();
        TextView tv = timerTxt.get();
        if (tv != null) {
            tv.setText(text);
        }
        // The floating window is a TextView, so it shows the time too.
        if (floatView instanceof TextView) {
            ((TextView) floatView).setText(text);
        }
    }

    private void startRingtone() {
        Context ctx = ctx();
        try {
            // Stops a ringtone left from before but keeps its vibration, which the new vibrate
            // call then takes over.
            stopRingtone(false);
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            ringtone = uri == null ? null : RingtoneManager.getRingtone(ctx, uri);
            if (ringtone != null) {
                ringtone.play();
            }
        } catch (Exception e) {
            // A ringtone failure is only logged; vibration still starts.
            Log.w(TAG, "ringtone failed:" + e.getMessage());
        }
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null && vibrator.hasVibrator()) {
            // Starts at once, vibrates 1 s, pauses 1 s, and repeats from the start until
            // cancelled.
            vibrator.vibrate(new long[]{0, 1000, 1000}, 0);
        }
    }

    public void stopRingtone() {
        stopRingtone(true);
    }

    /** Stops the ringing; with stopVibrate the vibration stops too. */
    public void stopRingtone(boolean stopVibrate) {
        if (ringtone != null) {
            ringtone.stop();
            ringtone = null;
        }
        // Without stopVibrate the vibrator keeps running and stays referenced.
        if (stopVibrate && vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
    }

    // ------------------------------------------------------------------ floating window

    /** Shows the current call in a small floating window that brings its screen back. */
    public void displayCallFloatWindow() {
        showFloatWindow(() -> {
            Intent intent = new Intent(ctx(), CallActivity.class);
            // The screen reopens for the current call.
            intent.putExtra("start_purpose", "voip_restore_call_ui");
            return intent;
        });
    }

    /** Shows a call that has no SipCall yet in the floating window, to reopen it as it was. */
    public void displayCallFloatWindow(String caller, String callee, String purpose) {
        showFloatWindow(() -> {
            Intent intent = new Intent(ctx(), CallActivity.class);
            intent.putExtra("start_purpose", purpose);
            intent.putExtra("call_er_key", caller);
            intent.putExtra("call_ee_key", callee);
            // The screen is told the call is rebuilt from the caller and callee, not from a
            // current call.
            intent.putExtra("restore_from_null_call", true);
            return intent;
        });
    }

    public void hideCallFloatWindow() {
        removeFloatWindow();
    }

    /** Shows the current video conference in the floating window; videoId is the big video. */
    public void displayThreeTeeCallFloatWindow(String videoId) {
        // With no video conference nothing is shown.
        if (currentThreeTeeCall == null) {
            return;
        }
        showFloatWindow(() -> {
            Intent intent = new Intent(ctx(), ThreeTeeCallActivity.class);
            intent.putExtra("purpose", BroadcastActions.PURPOSE_ACTIVE_CALL);
            intent.putExtra("video_id", videoId);
            return intent;
        });
    }

    /** Removes the video conference's floating window; with endCall the call is left as well. */
    public void hideThreeTeeCallFloatWindow(boolean endCall) {
        removeFloatWindow();
        // With endCall the room is left, the call cleared (which may stop the foreground service)
        // and the timer stopped.
        if (endCall) {
            leaveThreeTeeRoom();
            setThreeTeeCall(null);
            stopTimer();
        }
    }

    /**
     * The intent is built only when the window is tapped, so it reflects that moment.
     */
    private interface IntentFactory {
        Intent create();
    }

    private void showFloatWindow(IntentFactory restore) {
        runOnMain(() -> {
            Context ctx = ctx();
            // From Android 6 on, without overlay permission no window appears and only a log line
            // is left.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !android.provider.Settings.canDrawOverlays(ctx)) {
                Log.w(TAG, "no float window permission");
                return;
            }
            // Any existing window is removed first, so at most one is shown.
            removeFloatWindow();
            TextView view = new TextView(ctx);
            view.setBackgroundColor(0xcc000000);
            view.setTextColor(0xffffffff);
            view.setGravity(Gravity.CENTER);
            // 12 dp in pixels; the window sits 8 times that, 96 dp, below the top edge.
            int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);
            view.setPadding(pad, pad, pad, pad);
            // Shows "..." until a timer runs; showTime then keeps it current.
            view.setText(timer == null ? "..." : timeText());
            view.setOnClickListener(v -> {
                // A tap removes the window and opens the call screen in a new task.
                removeFloatWindow();
                Intent intent = restore.create();
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(intent);
            });
            // Android 8 and later require the application overlay type; older versions use the
            // phone type.
            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT, type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            lp.gravity = Gravity.END | Gravity.TOP;
            lp.y = pad * 8;
            try {
                ((WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE)).addView(view, lp);
                // floatView is set only after the window was added, so a failed add leaves no
                // stale view to remove.
                floatView = view;
            } catch (Exception e) {
                Log.w(TAG, "float window failed:" + e.getMessage());
            }
        });
    }

    private void removeFloatWindow() {
        runOnMain(() -> {
            View view = floatView;
            // Cleared before removal, so a failing removal is not tried again.
            floatView = null;
            if (view != null) {
                try {
                    ((WindowManager) ctx().getSystemService(Context.WINDOW_SERVICE)).removeView(view);
                } catch (Exception e) {
                    Log.w(TAG, "remove float window failed:" + e.getMessage());
                }
            }
        });
    }

    // ------------------------------------------------------------------ helpers

    /** The call is answered: it is in progress and its screen is told. */
    private void confirm(SipCall call) {
        call.setState(SipCall.STATE_CONFIRMED, STATE_CONFIRMED, 200, "OK");
        // acceptInfo records which call was accepted and when, in uptime milliseconds.
        acceptInfo = new Pair<>(call.akeyCallId, SystemClock.uptimeMillis());
        AKSipCallEvent event = new AKSipCallEvent(4, call.akeyCallId, "call-confirmed");
        event.callInfo = call.getInfo();
        EventBusUtils.sendEvent(event);
        // Polling starts only for a conference whose video output is off.
        if (call.isConference && !call.isOutputVideo()) {
            startMemberPolling(call);
        }
    }

    /** While the audio conference goes on, its screen is asked every 5 s to refresh the members. */
    private void startMemberPolling(SipCall call) {
        stopMemberPolling();
        // First tick after 5 s, then every 5 s, on RxJava's computation scheduler.
        memberPoll = Observable.interval(5, 5, TimeUnit.SECONDS).subscribe(t -> {
            SipCall current = mCurrentCall;
            // Polling stops itself once this call is no longer current or no longer valid, so a
            // replaced call is never refreshed.
            if (current != call || !call.isCallValid()) {
                stopMemberPolling();
                return;
            }
            EventBusUtils.sendEvent(new AKSipCallEvent(100, call.akeyCallId, "period-refresh"));
        });
    }

    private void stopMemberPolling() {
        Disposable d = memberPoll;
        memberPoll = null;
        if (d != null) {
            d.dispose();
        }
    }

    private void endCall(SipCall call) {
        call.setState(SipCall.STATE_DISCONNECTED, "DISCONNECTED", 200, "BYE");
        // Marking the call invalid also ends its member polling at the next tick.
        call.setCallValid(false);
        // A muted microphone is unmuted so the next call does not start muted.
        if (call.isLocalMute()) {
            call.setLocalMute(false);
        }
    }

    private void finishCallState() {
        stopMemberPolling();
        stopRingtone(true);
        stopTimer();
        // Reset after stopping, so the next call's record and time text start from 0.
        timerStart = 0;
        clearVoIPPushWaitingTask();
        removeFloatWindow();
        // Last, so the foreground service stops only after everything else is cleared.
        setCurrentCall(null);
    }

    private String currentCallId() {
        // The SIP call's id is preferred; the video conference's room id is used only without a
        // SIP call.
        SipCall call = mCurrentCall;
        if (call != null) {
            return call.akeyCallId;
        }
        ThreeTeeCall threeTeeCall = currentThreeTeeCall;
        return threeTeeCall == null ? null : threeTeeCall.getRoomId();
    }

    /**
     * The call screen names the callee by its SIP name, "u" and the user name: the user is the
     * one known by that name, else the one known by the name without the "u".
     */
    private static String userOfSipName(String sipName) {
        // For example "ubob" becomes "bob" when no user is named "ubob" but one is named "bob";
        // any other name is returned as it is.
        if (sipName != null && sipName.startsWith("u") && UserManager.getInstance().getUserInfoByName(sipName) == null
                && UserManager.getInstance().getUserInfoByName(sipName.substring(1)) != null) {
            return sipName.substring(1);
        }
        return sipName;
    }

    private static CallParty party(String name, boolean isCaller) {
        User user = name == null ? null : UserManager.getInstance().getUserInfoByName(name);
        // The display name is the user's nickname, or the name itself when the user is unknown.
        CallParty party = new CallParty(name, user == null ? name : user.getNickName());
        party.setCaller(isCaller);
        return party;
    }

    /** Keeps the call alive in the background while there is a call. */
    private void updateForegroundService() {
        Context ctx = context;
        // Before init there is no context, so the service is left alone and foregroundServiceOn
        // does not change.
        if (ctx == null) {
            return;
        }
        boolean inCall = mCurrentCall != null || currentThreeTeeCall != null;
        if (inCall == foregroundServiceOn) {
            return;
        }
        // Set before starting the service, so a failing start is not retried until the state
        // changes again.
        foregroundServiceOn = inCall;
        try {
            Intent intent = new Intent(ctx, VoipFgService.class);
            if (inCall) {
                ctx.startService(intent);
            } else {
                // Stopping goes through the same service with the "stop_fg_service" action.
                intent.setAction("stop_fg_service");
                ctx.startService(intent);
            }
        } catch (Exception e) {
            Log.w(TAG, "call service not started:" + e.getMessage());
        }
    }

    private Context ctx() {
        // Before init the context comes from ContextBroadcaster.
        return context != null ? context : ContextBroadcaster.get();
    }

    private static void runOnMain(Runnable r) {
        // Runs at once on the main thread and posts otherwise, so calls from the main thread keep
        // their order.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            new Handler(Looper.getMainLooper()).post(r);
        }
    }
}
