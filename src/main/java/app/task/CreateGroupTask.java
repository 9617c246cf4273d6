/*
 * Creates a group in the background from User objects or user names, then writes a local tip
 * message saying the user created it. On the UI thread it either opens the group chat, carrying a
 * forwarded, shared or hint message, or passes the new Group to a listener when dontGo is set. The
 * caller can also have the activity finished. The constructor used decides which inputs are set.
 * createGroup asks for a "forwardmsg" group whenever content is to be carried. A result containing
 * "@conference." counts as the new group's name; anything else is an error text.
 */
package app.task;

import app.im.R;
import ak.im.module.ChatMessage;
import ak.im.module.Group;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.ui.activity.GroupChatActivity;
import ak.im.ui.activity.IBaseActivity;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.FileUtil;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import ak.im.utils.EventBusUtils;

import app.im.ContextBroadcaster;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import app.event.ToastEvents;
import event.GroupCreatedEvent;

import group.GroupCreateListener;

import java.util.ArrayList;
import java.util.List;

/**
 * 创建群组的逻辑
 */

public class CreateGroupTask extends AsyncTask<String,Integer,String> {
    /**
     * Raw list of user names, filled by every constructor except the one taking User objects.
     */
    ArrayList userList;
    ArrayList<ChatMessage> messages=null;
    private ChatMessage message = null;
    private boolean finishActivity;

    private IBaseActivity activity;
    private String purpose = null;
    private String text;
    private Uri uri = null;//用于外部应用分享
    private Intent intent;
    private GroupCreateListener listener = null;
    /**
     * When true the result goes to listener instead of opening the chat; set by the listener
     * constructor or setDontGo.
     */
    private boolean dontGo = false;
    private List<User> users;

    /**
     * The only constructor that fills users, which createGroup checks before userList.
     */
    public CreateGroupTask(IBaseActivity act, List<User> users, ArrayList<ChatMessage> msgs, boolean finishActivity){
        this.activity = act;
        this.users = users;
        this.messages =msgs;
        this.finishActivity = finishActivity;

    }

    public CreateGroupTask(IBaseActivity act, ArrayList<String> userlist, boolean finishActivity,
                           ArrayList<ChatMessage> msgs){ //创建群组
        this.activity = act;
        this.userList =userlist;
        this.messages =msgs;
        this.finishActivity = finishActivity;
    }

    public CreateGroupTask(IBaseActivity act,ArrayList<String> users,String purpose, boolean finishActivity, Intent intent){
        this.activity = act;
        this.userList = users;
        this.purpose = purpose;
        this.finishActivity = finishActivity;
        this.intent =intent;
    }

    public CreateGroupTask(IBaseActivity act, ArrayList<String> userlist, ChatMessage msg,
                           boolean finishActivity){
        this.activity = act;
        this.userList =userlist;
        this.message = msg;
        this.finishActivity = finishActivity;
    }

    public CreateGroupTask(IBaseActivity act, ArrayList<String> userlist, ChatMessage msg,
                           boolean finishActivity,GroupCreateListener listener){
        this.activity = act;
        this.userList =userlist;
        this.message = msg;
        this.finishActivity = finishActivity;
        this.listener = listener;
        dontGo = true;
    }

    public CreateGroupTask(IBaseActivity act, ArrayList<String> userlist, Uri uri,
                           String text,boolean finishActivity,Intent intent) {
        this.activity = act;
        this.userList =userlist;
        this.uri = uri;
        this.text = text;
        this.finishActivity = finishActivity;
        this.intent = intent;
    }


    protected void onProgressUpdated(Integer... progress) {
    }

    /**
     * With users set, the group is created from User objects, and message is not checked on that
     * path. Otherwise the names in userList are used. In both cases any content to carry (message,
     * messages or uri) switches the purpose from "" to "forwardmsg".
     */
    protected String createGroup(String... groupname) {
        String ret;
        Thread.currentThread().setName("create-group-task");
        if(users!=null){
            if(messages ==null && uri==null){
                ret = GroupManager.getInstance().createOneGroupByUserObj(users,"");
            }else{
                //create group, send history message
                ret = GroupManager.getInstance().createOneGroupByUserObj(users,"forwardmsg");
            }
        }else {
            if (message == null && messages==null && uri==null){
                ret = GroupManager.getInstance().createOneGroup(userList, "");
            }else{
                ret = GroupManager.getInstance().createOneGroup(userList, "forwardmsg");
            }
        }
        // On success a GroupCreatedEvent is posted, and the tip is stored as a received message
        // timed 30 s before the current time: 1,000,000 ms gives 970,000 ms.
        if(ret.contains("@conference.")){
            EventBusUtils.sendEvent(new GroupCreatedEvent(ret));
            String group = GroupManager.getInstance().getSimpleNameByGroupname(ret);
            Group gobj = GroupManager.getInstance().getGroupBySimpleName(group);
            String content = StringUtils.generateGroupTipsContent(R.string.you_create_group, gobj.getNickName(), null, null);
            long time = DateUtils.getRightTime() - 30 * 1000L;
            MessageManager.getInstance().generateOneTipsMessage(
                    StringUtils.getJidByName(gobj.getOwner()), gobj.getName(), "group",
                    "recv_message", time, content,false);
        }
        return ret;
    }

