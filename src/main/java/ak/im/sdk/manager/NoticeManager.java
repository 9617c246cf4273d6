/*
 * Keeps the im_notice table of friend and group requests, and turns chat, call and system events
 * into Android status-bar notifications. Database work goes through the helper handed to init, and
 * every accessor returns a logged fallback (-1, 0, null or nothing) while that helper is null, so
 * init must run before any notice is read or written. Each dispatch method first decides whether a
 * notice is due, using the chat on screen, the push flag and the unread count. It then loads an
 * avatar on the io scheduler and, on the main thread, hands title, text and target intent to
 * showNotification. showNotification wraps the intent for JumpActivity, picks one of two channels
 * by whether the notice should ring, and posts it under a fixed tag and id. Because those pairs
 * are fixed, a later post with the same pair replaces the earlier notice, and the clear methods
 * cancel by the same pairs.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.db.DataBaseHelper;
import app.im.BroadcastActions;
import app.im.R;
import app.im.ContextBroadcaster;
import ak.im.module.AKBot;
import ak.im.module.AKChannel;
import ak.im.module.AKSessionBean;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IMMessage;
import ak.im.module.Notice;
import ak.im.module.NotificationBean;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.JumpActivity;
import ak.im.ui.activity.NewUnStableChatActivity;
import ak.im.ui.activity.NotificationListActivity;
import ak.im.ui.activity.UnStableInCallScreen;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ChatDataUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.ContinuousImChecker;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ImageUtil;
import ak.push.AKPushManager;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import event.RingtoneMissingEvent;
import event.FeedbackNotifiedEvent;

import rx.RxObserver;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.pjsip.pjsua2.app.CallActivity;
import org.pjsip.pjsua2.app.ThreeTeeCallActivity;

/**
 * notice数据管理
 *
 */

public class NoticeManager {
    /**
     * Set only by init and reset by destroy. Every database method below checks it and returns its
     * fallback while it is null.
     */
    private DataBaseHelper dbHelper = null;
    private User aim_user = null;
    /**
     * Captured once from ContextBroadcaster when the singleton is built, so ContextBroadcaster
     * must already hold a context before the first getInstance call. Used for intents, resources
     * and broadcasts.
     */
    private Context context = null;
    /**
     * System notification service, fetched in the constructor and used for every post, cancel and
     * channel change.
     */
    private NotificationManager notificationManager = null;

    /**
     * Returns the one shared instance. The holder class is loaded only on the first call, so
     * construction and its channel cleanup happen then, once, under the JVM's class-initialisation
     * lock.
     */
    public static NoticeManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private abstract static class SingletonHolder {
static NoticeManager INSTANCE=new NoticeManager();
    }

    /**
     * Channel cleanup runs here so that stale channels are gone before the first notice is posted.
     */
    private NoticeManager() {
        context = ContextBroadcaster.get();
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        cleanStaleChannels();
    }

