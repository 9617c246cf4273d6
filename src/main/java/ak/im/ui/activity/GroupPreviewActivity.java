/*
 * Shows a group's profile (avatar, nickname, owner, announcement, id) and lets the user ask to
 * join it. Group data is taken from GroupManager's temp group cache, or fetched from the server
 * when missing, and refreshGroupInfo then fills the views and enables the click handlers. A join
 * request goes from the join button to TipsInputActivity, back through onActivityResult, then onto
 * EventBus as a JoinGroupRequestEvent stamped with requestTime. The async handler sends it and
 * posts the result back to the main-thread handler, which closes the screen. A receiver active
 * between onResume and onPause refreshes the view on group changes and closes the screen when a
 * call is destroyed.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.UnStableCallInfo;
import ak.im.module.User;
import ak.im.receiver.UnStableChatStatusReceiver;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import im.ui.view.CircleImageView;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.im.BroadcastActions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import event.JoinGroupResultEvent;
import app.event.NoticeChangedEvent;
import event.JoinGroupRequestEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

import display.DisplayNameUtil;

public class GroupPreviewActivity extends SwipeBackActivity {
    private ImageView securityImage;
    private CircleImageView avatarImage;
    private Group group;
    private TextView nickNameText;
    private TextView ownerText;
    private TextView descriptionText;
    private TextView akeyIdText;
    private Button requestJoinButton;

    /**
     * Handles the two actions registered in onResume: a call-state change can close the screen,
     * and any other action (group info changed) redraws the group data.
     */
    private BroadcastReceiver groupInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            //刷新群信息
            String action = intent.getAction();
            Log.i("GroupPreviewActivity","refresh group info,action:"+action);
            if (action.equals(BroadcastActions.UNSTABLE_CALL_STATE)) {
                UnStableCallInfo unstableCallInfo = intent.getParcelableExtra(UnStableChatStatusReceiver.EXTRA_UNSTABLE_CALL_INFO);
                // The call info extra may be absent; such a broadcast is ignored rather than
                // treated as a refresh.
                if(unstableCallInfo == null){
                    return;
                }
                // Only the "callstate_destroy" state closes the screen; every other call state
                // leaves it open.
                if(unstableCallInfo.getState().equals("callstate_destroy")){
                    //通话结束时关闭
                    finish();
                }
            }else {
                // The group is still null while the server query started by initData is pending,
                // so only the nickname drawables are reset in that case.
                if (group != null) {
                    refreshGroupInfo();
                }
                refreshNickNameDrawables();
            }
        }
    };

    /**
     * Timestamp of the join request this screen last sent, or -1 before any was sent. Both
     * EventBus handlers compare an event's stamp to it, so events posted by other registered
     * subscribers are ignored.
     */
    private long requestTime = -1;

    /**
     * Views are bound before initData because refreshGroupInfo writes straight into them when the
     * group is already cached.
     */
    private void initViews(Bundle savedInstanceState){
        initTitleBar();
        securityImage = findViewById(R.id.security_img);
        avatarImage = findViewById(R.id.group_avatar_img);
        nickNameText = findViewById(R.id.group_nick_text);
        ownerText = findViewById(R.id.group_owner_text);
        descriptionText = findViewById(R.id.group_description_text);
        akeyIdText = findViewById(R.id.group_akey_id);
        requestJoinButton = findViewById(R.id.request_join_group_btn);
        initData();
    }

    private void initData() {
        // The "aim_group" extra carries the group's simple name, which keys the temp group cache
        // and the server query.
        String simpleName = getIntent().getStringExtra("aim_group");
        //首先从临时群获取群信息，如果获取不到，则从服务器查询
        group = GroupManager.getInstance().getOneGroupFromTempGroup(simpleName);
        // With no cached copy the views keep their layout defaults until queryGroupInfo's result
        // arrives.
        if(group == null){
            //客户端没有相关群信息
            queryGroupInfo(simpleName);
        }else{
            refreshGroupInfo();
        }
    }

    private void initTitleBar() {
        doNotRefreshTitle = (true);
        findViewById(R.id.iv_back_translucent).setOnClickListener(this::onTranslucentBackClick);
        ((TextView)findViewById(R.id.tv_title_main_translucent)).setText(ResourceUtils.getString(context,R.string.group_data));
        findViewById(R.id.back).setOnClickListener(this::onBackButtonClick);
    }

    private void onTranslucentBackClick(View v){
        finish();
    }

    /******
     * 以下为视图点击回调
     */

    private void onBackButtonClick(View v){
        finish();
    }

    /**
     * Opens the owner's profile. The owner's JID is cut at '@' for the local lookup, so
     * "name@domain" is looked up as "name". An owner who is not yet known locally is first added
     * as a contact, and the full JID is passed on as "aim_user".
     */
    private void onOwnerClick(View v){
        if(group == null){
            Log.w("GroupPreviewActivity","group is null");
            return;
        }
        if(group.getmOwner() == null){
            Log.w("GroupPreviewActivity","mWner is null");
            return;
        }
        String userName = group.getmOwner().getJID();
        Intent intentInfoActivity = new Intent();
        User userInfo = UserManager.getInstance().getUserInfoByName(userName.split("@")[0],false,false);
        if (null == userInfo) {
            //陌生人
            if(group.getmOwner() == null){
                Log.w("GroupPreviewActivity","mWner is null");
                return;
            }
            UserManager.getInstance().addOneUserIntoContacters(group.getmOwner());
        }
        intentInfoActivity.putExtra("aim_user", userName);
        intentInfoActivity.setClass(GroupPreviewActivity.this, UserInfoActivity.class);
        startActivity(intentInfoActivity);
    }

    /**
     * Request code 53 must match the case in onActivityResult, which reads the group name back as
     * "aim_user" and the entered text as "ver_tips_key". The group is non-null here, because this
     * listener is attached only by refreshGroupInfo.
     */
    private void onRequestJoinClick(View v){
        Intent intent = new Intent(GroupPreviewActivity.this,TipsInputActivity.class);
        intent.putExtra("ver_type","join_group_ver");
        intent.putExtra("aim_user",group.getSimpleName());
        startActivityForResult(intent, 53);
    }

    /**
     * The query runs on the io scheduler and delivers on the main thread. The emitted string is
     * not used: the group is read again from the temp group cache, and the views are then redrawn.
     */
    private void queryGroupInfo(String simpleName){
        GroupManager.getInstance()
                .queryGroupInfoRx(simpleName)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(bindAutoDispose())
                .subscribe(new RxObserver() {
                    @Override
                    public void onNext(Object o) {
                        // RxObserver delivers untyped items, so they are cast and forwarded to the
                        // typed overload; a non-String item would throw ClassCastException.
                        onNext((String) o);
                    }

                    public void onNext(String s) {
                        group = GroupManager.getInstance().getOneGroupFromTempGroup(simpleName);
                        refreshGroupInfo();
                    }
                });
    }

    /**
     * getCompoundDrawables returns left, top, right and bottom, so index 2 keeps only the right
     * drawable and clears the other three.
     */
    private void refreshNickNameDrawables(){
        Drawable[] drawables = nickNameText.getCompoundDrawables();
        nickNameText.setCompoundDrawables(null,null,drawables[2],null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled tips input ends here, and no request is sent.
        if(resultCode != RESULT_OK){
            return;
        }
        switch (requestCode){
            case 53:
                String simpleName = data.getStringExtra("aim_user");
                String tips = data.getStringExtra("ver_tips_key");
                if(simpleName == null){
                    Log.w("GroupPreviewActivity","simple name is null");
                    return;
                }
                Log.i("GroupPreviewActivity","my tips is :"+tips);
                // The connection is checked before the progress dialog opens, so going offline
                // shows only a toast and leaves no dialog open.
                if(!XMPPConnectionManager.ConnectionHolder.getInstance().isEffective()){
                    Log.w("GroupPreviewActivity","net error op failed");
                    getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.sec_mode_open_timeout));
                    return;
                }
                String msg = ResourceUtils.getString(context, R.string.sending_join_request);
                getIBaseActivity().showPGDialog(null,msg+"");
                //发送join调用
                requestTime = System.currentTimeMillis();
                JoinGroupRequestEvent info = new JoinGroupRequestEvent(requestTime, simpleName, tips);
                EventBus.getDefault().post(info);
                break;
        }
    }

    /******
     * 以下为生命周期回调
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getIBaseActivity().requestFullScreenAndLayoutStable(false);
        super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_group_preview);
        initViews(savedInstanceState);
        // The activity is registered after the views are bound; onDestroy unregisters it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    /**
     * Runs on EventBus's background pool, so the blocking sendJoinGroupRequest stays off the UI
     * thread. Its result string is re-posted with the same stamp so it reaches the main-thread
     * handler below.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onEventAsync(JoinGroupRequestEvent requestInfo){
        if(requestTime == requestInfo.requestTime){
            String result = GroupManager.getInstance().sendJoinGroupRequest(requestInfo.simpleName,requestInfo.tips);
            JoinGroupResultEvent resultInfo = new JoinGroupResultEvent(requestTime,result,requestInfo.simpleName);
            EventBus.getDefault().post(resultInfo);
        }else{
            Log.w("GroupPreviewActivity","other event-async");
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(JoinGroupResultEvent result){
        // The progress dialog is closed and the screen finished for either outcome. Only the
        // literal "success" shows the success message; any other result string is shown as the
        // toast text itself.
        if(requestTime == result.requestTime){
            getIBaseActivity().dismissPGDialog();
            GroupManager.getInstance().handleRequestJoinGroupResult(result);
            EventBusUtils.sendEvent(new NoticeChangedEvent());
            finish();
            if("success".equals(result.result)){
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.join_group_req_suc));
            }else{
                getIBaseActivity().showToast(result.result);
            }
        }else{
            Log.w("GroupPreviewActivity","other event-main");
        }
    }


    @Override
    public void onPause() {

        super.onPause();
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered,
        // so a failed or missing registration from onResume cannot crash the pause.
        try {
            unregisterReceiver(groupInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and removed in onPause, so broadcasts are handled only while the screen
        // is in the foreground.
        IntentFilter filter=new IntentFilter();
        filter.addAction(BroadcastActions.GROUP_INFO_CHANGED);
        filter.addAction(BroadcastActions.UNSTABLE_CALL_STATE);
        GardeRexUtils.registerNewReceiver(this, groupInfoReceiver, filter);

        refreshNickNameDrawables();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /*************
     * 以下为普通成员函数
     */

    /*
     * 刷新群信息
     */
    protected void refreshGroupInfo() {
        // Needs a non-null group. A missing owner object falls back to a lookup by owner id. The
        // announcement and id overwrite their views only when non-empty, so empty values keep the
        // layout text. The owner and join handlers are attached last, so neither reacts until
        // group data has been shown.
        GlideImageManager.getInstance().displayGroupAvatar(group,avatarImage);
        nickNameText.setText(group.getNickName());
        User owner = group.getmOwner();
        if(!TextUtils.isEmpty(group.getNews())){
            String news = group.getNews();
            descriptionText.setText(news);
        }
        String ownerId = group.getOwner();
        if(owner == null){
            owner = UserManager.getInstance().getUserInfoByName(ownerId);
        }
        ownerText.setText(DisplayNameUtil.getUserDisplayNameWithOrg(owner));
        Log.i("GroupPreviewActivity","akey id is "+group.getAkeyId()+",owner is :"+ownerId);
        if(!TextUtils.isEmpty(group.getAkeyId())){
            akeyIdText.setText(group.getAkeyId());
        }

        ownerText.setOnClickListener(this::onOwnerClick);
        requestJoinButton.setOnClickListener(this::onRequestJoinClick);
    }
}
