/*
 * Turns push payloads into a pending chat target and opens it. handleHuaWeiPushEvent parses the
 * payload as a JSON array or object to get a type and body. handleIntent maps the type to a
 * ChatIntent stored as the current one, or hands VoIP, MCU and unstable pushes to their managers.
 * It then starts the app's launcher when the app has not logged in, or calls handleChatIntent,
 * which starts the matching chat activity from the top activity.
 */
package ak.im.sdk.manager;

import ak.application.AKApplication;
import ak.im.ui.activity.AKeyLauncherActivity;
import ak.im.ui.activity.ApprovalNotificationActivity;
import ak.im.ui.activity.ChatActivity;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.utils.Log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.xiaomi.mipush.sdk.NotificationClickedActivity;

import java.util.HashMap;

import org.pjsip.pjsua2.app.VoIpManager;

/**
 * A single-constant enum, so Singleton is the only instance and getSingleton returns it.
 */
public enum IntentManager {
    Singleton;

    //for push使用
    public static boolean intentFromOutside = false;
    private String logTag = "IntentManager";

    /**
     * The pending target written by handleIntent and read by handleChatIntent. It stays set until
     * a chat activity is started from an activity other than the launcher.
     */
    private ChatIntent currentChatIntent;


    public static IntentManager getSingleton() {
        return Singleton;
    }

    public void checkAVPushIntent() {
        VoIpManager.getInstance().checkMCUPush();
    }

    public ChatIntent getCurrentChatIntent() {
        return currentChatIntent;
    }

    /**
     * Does nothing without a pending intent or a top activity. Otherwise the stored chat type
     * picks the activity and its extras.
     */
    public void handleChatIntent() {
        ChatIntent intent = getCurrentChatIntent();
        if (intent == null) {
            Log.w(logTag, "current a-key intent is null");
        } else {
            Activity curActivity = AKApplication.getTopActivity();
            if (curActivity == null) {
                Log.w(logTag, "handle chat intent failed for empty activity");
                return;
            }
            Intent i = null;
            String type = (String) intent.data.get("message.prop.chattype");
            Log.debug(logTag, "type is " + type);
            if ("group".equals(type)) {
                i = new Intent(curActivity, GroupChatActivity.class);
                i.putExtra("aim_group", (String) intent.data.get("aim_group"));
            } else if ("single".equals(type)) {
                i = new Intent(curActivity, ChatActivity.class);
                i.putExtra("aim_user", (String) intent.data.get("aim_user"));
            } else if ("feedback".equals(type)) {
                i = new Intent(curActivity, ChatActivity.class);
                i.putExtra("aim_user", (String) intent.data.get("aim_user"));
            } else if ("channel".equals(type)) {
                i = new Intent(curActivity, ChatActivity.class);
                String c = (String) intent.data.get("aim_user");
                // Channel and bot targets keep only the part before "@", e.g. "c1@host" becomes
                // "c1"; single and feedback targets pass the stored value unchanged.
                String[] personInfo = c.split("@");
                i.putExtra("aim_user", personInfo[0]);
            } else if ("bot".equals(type)) {
                i = new Intent(curActivity, ChatActivity.class);
                String c = (String) intent.data.get("aim_user");
                String[] personInfo = c.split("@");
                i.putExtra("aim_user", personInfo[0]);
            } else if ("approval_notice".equals(type)) {
                // Approval notices open their own screen and get no target extra.
                i = new Intent(curActivity, ApprovalNotificationActivity.class);
            } else {
                Log.w(logTag, "illegal chat type ignore it");
                return;
            }
            i.putExtra("start_mode_key", AKeyManager.isSecurity());
            i.putExtra("message.prop.chattype", type);
            curActivity.startActivity(i);
            boolean isLauncher = curActivity instanceof AKeyLauncherActivity;
            Log.i(logTag, "we start a chat activity " + isLauncher + ",name is " + curActivity.getLocalClassName());
            // When the top activity is AKeyLauncherActivity the intent is kept, so a later call
            // can open the chat again.
            if (!isLauncher) {
                setCurrentChatIntent(null);
            }
        }
    }