    @Override
    protected String doInBackground(String... params) {
        return createGroup(params);
    }

    protected void onGroupCreated(final String retGroupname) {
        super.onPostExecute(retGroupname);
        Log.i("CreateGroupTask","needFinish onPostExecute: "+this.finishActivity);
        if(retGroupname.contains("@conference.")){
            Intent intent = new Intent();
            intent.setClass(activity.getContext(), GroupChatActivity.class);
            intent.putExtra("message.prop.chattype", "group");
            intent.putExtra("aim_group", retGroupname);
            intent.putExtra("purpose",this.purpose);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("start_mode_key",AKeyManager.isSecurity());
            // Choice of hint message: the share purpose wins, then a single message (also kept in
            // the temporary store), then a shared uri. For the single message hintMsg stays null,
            // so the listener later gets the one-argument onSuccess.
            ChatMessage hintMsg = null;
            if("me.chatbot.ak_share_action".equals(this.purpose)){
                hintMsg = GardeRexUtils.
                        generateAKShareMsgByIntent(retGroupname,"group", this.intent);
                intent.putExtra("message.im.key", hintMsg);
            }else if(this.message != null){
                intent.putExtra("message.im.key", this.message);
                MessageManager.addOneMsgIntoTmp(this.message);
            }else if(this.uri!=null){
                String path = FileUtil.getPath(ContextBroadcaster.get(),this.uri);
                hintMsg = GardeRexUtils.
                        generateChatMessageByShareContent(this.text,path,retGroupname,
                                "group",this.intent);
                intent.putExtra("message.im.key", hintMsg);
            }
            // The forwarded array is added in addition to any single hint message.
            if(messages!=null){
                intent.putExtra("message.im.key.array", messages);
            }
            if(dontGo&&listener!=null){
                String groupName = GroupManager.getInstance().getSimpleNameByGroupname(retGroupname);
                Group group = GroupManager.getInstance().getGroupBySimpleName(groupName);
                // If the group cannot be found, the method returns after the toast, so
                // finishActivity and the progress dialog dismissal are skipped.
                if(group==null){
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.create_group_fail)));
                    return;
                }
                if(hintMsg!=null) {
                    listener.onSuccess(group,hintMsg);
                }else{
                    listener.onSuccess(group);
                }
            }else{
                activity.getActivity().startActivity(intent);
            }
        }else {
            // "group_create_fail" and an empty result both show the generic failure text; any
            // other text is shown as it is.
            if ("group_create_fail".equals(retGroupname)) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.create_group_fail)));
            }else if(TextUtils.isEmpty(retGroupname)){
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.create_group_fail)));
            }else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(retGroupname));
            }
        }
        // Only runs on failure in listener mode, after the toast above.
        if(dontGo && !retGroupname.contains("@conference.")){
            if(listener!=null){
                listener.onFailed();
            }
        }
        // The calling activity gets result code -2 before it finishes.
        if (finishActivity){
            activity.getActivity().setResult(-2);
            activity.getActivity().finish();
        }
        try {
            activity.dismissPGDialog();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the activity's progress dialog, which onGroupCreated dismisses at the end.
     */
    protected void onPreExecute() {
        activity.showPGDialog(ResourceUtils.getString(activity.getContext(),
                R.string.please_wait),
                ResourceUtils.getString(activity.getContext(), R.string.creating_group));
        super.onPreExecute();

    }

    protected void onProgressUpdate(Integer... progress) {
        onProgressUpdated(progress);
    }

    protected void onPostExecute(final String retGroupname) {
        onGroupCreated(retGroupname);
    }

    /**
     * The setters only take effect if called before the task runs, since onGroupCreated reads
     * these fields.
     */
    public boolean isDontGo() {
        return dontGo;
    }

    public void setDontGo(boolean dontGo) {
        this.dontGo = dontGo;
    }

    public void setPurpose(String purpose) {
        this.purpose = purpose;
    }

    public void setListener(GroupCreateListener listener) {
        this.listener = listener;
    }
}