    /**
     * On Android O and later, deletes every channel of the app except the two ids that
     * showNotification builds, "imporatnt_channel_idtrue" and "imporatnt_channel_idfalse". Any
     * other id, for example the plain "imporatnt_channel_id" used below O, is removed. Below O
     * channels do not exist and nothing happens.
     */
    private void cleanStaleChannels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            for (Iterator<NotificationChannel> iterator = notificationManager.getNotificationChannels().iterator(); iterator.hasNext(); ) {
                NotificationChannel notificationChannel1 = iterator.next();
                String id = notificationChannel1.getId();
                boolean notTrueChannel = !"imporatnt_channel_idtrue".equals(id);
                // The single & evaluates both tests, and the delete happens only when the id
                // matches neither kept value.
                if (!"imporatnt_channel_idfalse".equals(id) & notTrueChannel) {
                    notificationManager.deleteNotificationChannel(id);
                }
            }
        }
    }

    /**
     * Closes the database through the helper and drops it. After this, notice reads and writes
     * return their fallback values until init is called again.
     */
    public void destroy() {
        if (dbHelper != null) {
            dbHelper.closeDatabase(null);
            dbHelper = null;
        }
    }

    /**
     * Maps the row the cursor is on to a Notice by column name. It reads all thirteen im_notice
     * columns, which the select * queries here supply. The caller positions the cursor; a null
     * cursor gives null.
     */
    private Notice cursorToNotice(Cursor cursor) {
        if (cursor == null) return null;
        Notice notice = new Notice();
        notice.setId(cursor.getString(cursor.getColumnIndex("_id")));
        notice.setType(cursor.getString(cursor.getColumnIndex("type")));
        notice.setContent(cursor.getString(cursor.getColumnIndex("content")));
        notice.setTitle(cursor.getString(cursor.getColumnIndex("title")));
        notice.setStatus(cursor.getString(cursor.getColumnIndex("status")));
        notice.setWith(cursor.getString(cursor.getColumnIndex("with")));
        notice.setSrc(cursor.getString(cursor.getColumnIndex("src")));
        notice.setAddtional(cursor.getString(cursor.getColumnIndex("addtional")));
        notice.setTime(cursor.getString(cursor.getColumnIndex("time")));
        // timestamp is the only column read as a number; the others, including time, are kept as
        // text.
        notice.setTimestamp(cursor.getLong(cursor.getColumnIndex("timestamp")));
        notice.setDispStatus(cursor.getString(cursor.getColumnIndex("dispStatus")));
        notice.setReadStatus(cursor.getString(cursor.getColumnIndex("readStatus")));
        notice.setAvatarUrl(cursor.getString(cursor.getColumnIndex("avatar_url")));
        return notice;
    }

    /**
     * Stores an add-friend notice for u that is already marked read and waits for acceptance.
     * Title and content both take the display name, or the plain name when the display name is
     * empty. Returns the new row id, or -1 when the insert fails or no helper is set.
     */
    public long newAddFriendRequestNotice(User u) {
        Notice notice = new Notice();
        notice.setReadStatus("read");
        notice.setWith(u.getJID());
        String displayName = u.getDisplayName();
        notice.setTitle(TextUtils.isEmpty(displayName) ? u.getName() : displayName);
        notice.setType("add_friend_notify");
        notice.setStatus("wait_accept");
        notice.setDispStatus("display");
        notice.setTimestamp(DateUtils.getRightTime());
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(TextUtils.isEmpty(displayName)?u.getName():displayName);
        notice.setAvatarUrl(u.getHeadImgThumb());
        return saveNotice(notice);
    }

    /**
     * Inserts the notice's fields into im_notice and returns the row id, or -1 on failure or with
     * no helper. Only a successful insert broadcasts NEW_NOTICE, so listeners are not woken for a
     * row that was never written.
     */
    public long saveNotice(Notice notice) {
        Log.d("NoticeManager", "save notice:" + notice);
        ContentValues values = new ContentValues();
        // Empty content is left out of the insert, so the column keeps the table's default. Null
        // values in the other fields are written as null.
        if (ChatDataUtils.notEmpty(notice.getContent()))
            values.put("content", ChatDataUtils.doEmpty(notice.getContent()));
        values.put("title", notice.getTitle());
        values.put("type", notice.getType());
        values.put("readStatus", notice.getReadStatus());
        values.put("dispStatus", notice.getDispStatus());
        values.put("with", notice.getWith());
        values.put("status", notice.getStatus());
        values.put("time", notice.getTime());
        values.put("timestamp", notice.getTimestamp());
        values.put("src", notice.getSrc());
        values.put("addtional",notice.getAddtional());
        values.put("avatar_url",notice.getAvatarUrl());
        long row = insert("im_notice", values);
        if (row != -1) sendNoticeBroadcast(BroadcastActions.NEW_NOTICE);
        return row;
    }

    /** Tells the open notice screens that the notices changed. */
    private static void sendNoticeBroadcast(String action) {
        android.content.Context ctx = ContextBroadcaster.get();
        if (ctx != null) ctx.sendBroadcast(new Intent(action));
    }


    /**
     * These single-column updates match by _id and change nothing, apart from a log line, when no
     * helper is set. Of them, only updateStatusById also broadcasts.
     */
    public void updateContentById(String id, String content) {
        ContentValues values = new ContentValues();
        values.put("content", content);
        updateById("im_notice", id, values);
    }

    public void updateReadStatusById(String id, String readStatus) {
        ContentValues values = new ContentValues();
        values.put("readStatus", readStatus);
        updateById("im_notice", id, values);
    }

    /**
     * Broadcasts NOTICE_STATUS_CHANGED after the update whatever its row count, even when no row
     * had that id.
     */
    public void updateStatusById(String id, String status) {
        ContentValues values = new ContentValues();
        values.put("status", status);
        updateById("im_notice", id, values);
        sendNoticeBroadcast(BroadcastActions.NOTICE_STATUS_CHANGED);
    }

    public void updateDispStatusById(String id, String dispStatus) {
        ContentValues values = new ContentValues();
        values.put("dispStatus", dispStatus);
        updateById("im_notice", id, values);
    }

    public void updateTimeById(String id, String time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        updateById("im_notice", id, values);

    }

    /**
     * Besides the time, it resets type to add_friend_notify and status to wait_accept. This turns
     * any notice with this id back into a pending add-friend notice.
     */
    public void updateNoticeById(String id, String time) {
        ContentValues values = new ContentValues();
        values.put("time", time);
        values.put("type", "add_friend_notify");
        values.put("status", "wait_accept");
        updateById("im_notice", id, values);
    }

    /**
     * Sets status on displayed notices matching with, src and type; hidden notices are left alone.
     * Returns the number of rows changed, or -1 with no helper.
     */
    public int updateStatusByWithAndSrc(String with, String src, String type, String status) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        result = update("im_notice", values,
                "with=? AND src=? AND type =? AND dispStatus=?", new String[]{with, src, type, "display"});
        Log.i("NoticeManager", "update notice result:" + result);
        return result;
    }

    /**
     * Same match as the four-argument form, but it also replaces the addtional text of each
     * matched row.
     */
    public int updateStatusByWithAndSrc(String with, String src, String type, String status, String addtional) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        values.put("addtional",addtional);
        result = update("im_notice", values,
                "with=? AND src=? AND type =? AND dispStatus=?", new String[]{with, src, type, "display"});
        Log.i("NoticeManager", "update notice result:" + result);
        return result;
    }


    /**
     * Moves the notices of one with and type from whereStatus to status. The row count is only
     * logged.
     */
    public void updateStatusByWithAndStatus(String with, String type, String status,String whereStatus) {
        int result = 0;
        ContentValues values = new ContentValues();
        values.put("status", status);
        result = update("im_notice", values, "with=? AND type=?  AND status =?", new String[]{with, type,whereStatus});
        Log.i("NoticeManager", "update notice result:" + result);
    }

    /**
     * Needs both a helper and a JID. The first two calls set back to wait_accept the add-friend
     * notices whose status is one of the two literal values given. The tip text is then written
     * only to this JID's notices whose status is add_request, so the rows just reset do not get
     * it.
     */
    public void updateAddFriendNoticeTips(String with,String content){
        if (dbHelper==null||with==null)
        {
            Log.w("NoticeManager","some var is null ,update failed,with:"+with);
            return;
        }
        updateStatusByWithAndStatus(with,"add_friend_notify","wait_accept", "UkVKRUNU");
        updateStatusByWithAndStatus(with,"add_friend_notify","wait_accept","UkVKRUNUED");
        ContentValues values=new ContentValues();
        values.put("content",content);
        update("im_notice",values,"with = ? and status=?",new String[]{with,"add_request"});
    }
    /**
     * Returns the notice with this _id, or null when no helper is set.
     */
    public Notice getNoticeById(String id) {
        String sql = "select * from im_notice where _id=?";
        Notice notice = queryForObject((cursor, i) -> cursorToNotice(cursor), sql, new String[]{id});
        return notice;
    }

    /**
     * Returns all notices with this JID except hidden ones. With no helper the result is null,
     * which callers such as onFriendRequest test for.
     */
    public List<Notice> getNoticeByWith(String with) {
        String sql = "SELECT * FROM im_notice WHERE with =? AND dispStatus !=? ";
        return queryForList((cursor, i) -> cursorToNotice(cursor), sql, new String[]{with, "hide"});
    }


    /**
     * Runs a caller-supplied counting query; returns 0 when no helper is set.
     */
    public int getCount(String sql, String[] arsg) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "get count failed for null db helper,sql:" + sql + ",args:" + arsg);
            return 0;
        }
        return dbHelper.getCount(sql, arsg);
    }

    /**
     * The update runs before onNext, so a subscriber that reacts to true already sees every notice
     * read.
     */
    private void emitSetAllRead(ObservableEmitter<Boolean> e) {
        setAllRead();
        e.onNext(true);
        e.onComplete();
    }

    /**
     * Marks every unread notice read in one update. Notices with any other readStatus are
     * untouched.
     */
    public void setAllRead() {
        ContentValues values = new ContentValues();
        values.put("readStatus", "read");
        update("im_notice", values, "readStatus==?", new String[]{"unread"});
    }

    /**
     * Nothing runs until subscription. Each subscription repeats the update on the subscriber's
     * thread, emits true once and completes.
     */
    public Observable<Boolean> setAllReadWithRX() {
        return Observable.create(e -> emitSetAllRead(e));
    }

    /**
     * 获取最后一条notice
     */

    public Notice getLastNotice() {
        // Takes the newest displayed notice whose type contains friend or group. The order follows
        // the stored time text, so it is chronological only as far as that text sorts in time
        // order. limit 1 gives null when nothing matches.
        String sql = "select * from im_notice where dispStatus=? and (type like \"%friend%\" or type like \"%group%\") order by time desc limit 1 ";
        Notice notice = queryForObject((cursor, i) -> cursorToNotice(cursor), sql,
                new String[]{"display"});
        return notice;
    }


    /**
     * Deletes every notice whose type contains the given text, not only exact matches; for example
     * "friend" also removes add_friend_notify rows. Synchronized on this instance, like
     * isNoticeExists.
     */
    public synchronized void delNoticeByType(String type) {
        if(dbHelper==null) {
            Log.w("NoticeManager", "null db helper for del notice by type");
            return;
        }
        dbHelper.deleteByCondition("im_notice", "type LIKE ?", new String[]{"%" + type + "%"});

    }

    /**
     * With misc set, a match also needs src equal to misc and the given status. With misc null,
     * both src and status are ignored. Hidden notices never count, and a missing helper gives
     * false.
     */
    public synchronized boolean isNoticeExists(String aimJID, String type, String misc, String status) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "db helper is null");
            return false;
        }
        String sql = null;
        if (misc != null) {
            sql = "select _id from im_notice where with =? and type = ? and dispStatus<>? and src=? and status=?";
            return dbHelper.isExistsBySQL(sql, new String[]{aimJID, type, "hide", misc, status});
        } else {
            sql = "select _id from im_notice where with =? and type = ? and dispStatus<>?";
            return dbHelper.isExistsBySQL(sql, new String[]{aimJID, type, "hide"});
        }
    }

    @Deprecated
    public void clearFriendMessageNotify() {
        // Cancels the notice posted under addfriend_notice_tag with id 4.
        notificationManager.cancel("addfriend_notice_tag", 4);
    }

    /**
     * Cancels the untagged notice whose id is the sum of the two hash codes. The sum is plain int
     * arithmetic and wraps: hash codes 2,000,000,000 and 500,000,000 give id -1,794,967,296. The
     * same pair always gives the same id.
     */
    public void clearGroupAtMessageNotify(String groupJid, String userJid) {
        int aimHash = groupJid.hashCode();
        int userHash = userJid.hashCode();
        notificationManager.cancel(aimHash + userHash);
    }

    /**
     * For each member of the group, cancels the id that clearGroupAtMessageNotify would use for
     * that member. The group is looked up by the part of the JID before the first "@". A null JID
     * or an unknown group only logs.
     */
    public void clearAllGroupAtMessagesNotify(String groupJid) {
        if (groupJid == null) {
            Log.w("NoticeManager", "group name is null,do not clear at message notice:" + groupJid);
            return;
        }
        int aimHash = groupJid.hashCode();
        Group group = GroupManager.getInstance().getGroupBySimpleName(groupJid.split("@")[0]);
        if (group == null) {
            Log.w("NoticeManager", "group is null,do not clear at message notice:" + groupJid);
            return;
        }
        List<String> memberList = group.getMemberListName();
        for (String memberJid : memberList) {
            int userHash = memberJid.hashCode();
            notificationManager.cancel(aimHash + userHash);
        }
    }

    /**
     * Removes every notification this app has posted, whatever its tag or id.
     */
    public void clearAllMessageNotify() {
        notificationManager.cancelAll();
    }

    /**
     * Cancels the untagged notice whose id is the name's hash code. It then treats the same name
     * as a group JID and clears that group's per-member notices; for a name that is not a known
     * group, this second step only logs.
     */
    public void clearIMMessageNotify(String userName) {
        int hash = userName.hashCode();
        notificationManager.cancel(hash);
        clearAllGroupAtMessagesNotify(userName);
    }


    @Deprecated
    public void clearIMMessageNotify(User user) {
        if (user == null) {
            Log.w("NoticeManager", "clearIMMessageNotify null user.");
            return;
        }
        clearIMMessageNotify(user.getName());


    }

    /**
     * The tag and id match the post in dispatchNotificationNotify, so this removes that notice.
     */
    public void clearNotificationMessageNotify() {
        notificationManager.cancel("notification_notice_tag", 9);
    }

    /**
     * Matches the friend-request notice of onFriendRequest (group_notice_tag, id 1). The
     * join-request notice of onGroupJoinRequest uses id 2 and stays.
     */
    public void clearRosterMessageNotify() {
        notificationManager.cancel("group_notice_tag", 1);
    }

    /**
     * Matches dispatchVVCallNotify (vv_call_tag, id 7). VoIP notices are keyed by their call id
     * under the same tag, so they need clearVoipCallNotify.
     */
    public void clearVVCallNotify() {
        notificationManager.cancel("vv_call_tag", 7);
    }

    public void clearVoipCallNotify(int callId) {
        notificationManager.cancel("vv_call_tag", callId);
    }

    /**
     * Posts one notice that opens the temporary chat with sender, after removing any VV-call
     * notice. The intent carries the owner key that UnstableChatManager gives for the current user
     * and sender. The notice is not auto-cancelled and not clearable, and it never rings because
     * showNotification excludes this tag from ringing.
     */
    public void dispatchSecuritySessionCallNotify(String sender) {
        clearVVCallNotify();
        Context ctx = ContextBroadcaster.get();
        String content = ResourceUtils.getString(ctx, R.string.notice_security_session);
        Intent intent = new Intent(context, NewUnStableChatActivity.class);
        intent.putExtra("message.prop.chattype", "unstable");
        String key = UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), sender);
        intent.putExtra("unstable.key", key);
        intent.putExtra("aim_user", sender);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notice_content_intent_flag", true);
        // The app logo, scaled to 80 by 80 pixels, is the large icon; the call notices below do
        // the same.
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
        String t = ResourceUtils.getString(ctx, R.string.app_name);
        showNotification("security_session_call_tag", 6, Bitmap.createScaledBitmap(largeIcon, 80, 80, true), t, content, null, intent, false, false, false, false,false,false);
    }

    public void clearSecuritySessionNotify() {
        notificationManager.cancel("security_session_call_tag", 6);
    }

    /**
     * Replaces any earlier VV-call notice with one that opens the two-party call screen, or the
     * three-party screen when isThreeTeeCall is true. Each screen gets its own purpose extra. The
     * notice is neither clearable nor ringing.
     */
    public void dispatchVVCallNotify(String name, boolean isThreeTeeCall){
        clearVVCallNotify();
        Context ctx = ContextBroadcaster.get();

        Intent intent ;
        if(!isThreeTeeCall) {
            intent = new Intent(context, CallActivity.class);
            intent.putExtra("start_purpose", "voip_p2p_call");

        } else {
            intent = new Intent(context, ThreeTeeCallActivity.class);
            intent.putExtra("purpose",BroadcastActions.PURPOSE_THREE_TEE_CALL);
        }
        intent.putExtra("notice_content_intent_flag", true);

        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
        String t = ResourceUtils.getString(ctx, R.string.app_name);
        showNotification("vv_call_tag",7, Bitmap.createScaledBitmap(largeIcon, 80, 80, true), t, name,null, intent, false, false, false, false,false,false);

    }

    /**
     * Cancels any notice for the same callId, then builds a per-call notice keyed by callId.
     * skipNotify is true, so the notice is returned without being posted and the caller decides
     * its use. Building does not check the normal-message switch, so a Notification is returned
     * even when that switch is off.
     */
    public Notification dispatchVoipCallNotify(Context ctx, String callerName,int callId){
        clearVoipCallNotify(callId);
        Intent intent = new Intent(context, CallActivity.class);
        intent.putExtra("notice_content_intent_flag", true);
        Bitmap largeIcon = BitmapFactory.decodeResource(context.getResources(), R.drawable.app_logo);
        String t = ResourceUtils.getString(ctx, R.string.app_name);
        return buildNotification("vv_call_tag", callId, Bitmap.createScaledBitmap(largeIcon, 80, 80, true), t, callerName,null, intent, false, false, false, false,false,true);

    }





    /**
     * Reads the app-level switch from the system. showNotification does not consult it.
     */
    public boolean isAllowSendNotification() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }

    /**
     * Handles a plain group message from name in aim_group. It is dropped when that group is the
     * chat on screen, or when the sender resolves to the logged-in user. Otherwise the group and
     * sender are resolved and passed on; if either cannot be found, dispatchIMGroupMessageNotify
     * logs and stops.
     */
    public void dispatchGroupMsg(String name, String aim_group,boolean noAlert) {
        // In the background the push manager's onlineStatusAway is called first, even when the
        // notice is then dropped.
        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();

        String current_group=AKApplication.getsCurrentChatUser();
        if (current_group!=null&&current_group.equals(aim_group)){
            Log.i("NoticeManager","new message notice from "+name+" won't dispatch");
            return;
        }
        Log.d("NoticeManager","new message notice from "+name+" dispatch");
        Group group=GroupManager.getInstance().getGroupBySimpleName(aim_group.split("@")[0]);
        User aim_user=null;
        if(group!=null&&group.getMemberByJID(name)!=null) {
            aim_user=group.getMemberByJID(name).getUser();
        }
        if (aim_user!=null&&AppConfigManager.getInstance().getUsername().equals(aim_user.getName()))
            return;

        dispatchIMGroupMessageNotify(group,aim_user,false,noAlert);
    }

    /**
     * Handles a group @ message. It is skipped when the group is the chat on screen, or when the
     * message lists mentioned JIDs and the list's text does not contain the current username. A
     * null or empty list does not block. Unlike dispatchGroupMsg, it does not skip the user's own
     * messages.
     */
    public void dispatchGroupAtMsg(String aim_user_jid, String aim_group,ChatMessage message) {
        String current_group=AKApplication.getsCurrentChatUser();
        if (current_group!=null&&current_group.equals(aim_group)) {
            Log.w("NoticeManager", "new at-message notice from " + aim_user_jid + " won't dispatch");
            return;
        }
        // The test searches the list's string form, not each entry.
        if(message.getmBeAtJidsList() != null && message.getmBeAtJidsList().size() > 0 && !message.getmBeAtJidsList().toString().contains(AppConfigManager.getInstance().getUsername())){
            Log.w("NoticeManager", "not me need not dispatch at message notice");
            return;
        }
        Group group = GroupManager.getInstance().getGroupBySimpleName(aim_group.split("@")[0]);
        User aim_user=null;
        if(group!=null&& group.getMemberByJID(aim_user_jid)!=null) {
            aim_user= group.getMemberByJID(aim_user_jid).getUser();
        }

        dispatchIMGroupAtMessageNotify(group,aim_user,false,message);
    }

    /**
     * Shows the bot's unread count under the shared message tag with id 2, so it replaces any
     * other chat notice on that pair. The avatar loads on the io scheduler and the notice is built
     * on the main thread. A load error only prints a stack trace, and nothing is shown.
     */
    public void dispatchBotMessageNotify(AKBot bot, boolean isRing) {
        if (bot == null) {
            Log.w("NoticeManager", "illegal bot null user");
            return;
        }
        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        int default_avatar=R.drawable.ic_default_channel;
        GlideImageManager.getInstance().getAvatarBitmap(context, bot.avatarKey, default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        // RxObserver delivers Object; the cast hands the value to the typed
                        // overload below.
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        // Read when the avatar arrives, so it counts every message received by
                        // then.
                        int unread = SessionManager.getInstance().getUnread(GardeRexUtils.getBotJid(bot.name));
                        // always show at least one new message
                        if (unread == 0) {
                            unread = 1;
                        }
                        Log.i("NoticeManager","unread message,in notice"+bot.botID+"unread msg count+"+unread);
                        Context ctx = ContextBroadcaster.get();
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("aim_user", bot.name);
                        intent.putExtra("message.prop.chattype", "bot");
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String ticker = bot.nick + ResourceUtils.getString(ctx, R.string.get_a_new_message);
                        String content = ResourceUtils.getString(ctx, R.string.x_new_message, unread);
                        intent.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", 2, bitmap, bot.nick, content, ticker, intent, false, true, true, isRing, false, false);
                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }

    /**
     * Works like dispatchBotMessageNotify, but for a channel: the chat type extra is channel and
     * the JID comes from the channel name.
     */
    public void dispatchChannelMessageNotify(AKChannel channel, boolean isRing) {
        if (channel == null) {
            Log.w("NoticeManager", "illegal channel null user");
            return;
        }
        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        int default_avatar=R.drawable.ic_default_channel;
        GlideImageManager.getInstance().getAvatarBitmap(context, channel.avatarKey, default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        int unread = SessionManager.getInstance().getUnread(GardeRexUtils.getChannelJid(channel.name));
                        // always show at least one new message
                        if (unread == 0) {
                            unread = 1;
                        }
                        Log.i("NoticeManager","unread message,in notice"+channel.channelID+"unread msg count+"+unread);
                        Context ctx = ContextBroadcaster.get();
                        Intent intent = new Intent(context, ChatActivity.class);
                        intent.putExtra("aim_user", channel.name);
                        intent.putExtra("message.prop.chattype", "channel");
                        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                        String ticker = channel.nick + ResourceUtils.getString(ctx, R.string.get_a_new_message);
                        String content = ResourceUtils.getString(ctx, R.string.x_new_message, unread);
                        intent.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", 2, bitmap, channel.nick, content, ticker, intent, false, true, true, isRing, false, false);
                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }

    /**
     * Shows the unread notice for a one-to-one chat, or for temporary chats when isUnstable is
     * true. The avatar loads first, with a gender-based fallback image. All checks then run on the
     * main thread, so if the messages are read in the meantime the notice is cleared instead of
     * shown.
     */
    public void dispatchIMMessageNotify(User aim_user,boolean isHighPriority,boolean isUnstable,boolean isRing) {
       if(aim_user==null){
           Log.w("NoticeManager","dispatchIMMessageNotify null user");
           return;
       }
        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        int default_avatar=R.drawable.ic_user_avatar;
        // Only "Male" picks the male image. Any other value except null and default_sex picks the
        // female one.
        if(aim_user.getGender()!=null&&!"default_sex".equals(aim_user.getGender()))
            default_avatar="Male".equals(aim_user.getGender())?R.drawable.ic_default_male:R.drawable.ic_default_female;
        GlideImageManager.getInstance().getAvatarBitmap(context, aim_user.getHeadImgThumb(),default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onNext(Object o) {
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        // For normal chats, a true push status on the user suppresses the notice;
                        // temporary chats ignore it.
                        if (!isUnstable) {
                            if(aim_user.getPushStatus()){
                                return;
                            }
                        }
                        int unReadUnstableMsgCount=0;
                        // Normal chats count the session's unread messages. Temporary chats count
                        // all unread temporary messages, not only this user's.
                        if(!isUnstable)
                            unReadUnstableMsgCount=SessionManager.getInstance().getUnread(aim_user.getJID());
                        else
                            unReadUnstableMsgCount=UnstableChatManager.getIntance().getUnStableMsgCountByWithAndReadStatus("unread");
                        Log.i("NoticeManager", "dispatchIMMessageNotify count :" + unReadUnstableMsgCount);
                        // With nothing unread, any notice already showing for this chat kind is
                        // cancelled and nothing new is posted.
                        if (unReadUnstableMsgCount == 0) {
                            if (!isUnstable)
                                clearIMMessageNotify(aim_user.getName());
                            else
                                clearUnstableMessageNotify();
                            return;
                        }
                        Log.i("NoticeManager","unread message,in notice"+aim_user.getJID()+"unread msg count+"+unReadUnstableMsgCount);
                        Intent intent = null;
                        Context ctx = ContextBroadcaster.get();
                        String ticker = null;
                        String content = null;
                        int noticeID = -1;
                        // Normal chats post as id 2 and temporary chats as id 3 under the same
                        // tag, so the two kinds can show side by side.
                        if (!isUnstable) {
                            intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("aim_user", aim_user.getJID());
                            intent.putExtra("message.prop.chattype", "single");
                            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                            ticker = aim_user.getDisplayName() + ResourceUtils.getString(ctx, R.string.get_a_new_message);
                            content = ResourceUtils.getString(ctx, R.string.x_new_message, unReadUnstableMsgCount);
                            noticeID = 2;
                        } else {
                            String currentChatUnstableChatID = UnstableChatManager.getIntance().getmActiveUnstableChatID();
                            // A temporary notice is built only while UnstableChatManager reports
                            // an active temporary chat id. Otherwise intent stays null and nothing
                            // is posted.
                            if (currentChatUnstableChatID != null) {
                                intent = new Intent(context, NewUnStableChatActivity.class);
                                intent.putExtra("message.prop.chattype", "unstable");
                                String ownerJid = UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), aim_user.getJID());
                                intent.putExtra("unstable.key", ownerJid);
                                intent.putExtra("aim_user", aim_user.getJID());
                                ticker = aim_user.getDisplayName() + ResourceUtils.getString(ctx, R.string.get_a_new_unstablemessage);
                                content = ResourceUtils.getString(ctx, R.string.x_new_unstablemessage, unReadUnstableMsgCount);
                                Log.i("NoticeManager", "dispatchIMMessageNotify owner :" + UnstableChatManager.getIntance().getUnstableChatOwner(UserManager.getInstance().getUserMe().getJID(), aim_user.getJID()) + " with:" + aim_user.getJID() + " notice id :" + 3);
                                noticeID = 3;
                            }
                        }
                        if (intent == null) {
                            return;
                        }
                        intent.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", noticeID, bitmap, aim_user.getDisplayName(), content, ticker, intent, false, true, isHighPriority,isRing,false,false);

                    }

                });


    }
    /**
     * Needs a session in SessionManager's feedback map and feedback support switched on. The count
     * comes from the session bean. A count of zero cancels the untagged notice keyed by the
     * session id and posts nothing.
     */
    public void dispatchFdMessageNotify(String sessionId,boolean isHighPriority,boolean isRing) {
        AKSessionBean akSessionBean=SessionManager.getInstance().getFeedbackSessionMap().get(sessionId);
        if(akSessionBean==null||!AppConfigManager.getInstance().supportFeedback()) {
            Log.w("NoticeManager","dispatchFdMessageNotify null akSessionBean or support "+AppConfigManager.getInstance().supportFeedback());
            return;
        }

        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        int default_avatar=R.drawable.feedback_icon_draw;
        GlideImageManager.getInstance().getAvatarBitmap(context, "www",default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onNext(Object o) {
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        int unReadUnstableMsgCount=0;
                        unReadUnstableMsgCount=akSessionBean.getUnread();
                        Log.i("NoticeManager", "dispatchIMMessageNotify count :" + unReadUnstableMsgCount);
                        if (unReadUnstableMsgCount == 0) {
                            clearIMMessageNotify(akSessionBean.getSessionId());
                            return;
                        }
                        Log.i("NoticeManager","unread message,in notice"+sessionId+"unread msg count+"+unReadUnstableMsgCount);
                        Intent intent = null;
                        ContextBroadcaster.get();
                        String ticker = null;
                        String content = null;
                        int noticeID = -1;
                            intent = new Intent(context, ChatActivity.class);
                            intent.putExtra("aim_user", sessionId);
                            intent.putExtra("message.prop.chattype", "feedback");
                            intent.putExtra("start_mode_key", AKeyManager.isSecurity());
                            // With normal feedback on, the text includes the server's enterprise
                            // id and the count; otherwise it has only the count. The same text
                            // serves as ticker and content.
                            if (AppConfigManager.getInstance().supportNormalFeedback())
                            ticker =ResourceUtils.getString(context, R.string.feedback_notify_hint,
                                    AppConfigManager.getInstance().getServer().getEnterpriseId(),
                                    unReadUnstableMsgCount);
                            else
                                ticker=ResourceUtils.getString(context, R.string.feedback_notify_hint1,
                                        unReadUnstableMsgCount);
                            content=ticker;
                            noticeID = 2;
                        intent.putExtra("notice_content_intent_flag", true);
                        showNotification("message_notice_tag", noticeID, bitmap, akSessionBean.getFeedbackSession().getNickName(),
                                content, ticker, intent, false, true, isHighPriority,isRing,false,false);
                        // Sent after showNotification returns, even when the message switch kept
                        // the notice from being posted.
                        EventBusUtils.sendEvent(new FeedbackNotifiedEvent());



                    }

                });


    }


    /**
     * Posts a group's unread count. A true group push status or zero unread stops it before any
     * image work. In the ticker, the sender's name as a group member is preferred over their user
     * display name.
     */
    public void dispatchIMGroupMessageNotify(Group group, User user, boolean isHighPriority,boolean noAlert) {
        if (group==null||user==null) {
            Log.w("NoticeManager", "dispatchIMGroupMessageNotify null user");
            return;
        }
        if (group.getPushStatus()){
            Log.w("NoticeManager","group set push status is true");
            return;
        }

        // Counted before the avatar loads, unlike dispatchIMMessageNotify, so the number shown is
        // the one at call time.
        int unReadUnstableMsgCount=SessionManager.getInstance().getUnread(group.getName());
        if (unReadUnstableMsgCount == 0) {
            return;
        }
        Log.i("NoticeManager","unread message,in notice,"+group.getName()+",unread msg count:"+unReadUnstableMsgCount);
        Intent intent = new Intent(context, GroupChatActivity.class);
        Context ctx = ContextBroadcaster.get();
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", group.getName());
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        String userDisplayName=null;
        GroupUser member=group.getMemberByName(user.getName());
        if (member!=null)
            userDisplayName=member.getDisplayName();
        else
            userDisplayName=user.getDisplayName();
        String ticker = userDisplayName + ResourceUtils.getString(ctx, R.string.get_a_new_message);
        String content = ResourceUtils.getString(ctx, R.string.x_new_message, unReadUnstableMsgCount);
        int default_avatar=R.drawable.ic_default_group;
        intent.putExtra("notice_content_intent_flag", true);
        GlideImageManager.getInstance().getAvatarBitmap(context, GlideImageManager.getInstance().getGroupAvatarUri(group),
                default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        // Ringing is asked for only when ContinuousImChecker does not report this
                        // group as continuous. noAlert goes in as justOnce, which turns off both
                        // the ring and the ticker. Example: noAlert true posts silently and
                        // without ticker even when the checker would allow ringing.
                        showNotification("message_notice_tag", 2, bitmap, group.getNickName(), content, ticker, intent,
                                false, true, isHighPriority,!ContinuousImChecker.isContinuousIm(group.getName()),noAlert,false);

                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }

    /**
     * Posts an @ notice for a group message without looking at the unread count. The header starts
     * with the sender's remark nickname, or the display name when no remark is set. Then comes one
     * of three phrases: the reply-mention text when reply info is present, the board-update text
     * when the attention field is "attention", and otherwise "@" plus the mention text.
     */
    public void dispatchIMGroupAtMessageNotify(Group group, User mUser, boolean isHighPriority,ChatMessage message) {
        if (group==null||mUser==null) {
            Log.w("NoticeManager", "dispatchIMGroupMessageNotify null user");
            return;
        }
        if (group.getPushStatus()){
            return;
        }

        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        Log.i("NoticeManager","unread message,in notice,"+group.getName());
        Intent intent = new Intent(context, GroupChatActivity.class);
        Context ctx = ContextBroadcaster.get();
        String content = null;
        intent.putExtra("message.prop.chattype", "group");
        intent.putExtra("aim_group", group.getName());
        intent.putExtra("at_msg", message);
        intent.putExtra("start_mode_key", AKeyManager.isSecurity());
        StringBuilder builder = new StringBuilder();
        if(ChatDataUtils.empty(mUser.getRemarkNickName())){
            builder.append(mUser.getDisplayName());
        }else {
            builder.append(mUser.getRemarkNickName());
        }
        if (!TextUtils.isEmpty(message.getReplyInfo())){
            builder.append(ResourceUtils.getString(ctx,R.string.x_at_ref_you));

        }else if("attention".equals(message.getmAttention())){
            builder.append(ResourceUtils.getString(context,R.string.update_blackboard));
        }else {
            builder.append("@").append(ResourceUtils.getString(ctx,R.string.x_at_you));
        }
        String atContent = builder.toString();
        // The gender-based image is only the fallback; the image requested is the group avatar.
        int default_avatar = R.drawable.ic_user_avatar;
        if(mUser.getGender() != null && !"default_sex".equals(mUser.getGender())){
            if("Male".equals(mUser.getGender())){
                default_avatar = R.drawable.ic_default_male;
            }else {
                default_avatar = R.drawable.ic_default_female;
            }

        }
        content = atContent;
        // Burn-after-read and raw-encrypted messages show a fixed phrase after " : ". Plain
        // messages show their text, so a plain "hi" becomes the header, " : " and "hi". Any other
        // security value leaves just the header.
        if("burn_after_read".equals(message.getDestroy())){
            content = ResourceUtils.getString(context,R.string.this_is_should_burn_msg);
            content = atContent + " : " + content;
        }else if(IMMessage.isRawEncryption(message)){
            content = ResourceUtils.getString(context,R.string.this_is_should_encrypt_msg);
            content = atContent + " : " + content;
        }else {
            String raw = message.getContent();
            if ("plain".equals(message.getSecurity())) {
                content = atContent + " : " + raw;
            }
        }
        intent.putExtra("notice_content_intent_flag", true);
        final String contentF = content;
        GlideImageManager.getInstance().getAvatarBitmap(context, GlideImageManager.getInstance().getGroupAvatarUri(group),
                default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onError(Throwable t) {
                        t.printStackTrace();
                    }

                    @Override
                    public void onNext(Object o) {
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        // atContent, without the message body, is the ticker, while contentF is
                        // the visible text. Ringing again depends on ContinuousImChecker.
                        showNotification("message_notice_tag", 2, bitmap, group.getNickName(), contentF,
                                atContent, intent,
                                false, true, isHighPriority,
                                !ContinuousImChecker.isContinuousIm(group.getName()),false,false);

                    }

                    @Override
                    public void onComplete() {

                    }

                });
    }
    /**
     * Cancels the shared chat notice (message_notice_tag, id 2), used alike by single, group, bot,
     * channel and feedback notices.
     */
    public void clearMessageNotify() {
        notificationManager.cancel("message_notice_tag", 2);
    }



    /**
     * Cancels ids 5 and 6 under unstable_ucall_notice_tag; dispatchUnStableInCallNotify posts id
     * 5.
     */
    public void clearUnstableAndUCallMessageNotify() {
        notificationManager.cancel("unstable_ucall_notice_tag", 5);
        notificationManager.cancel("unstable_ucall_notice_tag", 6);
    }

    /**
     * Posts the temporary-call notice for a contact. It stops when the caller is not among the
     * contacts, or when the state is neither an incoming invite nor calling; each of the two
     * states has its own ticker and text. The notice opens UnStableInCallScreen with the call
     * info, cannot be swiped away and never rings.
     */
    public void dispatchUnStableInCallNotify(UnStableCallInfo unStableCallInfo) {
        if(unStableCallInfo==null) {
            Log.w("NoticeManager","dispatchUnStableInCallNotify null mUnStableCallInfo");
            return;
        }
        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        User mUser = UserManager.getInstance().getUserIncontacters(unStableCallInfo.getJID());
        if(mUser==null) {
            Log.w("NoticeManager","dispatchUnStableInCallNotify null user");
            return;
        }
        Context ctx = context;
        String ticker = null;
        String content = null;
        String userName = null;
        Intent intent = new Intent();
        intent.setClass(ctx, UnStableInCallScreen.class);
        intent.putExtra("unstablecallinfo_key", unStableCallInfo);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("notice_content_intent_flag", true);
        String deviceName = ResourceUtils.getString(ctx, R.string.he);
        int default_avatar=R.drawable.ic_user_avatar;
        if(mUser.getGender()!=null&&!"default_sex".equals(mUser.getGender()))
            default_avatar="Male".equals(mUser.getGender())?R.drawable.ic_default_male:R.drawable.ic_default_female;

        if (mUser.getGender() != null && mUser.getGender().equals("Female"))
            deviceName = ResourceUtils.getString(ctx, R.string.her);
        if ("callstate_recvinvite".equals(unStableCallInfo.getState())) {
            ticker = ResourceUtils.getString(ctx, R.string.there_is) + mUser.getDisplayName() + ResourceUtils.getString(ctx, R.string.the) +
                    ResourceUtils.getString(ctx, R.string.unstablechatcall_state_unstablechatcalling1);
            content = ResourceUtils.getString(ctx, R.string.unstablechatcall_state_incoming);
        } else if ("callstate_calling".equals(unStableCallInfo.getState())) {
            ticker = ResourceUtils.getString(ctx, R.string.unstablechatcall_state_unstablechatcalling) + mUser.getDisplayName() + ResourceUtils.getString(ctx, R.string.the) +
                    ResourceUtils.getString(ctx, R.string.unstablechatcall_state_unstablechatcalling1);
            content = ResourceUtils.getString(ctx, R.string.unstablechatcall_state_incoming1);
        } else
            return;
        // Falls back to the plain name only when the display name is null; an empty display name
        // is used as it is.
        userName = mUser.getDisplayName() != null ? mUser.getDisplayName() : mUser.getName();

        final String userNameF = userName;
        final String contentF=content;
        final  String tickerF=ticker;
        GlideImageManager.getInstance().getAvatarBitmap(context, mUser.getHeadImgThumb(),default_avatar)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver() {
                    @Override
                    public void onNext(Object o) {
                        onNext((Bitmap) o);
                    }

                    public void onNext(Bitmap bitmap) {
                        // For this tag, showNotification also adds the current time as a timestamp
                        // extra.
                        showNotification("unstable_ucall_notice_tag", 5, bitmap, userNameF, contentF, tickerF, intent,
                                false, false, false,false,false,false);
                    }

                });
    }

    /**
     * Temporary-chat notices use id 3 under the shared message tag; only those are cancelled here.
     */
    public void clearUnstableMessageNotify() {
        notificationManager.cancel("message_notice_tag", 3);
    }

    /**
     * Common poster; it returns at once when the normal-message switch is off. It wraps
     * notifyIntent in an intent for JumpActivity and decides whether to ring. On Android O and
     * later it makes sure the channel for that choice exists. It then builds the Notification and
     * posts it under tag and noticeId, so a later post with the same pair replaces it.
     */
    protected void showNotification(String tag, int noticeId, Bitmap largeIcon, String title, String content,
                                          String ticker, Intent notifyIntent,
                                          boolean autoCancel, boolean clearable, boolean isHighPriority,boolean isRing,
                                          boolean justOnce,boolean skipNotify) {
        if(!AppConfigManager.getInstance().isNormalMessageSwitch())
            return;
        Intent intent = new Intent(context, JumpActivity.class);
        intent.putExtra("TAG", tag);
        // The destination intent travels as an extra under this key, next to the tag, so every
        // notice opens JumpActivity first.
        intent.putExtra("anVtcF9pbnRlbnQ=", notifyIntent);
        if("unstable_ucall_notice_tag".equals(tag)){
            intent.putExtra("timestamp", DateUtils.getCurDateLong());
        }
        // A random request code makes each PendingIntent distinct, so FLAG_UPDATE_CURRENT cannot
        // overwrite the extras of an older notice whose intent differs only in extras.
        // FLAG_IMMUTABLE is added from API 23, where the flag exists.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        // All five terms must hold: the user's sound switch is on, a ring is requested without
        // justOnce, no desktop session is online, and the tag is neither of the two call tags. The
        // single & evaluates every term, so isMyDesktopOnLine is always called. Example: switch
        // on, isRing true, justOnce false, desktop offline and tag message_notice_tag give true.
        boolean ring = AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch()&
                (isRing && !justOnce)&
                !UserManager.getInstance().isMyDesktopOnLine()&
                !"vv_call_tag".equals(tag)&
                !"security_session_call_tag".equals(tag);
        // Vibration timing in milliseconds: wait 0, vibrate 200, pause 300, vibrate 200.
        long[] pattern = {0, 200, 300, 200};


        // There are only two channels: "imporatnt_channel_idtrue" for ringing notices and
        // "imporatnt_channel_idfalse" for silent ones, the pair that cleanStaleChannels keeps.
        String channelId="imporatnt_channel_id"+ring;
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance=NotificationManager.IMPORTANCE_LOW;
            // Ringing notices get high importance; silent ones use low importance.
            if (ring){
                importance=NotificationManager.IMPORTANCE_HIGH;

                try {
                    boolean hasRingTone=false;
                    boolean hasMessageChannelConfigs = false;
                    // Finds the first channel whose id contains the ringing id and checks whether
                    // it has a sound with a non-empty path. If that channel exists without a sound
                    // and the notice is a message or system notice, a RingtoneMissingEvent is sent
                    // and the post still goes ahead. Any failure in this check is printed and
                    // ignored.
                    for (Iterator<NotificationChannel> iterator = notificationManager.getNotificationChannels().iterator(); iterator.hasNext(); ) {
                        NotificationChannel notificationChannel1 = iterator.next();
                        if( notificationChannel1.getId().contains(channelId)) {
                            hasMessageChannelConfigs = true;
                            if (notificationChannel1.getSound() != null && !TextUtils.isEmpty(notificationChannel1.getSound().getPath())) {
                                hasRingTone = true;
                            }
                            break;
                        }
                    }
                    Log.i("NoticeManager", "ringtone is "+hasMessageChannelConfigs+"*"+hasRingTone+"*"+"message_notice_tag".equals(tag)+"*"+tag);
                    if(hasMessageChannelConfigs&&!hasRingTone&&("message_notice_tag".equals(tag)||"notification_notice_tag".equals(tag)))
                        EventBusUtils.sendEvent(new RingtoneMissingEvent());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // When the id already exists, the platform keeps most of the channel's stored
            // settings, such as its sound. The values below take full effect mainly when the
            // channel is first made.
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    ResourceUtils.getString(context, R.string.notice_channel), importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context, channelId);}
        else {
            // Below Android O the platform has no channels, so sound and priority come from the
            // builder instead.
            mBuilder = new NotificationCompat.Builder(context, "imporatnt_channel_id");

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setSmallIcon(R.drawable.ic_notification_small);
            mBuilder.setColorized(true);
            mBuilder.setColor(context.getResources().getColor(R.color.notification_bg));
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_logo_48x48);
            // Pre-O devices rank notices by builder priority, so every notice here gets the
            // maximum.
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setLargeIcon(largeIcon);
        // justOnce removes the ticker; it has already removed ringing in the ring expression.
        if (!justOnce) {
            mBuilder.setTicker(ticker);
        }

        // Default sound and vibration, with the pattern above, apply only when ringing. On O and
        // later the channel's own settings govern.
        if (ring) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            mBuilder.setVibrate(pattern);
        }

        mBuilder.setAutoCancel(autoCancel);
        mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        // A non-clearable notice gets FLAG_NO_CLEAR, so clear-all actions leave it in place.
        if (!clearable) notification.flags |= Notification.FLAG_NO_CLEAR;
        // Posting depends on tag and manufacturer, and message notices always go to BadgeManager.
        // On the one manufacturer string compared here, message notices go only to BadgeManager,
        // and other tags post unless skipNotify is set, without waking the screen. On every other
        // device any notice posts unless skipNotify is set, message notices included after the
        // badge update, and the screen is woken.
        if("message_notice_tag".equals(tag))
            BadgeManager.getSingleton().updateBadge(ContextBroadcaster.get(), notification);
        else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)&&!skipNotify)
            notificationManager.notify(tag, noticeId, notification);
        if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER))  {
            if(!skipNotify)
                notificationManager.notify(tag, noticeId, notification);
            GardeRexUtils.wakeScreen(context);
        }

    }

    /**
     * Builds and posts by the same rules as showNotification, but skips the normal-message switch
     * check and returns the built Notification. dispatchVoipCallNotify passes skipNotify true, so
     * nothing is posted and the caller gets the object. On devices outside the manufacturer check
     * the screen is still woken.
     */
    protected Notification buildNotification(String tag, int noticeId, Bitmap largeIcon, String title, String content,
                                    String ticker, Intent notifyIntent,
                                    boolean autoCancel, boolean clearable, boolean isHighPriority,boolean isRing,
                                    boolean justOnce,boolean skipNotify) {
        Intent intent = new Intent(context, JumpActivity.class);
        intent.putExtra("TAG", tag);
        intent.putExtra("anVtcF9pbnRlbnQ=", notifyIntent);
        if("unstable_ucall_notice_tag".equals(tag)){
            intent.putExtra("timestamp", DateUtils.getCurDateLong());
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, UUID.randomUUID().hashCode(), intent,
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                        : PendingIntent.FLAG_UPDATE_CURRENT);
        boolean ring = AppConfigManager.getInstance().getPrivacyMessageNoticeVoiceSwitch()&
                (isRing && !justOnce)&
                !UserManager.getInstance().isMyDesktopOnLine()&
                !"vv_call_tag".equals(tag)&
                !"security_session_call_tag".equals(tag);
        long[] pattern = {0, 200, 300, 200};


        String channelId="imporatnt_channel_id"+ring;
        NotificationCompat.Builder mBuilder = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance=NotificationManager.IMPORTANCE_LOW;
            if (ring){
                importance=NotificationManager.IMPORTANCE_HIGH;

                try {
                    boolean hasRingTone=false;
                    boolean hasMessageChannelConfigs = false;
                    for (Iterator<NotificationChannel> iterator = notificationManager.getNotificationChannels().iterator(); iterator.hasNext(); ) {
                        NotificationChannel notificationChannel1 = iterator.next();
                        if( notificationChannel1.getId().contains(channelId)) {
                            hasMessageChannelConfigs = true;
                            if (notificationChannel1.getSound() != null && !TextUtils.isEmpty(notificationChannel1.getSound().getPath())) {
                                hasRingTone = true;
                            }
                            break;
                        }
                    }
                    Log.i("NoticeManager", "ringtone is "+hasMessageChannelConfigs+"*"+hasRingTone+"*"+"message_notice_tag".equals(tag)+"*"+tag);
                    if(hasMessageChannelConfigs&&!hasRingTone&&("message_notice_tag".equals(tag)||"notification_notice_tag".equals(tag)))
                        EventBusUtils.sendEvent(new RingtoneMissingEvent());
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    ResourceUtils.getString(context, R.string.notice_channel), importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(pattern);
            notificationChannel.setShowBadge(true);
            notificationManager.createNotificationChannel(notificationChannel);
            mBuilder = new NotificationCompat.Builder(context, channelId);}
        else {
            mBuilder = new NotificationCompat.Builder(context, "imporatnt_channel_id");

        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder.setSmallIcon(R.drawable.ic_notification_small);
            mBuilder.setColorized(true);
            mBuilder.setColor(context.getResources().getColor(R.color.notification_bg));
        }else {
            mBuilder.setSmallIcon(R.drawable.ic_logo_48x48);
            mBuilder.setPriority(Notification.PRIORITY_MAX);
        }

        mBuilder.setContentTitle(title);
        mBuilder.setContentText(content);
        mBuilder.setLargeIcon(largeIcon);
        if (!justOnce) {
            mBuilder.setTicker(ticker);
        }

        if (ring) {
            mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
            mBuilder.setVibrate(pattern);
        }

        mBuilder.setAutoCancel(autoCancel);
        mBuilder.setContentIntent(pendingIntent);

        Notification notification = mBuilder.build();
        if (!clearable) notification.flags |= Notification.FLAG_NO_CLEAR;
        if("message_notice_tag".equals(tag))
            BadgeManager.getSingleton().updateBadge(ContextBroadcaster.get(), notification);
        else if ("Xiaomi".equalsIgnoreCase(Build.MANUFACTURER)&&!skipNotify)
            notificationManager.notify(tag, noticeId, notification);
        if (!"Xiaomi".equalsIgnoreCase(Build.MANUFACTURER))  {
            if(!skipNotify)
                notificationManager.notify(tag, noticeId, notification);
            GardeRexUtils.wakeScreen(context);
        }
        // Returned whether or not it was posted.
        return notification;

    }

    /**
     * Posts a system notice for chatMessage's notification bean. NotificationManger's companion
     * instance gives the title for the bean's type and a hint text, which serves as both content
     * and ticker. The notice is auto-cancelled and clearable, and rings when isRing and the
     * conditions in showNotification allow. Its tag and id match clearNotificationMessageNotify.
     */
    public void dispatchNotificationNotify(ChatMessage chatMessage,boolean isRing) {
        if (AKApplication.isAppInBackground) AKPushManager.PushManagerHolder.getInstance().onlineStatusAway();
        Intent intent = null;
        intent = new Intent(context, NotificationListActivity.class);
        NotificationBean bean=chatMessage.getNotificationBean();
        String type=bean.getNotificationType();
        NotificationManger.Companion companion = NotificationManger.Companion;
        String ticker=companion.getInstance().getSystemNoticeTile(type);
        String content=companion.getInstance().parseNotificationBean2Hint(bean,type,false);
        Bitmap b= ImageUtil.localDrawableToBitmap(context, R.drawable.ic_session_notice);
        // CLEAR_TOP brings a running NotificationListActivity forward and closes the activities
        // above it, instead of stacking a second copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bitmap largeIcon=b;
        intent.putExtra("notice_content_intent_flag", true);
        showNotification("notification_notice_tag", 9, largeIcon, ticker, content, content, intent, true, true, false,isRing,false,false);

        if (b!=null&&!b.isRecycled())
            b.recycle();
    }

    /**
     * Returns the new row id, or -1 when no helper is set. A failed insert also gives -1, which is
     * the value saveNotice tests.
     */
    public long insert(String tableName, ContentValues values) {
        if (dbHelper != null)
            return dbHelper.insert(tableName, values);
        else {
            Log.w("NoticeManager", "db helper is null,insert failed");
            return -1;
        }
    }

    /**
     * Returns the number of rows changed, or -1 with no helper; callers that only log the count
     * then log -1.
     */
    public int update(String tableName, ContentValues values, String where, String[] args) {
        if (dbHelper != null)
            return dbHelper.update(tableName, values, where, args);
        else {
            Log.w("NoticeManager", "db helper is null,update failed");
            return -1;
        }
    }

    /**
     * Applies a list of values under one where clause with a list of args.
     * markBatchAddRequestComplete builds both lists with one entry per JID, in the same order.
     * Returns null with no helper.
     */
    public int[] updateBatch(String tableName, ArrayList<ContentValues> values, String where, ArrayList<String[]> args) {
        if (dbHelper != null)
            return dbHelper.update(tableName, values, where, args);
        else {
            Log.w("NoticeManager", "db helper is null,update failed");
            return null;
        }
    }

    /**
     * Gives 0 with no helper, the same result as an id that matches nothing.
     */
    public int updateById(String tableName, String id, ContentValues values) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "update by id failed for null db helper,table:" + tableName + ",id:" + id + ",values:" + values);
            return 0;
        }
        return dbHelper.updateById(tableName, id, values);
    }

    /**
     * Returns the number of rows deleted, or 0 with no helper.
     */
    public int deleteByCondition(String tableName, String where, String[] args) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "delete by condition is failed for null db helper");
            return 0;
        }
        return dbHelper.deleteByCondition(tableName, where, args);
    }

    /**
     * Removes every join-request notice for this group, whatever its status.
     */
    public void deleteHandlingGroupRequest(String groupId){
        deleteByCondition("im_notice","with=? and type=?",new String[]{groupId,"group_request_notify_2"});
    }

    /**
     * Hands the id list to the helper under one where clause; does nothing with no helper.
     */
    public void deleteByConditions(String tableName, String where, List<String> ids) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "delete  by conditions failed for null db helper,table:" + tableName);
            return;
        }
        dbHelper.deleteByConditions(tableName, where, ids);
    }

    /**
     * A null or empty JID deletes nothing and returns 0, instead of matching rows whose with is
     * empty.
     */
    public int delNoticeByWith(String with) {
        String whereArgs[] = new String[1];
        if (ChatDataUtils.empty(with)) return 0;
        whereArgs[0] = with;
        return deleteByCondition("im_notice", "with=?", whereArgs);
    }

    /**
     * Returns null with no helper; otherwise rowMapper turns the row into T.
     */
    public <T> T queryForObject(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "query for obj failed for null db helper,sql:" + sql + ",args:" + args);
            return null;
        }
        return dbHelper.queryForObject(rowMapper, sql, args);
    }

    /**
     * Returns null, not an empty list, when no helper is set.
     */
    public <T> List<T> queryForList(DataBaseHelper.RowMapper<T> rowMapper, String sql, String[] args) {
        if (dbHelper == null) {
            Log.w("NoticeManager", "queryForList is failed for null db helper");
            return null;
        }
        return dbHelper.queryForList(rowMapper, sql, args);
    }

    /**
     * Must be called before any notice is read or written. It does not close a helper set earlier.
     */
    public void init(DataBaseHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    /**
     * True when a pending (wait_handle) request by uid for this group is already stored;
     * onGroupJoinRequest uses this to avoid a second row. Hidden notices count too.
     */
    public boolean isSomebodyRequestJoinTheGroup(String groupJID,String uid) {
        String sql = "SELECT * FROM im_notice WHERE src=? AND with=? AND status=? ";
        Notice notice = queryForObject((cursor, i) -> mapRequestNotice(cursor, i), sql, new String[]{uid,groupJID, "wait_handle"});
        return notice != null;
    }

    /**
     * Row mapper for isSomebodyRequestJoinTheGroup; the row index is not used.
     */
    private Notice mapRequestNotice(Cursor cursor, int i) {
        return cursorToNotice(cursor);
    }

    public User getmCurrentCallUser() {
        return aim_user;
    }

    /**
     * Builds the text for a group request notice from its status; wait_reply gives the requested
     * text. For allow_join_group_1 and reject_join_group_1, the sentence starts with the owner
     * nickname from the addtional JSON when that parses to an object, and with the
     * owner-or-manager text otherwise. Any other status, or a null notice, gives null.
     */
    public String generateGroupRequestNotifyContent(Notice notice){
        String content = null;
        if(notice == null)
            return content;
        String status = notice.getStatus();
        if("wait_reply".equals(status)){
            content = ChatDataUtils.getStrByResId(R.string.notice_content_group_requested);
        } else {
            JSONObject jsonObject = JSON.parseObject(notice.getAddtional());
            String ownerNickname = ChatDataUtils.getStrByResId(R.string.owner_or_manager);
            if(jsonObject!=null){
                ownerNickname = jsonObject.getString("ownernickname");
            }
            if("allow_join_group_1".equals(status)){
                content = ownerNickname + ChatDataUtils.getStrByResId(R.string.xx_agree_your_join_request);
            } else if("reject_join_group_1".equals(status)){
                content = ownerNickname + ChatDataUtils.getStrByResId(R.string.xx_reject_your_join_request);
            }
        }

        return content;
    }

    @SuppressLint("CheckResult")
    public void refreshAddRequestAfterSubscribed(String mJid) {
        // A zero-delay timer on the io scheduler only moves the update off the caller's thread;
        // the emitted tick is ignored. The subscription is not kept, so it cannot be cancelled.
        Observable.timer(0,TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> markAddRequestComplete(mJid,aLong));
    }
    @SuppressLint("CheckResult")
    public void refreshBatchAddRequestAfterSubscribed(List<String> jidList){
        // Same as above, for several JIDs in one batch.
        Observable.timer(0,TimeUnit.MILLISECONDS, Schedulers.io()).subscribe(aLong -> markBatchAddRequestComplete(jidList,aLong));
    }

    /**
     * Closes this JID's pending add requests: status add_request becomes complete and the notice
     * is marked read. The notice screens are then told to refresh, even when no row changed.
     */
    private void markAddRequestComplete(String mJid,Long aLong){
        ContentValues values = new ContentValues();
        values.put("status","complete");
        values.put("readStatus","read");
        update("im_notice",values,"with = ? AND status=?",
                new String[]{mJid,"add_request"});
        ContextBroadcaster.sendRefreshNoticeBroadcast();
    }

    /**
     * Builds one values set and one args pair per JID and sends them as one batch under the same
     * where clause. An empty list still triggers the refresh broadcast.
     */
    private void markBatchAddRequestComplete(List<String> jidList,Long aLong){
        ArrayList<ContentValues> valueList= new ArrayList<>();
        ArrayList<String[]> argList = new ArrayList<>();
        for(String jid:jidList){
            String[] args = new String[]{jid,"add_request"};
            ContentValues values = new ContentValues();
            values.put("status","complete");
            values.put("readStatus","read");
            argList.add(args);
            valueList.add(values);
        }
        updateBatch("im_notice",valueList, "with = ? AND status=?", argList);
        ContextBroadcaster.sendRefreshNoticeBroadcast();
    }

    /**
     * A subscription request from a user who is not a contact: kept as a pending add-friend
     * notice (a repeated request renews its note and time), told to the contact screens, and
     * shown as a notification that opens the notice.
     */
    public void onFriendRequest(String jid, String tips) {
        // Without a helper or a JID, the request is dropped with no log.
        if (dbHelper == null || TextUtils.isEmpty(jid)) return;
        String id = null;
        List<Notice> old = getNoticeByWith(jid);
        if (old != null) {
            // When several pending add-request notices exist, the last one in query order is
            // reused.
            for (Notice n : old) {
                if ("add_friend_notify".equals(n.getType()) && "add_request".equals(n.getStatus())) id = n.getId();
            }
        }
        // A repeat request updates content and time in place, so no NEW_NOTICE broadcast is sent;
        // only a fresh row gets one, through saveNotice.
        if (id != null) {
            updateContentById(id, tips);
            updateTimeById(id, DateUtils.getCurDateStr());
        } else {
            // The title is the part of the JID before the first "@". A failed insert stops before
            // any broadcast or notice.
            long row = saveNotice(newNotice(jid, jid.split("@")[0], "add_friend_notify", "add_request", tips));
            if (row == -1) return;
            id = String.valueOf(row);
        }
        context.sendBroadcast(new Intent(BroadcastActions.ACTION_SUBSCRIPTION));
        Intent intent = new Intent(context, ak.im.ui.activity.NoticeDetailActivity.class);
        intent.putExtra("intent_notice_id", id);
        String ticker = jid.split("@")[0] + " " + ResourceUtils.getString(context, app.im.R.string.notice_content_add_request);
        // Posted as group_notice_tag id 1, with no large icon, auto-cancelled and asking to ring.
        // The intent opens the notice by its row id.
        showNotification("group_notice_tag", 1, null, ResourceUtils.getString(context, app.im.R.string.friend_notify),
                ticker, ticker, intent, true, true, false, true, false, false);
    }

    /** A new notice, shown and unread, stamped now. */
    private static Notice newNotice(String with, String title, String type, String status, String content) {
        // src, addtional and avatar_url stay unset, and saveNotice stores them as null.
        Notice notice = new Notice();
        notice.setWith(with);
        notice.setTitle(title);
        notice.setType(type);
        notice.setStatus(status);
        notice.setDispStatus("display");
        notice.setReadStatus("unread");
        notice.setTimestamp(DateUtils.getRightTime());
        notice.setTime(DateUtils.getCurDateStr());
        notice.setContent(content);
        return notice;
    }

    /**
     * A request to join a group that this account runs, as the server's notice tells it (the
     * group's JID, who asks and the note): kept as the group's notice that waits for an answer,
     * unless one waits already, and shown as a notification that opens it. False for any other notice.
     */
    public boolean onGroupJoinRequest(String body) {
        JSONObject n;
        try {
            // Text that is not valid JSON makes the method return false, so the caller handles the
            // notice elsewhere.
            n = JSON.parseObject(body);
        } catch (Exception e) {
            return false;
        }
        // Any other notification type also returns false. From here on the notice counts as
        // handled, and true is returned even when nothing is stored.
        if (n == null || !"mucroom_join_request".equals(n.getString("notificationType"))) return false;
        String group = n.getString("mucroom");
        // The requester's JID is turned into a user name, which is stored as src and used in the
        // title.
        String uid = UserManager.getInstance().getUserNameByJid(n.getString("requester"));
        // No helper, a missing group or requester, or a request from the same user already pending
        // ends here, without a second row or notice.
        if (dbHelper == null || TextUtils.isEmpty(group) || TextUtils.isEmpty(uid) || isSomebodyRequestJoinTheGroup(group, uid)) return true;
        String title = uid + " " + ChatDataUtils.getStrByResId(R.string.notice_content_group_requested);
        Notice notice = newNotice(group, title, "group_request_notify_2", "wait_handle", n.getString("tips"));
        notice.setSrc(uid);
        long row = saveNotice(notice);
        if (row == -1) return true;
        Intent intent = new Intent(context, ak.im.ui.activity.NoticeDetailActivity.class);
        intent.putExtra("intent_notice_id", String.valueOf(row));
        // Ticker and text are the title plus the server's subject field.
        String ticker = title + ": " + n.getString("subject");
        // Uses id 2 under group_notice_tag, so it does not replace the friend-request notice on id
        // 1.
        showNotification("group_notice_tag", 2, null, ResourceUtils.getString(context, app.im.R.string.group_notify),
                ticker, ticker, intent, true, true, false, true, false, false);
        return true;
    }

    /**
     * The owner's answer to a request to join the group, from its notice: "allow" adds the one who
     * asked to the group; the notice then keeps the answer.
     */
    public void answerGroupJoinRequest(Notice notice, String operation) {
        // Only a pending join-request notice is answered; anything else returns without change.
        if (notice == null || !"group_request_notify_2".equals(notice.getType()) || !"wait_handle".equals(notice.getStatus())) return;
        boolean allow = "allow".equals(operation);
        if (allow) {
            // Invites the requester (src) into the group named by with. Any result other than
            // "success" is shown as a toast, and the notice stays pending so it can be answered
            // again.
            String result = GroupManager.getInstance().inviteMemberIntoExistGroup(notice.getWith(), java.util.Collections.singletonList(notice.getSrc()));
            if (!"success".equals(result)) {
                EventBusUtils.sendEvent(app.event.ToastEvents.newToastEvent(result));
                return;
            }
        }
        // The _2 statuses record the owner's answer. updateStatusById broadcasts
        // NOTICE_STATUS_CHANGED before the event below goes out.
        updateStatusById(notice.getId(), allow ? "allow_join_group_2" : "reject_join_group_2");
        EventBusUtils.sendEvent(new app.event.NoticeChangedEvent());
    }
}