    /**
     * 解析推送数据（JSON数组或JSON对象）并分发处理
     */
    public void handleHuaWeiPushEvent(Context context, String the) {
        Log.i(logTag, "check data:" + the);
        String type = "";
        JSONObject obj = null;
        try {
            // The array form is tried first. The last element with asim_message_type sets the
            // type, and the first element with a non-null asim_message_body supplies the body.
            JSONArray ja = JSON.parseArray(the);
            // A parse failure or an empty array falls through to the object form. Any exception in
            // this block is discarded, and intentFromOutside is set only on this array path.
            if (ja != null && ja.size() > 0) {
                intentFromOutside = true;
                for (int i = 0; i < ja.size(); i++) {
                    JSONObject jo = (JSONObject) ja.get(i);
                    if (jo.containsKey("asim_message_type")) {
                        type = jo.getString("asim_message_type");
                    }
                    if (obj == null) {
                        obj = jo.getJSONObject("asim_message_body");
                    }
                }
                IntentManager.getSingleton().handleIntent(context, type, obj);
                return;
            }
        } catch (Exception e) {
        }

        try {
            // Reached when the array path did not return; a failure here is logged and nothing is
            // handled.
            JSONObject ja = JSON.parseObject(the);
            if (ja.containsKey("asim_message_type")) {
                type = ja.getString("asim_message_type");
            }
            if (obj == null) {
                obj = ja.getJSONObject("asim_message_body");
            }
            IntentManager.getSingleton().handleIntent(context, type, obj);
        } catch (Exception e) {
            Log.w(logTag, "handle push data failed:" + e.getMessage());
        }
    }


    /**
     * Defaults isCheckLauncher to true, so the launcher is not started again while other
     * activities exist.
     */
    public void handleIntent(Context context, String type, JSONObject ob) {
        handleIntent(context,type,ob,true);
    }

    public void setCurrentChatIntent(ChatIntent chatIntent) {
        this.currentChatIntent = chatIntent;
    }

    /**
     * @param type             asim_message_type
     * @param ob               asim_message_body的数值
     * @param isCheckLauncher 已有界面时是否不再启动Launcher
     */
    public void handleIntent(Context context, String type, JSONObject ob, boolean isCheckLauncher) {
        // Each chat type fills data with the target and chat type and stores the result as the
        // current intent.
        ChatIntent chatIntent = new ChatIntent();
        try {
            if ("single_chat_message".equals(type)) {
                //chat data
                String sender = ob.getString("sender");
                // A sender without a domain gets the XMPP domain appended, e.g. "u1" becomes "u1@"
                // plus that domain.
                if (TextUtils.isEmpty(sender) || (!sender.contains("@"))) {
                    sender = sender + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();
                }
                chatIntent.purpose = chatIntent.chatPurpose;
                chatIntent.data.put("aim_user", sender);
                chatIntent.data.put("message.prop.chattype", "single");
                setCurrentChatIntent(chatIntent);
            } else if ("bot_chat_message".equals(type)) {
                String sender = ob.getString("sender");
                chatIntent.purpose = chatIntent.chatPurpose;
                chatIntent.data.put("aim_user", sender);
                chatIntent.data.put("message.prop.chattype", "bot");
                setCurrentChatIntent(chatIntent);
            } else if ("channel_chat_message".equals(type)) {
                String sender = ob.getString("sender");
                chatIntent.purpose = chatIntent.chatPurpose;
                chatIntent.data.put("aim_user", sender);
                chatIntent.data.put("message.prop.chattype", "channel");
                setCurrentChatIntent(chatIntent);
            } else if ("group_chat_message".equals(type)) {
                //chat data
                String groupId = ob.getString("group") + "@" + AppConfigManager.getInstance().getServer().getXmppDomain();

                chatIntent.purpose = chatIntent.chatPurpose;
                chatIntent.data.put("aim_group", groupId);
                chatIntent.data.put("message.prop.chattype", "group");
                setCurrentChatIntent(chatIntent);
            } else if ("voip_invite".equals(type)) {
                // The VoIP, MCU and unstable branches never call setCurrentChatIntent, so an
                // earlier pending chat intent is left in place.
                chatIntent.purpose = chatIntent.voipPurpose;
                VoIpManager manager = VoIpManager.getInstance();
                manager.handleVoIPPushMessage(ob);
            } else if ("mcu_invite".equals(type)) {
                chatIntent.purpose = chatIntent.mcuPurpose;
                VoIpManager.getInstance().handleMCUPushMessage(ob);
            } else if ("unstable_chat_message_invite".equals(type)) {
                chatIntent.purpose = chatIntent.unstablePurpose;
                UnstableChatManager.getIntance().handleUnstablePushMessage(ob);
            } else if ("notification_chat_message".equals(type)) {
                chatIntent.purpose = chatIntent.chatPurpose;
                chatIntent.data.put("message.prop.chattype", "approval_notice");
                setCurrentChatIntent(chatIntent);
            } else if ("feedback_chat_message".equals(type)) {
                String sender = ob.getString("sender");
                String feedbackUserId = UserManager.getFeedBackWithByJid(sender);
                chatIntent.purpose = chatIntent.chatPurpose;
                chatIntent.data.put("aim_user", feedbackUserId);
                chatIntent.data.put("message.prop.chattype", "feedback");
                setCurrentChatIntent(chatIntent);
            }
        } catch (Exception e) {
            // A failure while reading the body is only printed; the launch or open step below
            // still runs.
            e.printStackTrace();
        }
        int activityCount = AKApplication.getAkeyActivityCount();
        Log.i(logTag, "receive push with:" + type + ",obj:" + ob + ",c:" + activityCount);
        // Before login the pending intent is only stored; it is not opened here.
        if (!AKApplication.isAppHadLogin()) {
            //只有一个界面且为NotificationClickedActivity时，需要启动launcher
            boolean needToLaunch = false;
            // Example: a single open activity that is a NotificationClickedActivity still starts
            // the launcher. With two activities and isCheckLauncher true, the method returns
            // without starting it.
            if (activityCount == 1) {
                Activity activity = AKApplication.getActivityList().get(0).get();
                if (activity instanceof NotificationClickedActivity) {
                    needToLaunch = true;
                }
            }
            //已有界面时不需要再打开launcher
            if ((activityCount > 0) && (!needToLaunch) && isCheckLauncher) {
                Log.w(logTag, "do not need start launcher again");
                return;
            }

            //没有登录
            Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            if (i == null) {
                Log.w(logTag, "i is null so return");
                return;
            }
            // Clears activities above the launcher and allows starting it from a non-activity
            // context.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setAction(Intent.ACTION_MAIN);
            i.addCategory(Intent.CATEGORY_LAUNCHER);
            context.startActivity(i);
        } else {
            // Once logged in, the pending chat is opened at once on top of the current activity.
            handleChatIntent();
        }
    }


    /**
     * Holds one push target: purpose takes one of the static purpose strings, and data holds
     * "aim_user" or "aim_group" plus "message.prop.chattype".
     */
    public static class ChatIntent {
        public static String chatPurpose = "chat";
        public static String voipPurpose = "voip";
        public static String mcuPurpose = "mcu";
        public static String unstablePurpose = "unstable";

        /**
         * 意图的用途：chat、voip、mcu、unstable
         */
        public String purpose;
        /**
         * A raw map, so readers cast the values to String.
         */
        public HashMap data;

        public ChatIntent() {
            data = new HashMap();
        }

        @Override
        public String toString() {
            return "AKeyIntent{" +
                    "purpose='" + purpose + '\'' +
                    ", data=" + data +
                    '}';
        }
    }
}
