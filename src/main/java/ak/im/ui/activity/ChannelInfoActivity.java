/*
 * Shows the details of one channel, named by a string extra in the launching intent, and lets the
 * user follow it, enter its chat, stick it, or open its avatar, QR code, history and organization
 * screen. An overflow menu offers recommend, clear history and unfollow. init builds a
 * ChannelPresenterImpl with this activity as its ChannelInfoView. The presenter loads the channel
 * and calls back into inflateChannelView and the dialog and toast methods, and the click handlers
 * read the presenter's cached channel. Title bar colors follow the security mode and are reapplied
 * on each SECURITY_MODE_CHANGED broadcast. Channel events from EventBus go to the presenter, and a
 * BotSupportEvent closes the screen once channels are no longer supported.
 */
package ak.im.ui.activity;

import app.im.BroadcastActions;
import app.im.R;
import ak.im.module.AKChannel;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ChannelManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.presenter.impl.ChannelPresenterImpl;
import ak.view.AKSwitchBtn;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import event.AKChannelEvent;
import app.event.BotSupportEvent;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presenter.ChannelPresenter;

import view.ChannelInfoView;

public class ChannelInfoActivity extends SwipeBackActivity implements ChannelInfoView{
    private String logTag = "ChannelInfoActivity";
    /**
     * Assigned in init before any click can arrive; most handlers and all view callbacks go
     * through it.
     */
    private ChannelPresenter presenter;

    TextView titleBackText;
    ImageView avatarView;
    TextView idText;
    TextView nameText;
    TextView orgText;
    TextView introText;
    Button actionButton;
    TextView checkHistoryText;
    ImageView otherOpView;
    View stickLayout;
    AKSwitchBtn stickSwitch;

    /**
     * Reapplies the title colors whenever the security mode changes while this screen exists;
     * registered in init and unregistered in onDestroy.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleColor();
        }
    };

    /**
     * Closes the overflow menu without taking any action.
     */
    private void onCancelClick(View v){
        getIBaseActivity().dismissFullWindowDialog();

    }

    /**
     * Dismisses the menu in every case, then refuses to unfollow a non-public or default channel
     * and shows a toast instead. If the channel info is not loaded yet (null), the check is
     * skipped and the presenter is asked to unfollow anyway.
     */
    private void onUnfollowClick(View v){
        getIBaseActivity().dismissFullWindowDialog();
        AKChannel channel = presenter.getChannelInfo();
        if (channel != null && ( !channel.isPublic || channel.isDefault )){
            getIBaseActivity().showToast(R.string.prohibit_unfollow);
            return;
        }
        presenter.unfollowChannel();

    }

    /**
     * Clear history has no channel checks here; the presenter does the work.
     */
    private void onClearHistoryClick(View v){
        getIBaseActivity().dismissFullWindowDialog();
        presenter.clearHistory();
    }

    private void onAvatarClick(View view){
        presenter.checkChannelAvatar();
    }

    /**
     * The tag is the AKChannel set by inflateChannelView, so it is null until the channel has been
     * shown, and such taps are ignored. A channel that is not followed is followed through the
     * presenter; a followed one opens its chat, and this screen finishes.
     */
    private void onActionClick(View v){
        AKChannel channel= (AKChannel) v.getTag();
        if (channel == null) {
            return;
        }
        if(!ChannelManager.getSingleton().isFollowChannel(channel.name)){
            presenter.followChannel();
        }else{
            GardeRexUtils.startChannelChatActivity(this,channel.name,null,null);
            finish();
        }
    }


    /**
     * Picks the secure or non-secure title background and button selectors from
     * AKeyManager.isSecurity(). It needs titleBackText and otherOpView already looked up, which is
     * why init calls it only after wiring the views.
     */
    private void refreshTitleColor() {
        if (AKeyManager.isSecurity()) {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
            otherOpView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            findViewById(R.id.main_head).setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
            otherOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful results are handled. A result with request code 20 is passed to
        // handleSelectUsers together with the presenter's card message, and any other code is
        // ignored.
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case 20:{

                    GardeRexUtils.handleSelectUsers(getIBaseActivity(),data,presenter.getCardMessage());

                    break;
                }
            }
        }
    }

    /**
     * Builds the overflow menu from popup_channel_info each time it opens and shows it as a
     * full-window dialog; tapping the backdrop view dismisses it.
     */
    private void popupWindow(){

        View view = getLayoutInflater().inflate(R.layout.popup_channel_info, null);
        Button recommendButton = view.findViewById(R.id.btn_recommend);
        Button clearButton = view.findViewById(R.id.btn_clear);
        clearButton.setOnClickListener(this::onClearHistoryClick);
        Button unfollowButton = view.findViewById(R.id.btn_unfollow);
        unfollowButton.setOnClickListener(this::onUnfollowClick);
        Button cancelButton = view.findViewById(R.id.btn_cancel);
        view.setOnClickListener(this::onPopupDismiss);
        recommendButton.setOnClickListener(this::onRecommendClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        // Clear and unfollow are hidden when the channel is not followed, and shown when it is.
        if (!ChannelManager.getSingleton().isFollowChannel(presenter.getChannelName())) {
            view.findViewById(R.id.btn_clear).setVisibility(View.GONE);
            view.findViewById(R.id.btn_unfollow).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.btn_unfollow).setVisibility(View.VISIBLE);
            view.findViewById(R.id.btn_clear).setVisibility(View.VISIBLE);
        }
        AKChannel channel = presenter.getChannelInfo();
        // With no channel info loaded, both buttons stay enabled.
        if (channel != null && !channel.isPublic){
            view.findViewById(R.id.btn_recommend).setEnabled(false);
            view.findViewById(R.id.btn_unfollow).setEnabled(false);
        }else{
            view.findViewById(R.id.btn_recommend).setEnabled(true);
            view.findViewById(R.id.btn_unfollow).setEnabled(true);
        }
        // Runs after the public check and sets the unfollow button again, so its final enabled
        // state follows isDefault; onUnfollowClick repeats both checks on tap.
        if (channel != null && channel.isDefault){
            view.findViewById(R.id.btn_unfollow).setEnabled(false);
        }else{
            view.findViewById(R.id.btn_unfollow).setEnabled(true);
        }
        getIBaseActivity().showFullWindowDialog(view);

    }

    private void onCheckHistoryClick(View v){
        GardeRexUtils.startArticleListActivity(this,presenter.getChannelName());
    }

    /**
     * Forwards the switch's current checked state to the presenter on each change.
     */
    private void onStickChanged(CompoundButton buttonView, boolean isChecked) {
            presenter.stickChannelSwitch(stickSwitch.isChecked());
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes before
        // super.onCreate and setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_channel_info);
        init();
    }
    /**
     * Looks up and wires every view before the presenter exists; the presenter is created and
     * asked to load only afterwards, so inflateChannelView finds all fields set.
     */
    private void init(){
        int id = R.id.tv_title_back;
        titleBackText = (TextView) findViewById(id);
        id = R.id.tv_channel_org_content;
        orgText = (TextView) findViewById(id);
        id = R.id.tv_channel_introduce_content;
        introText = (TextView) findViewById(id);
        id = R.id.tv_channel_id;
        idText = (TextView) findViewById(id);
        id = R.id.tv_channel_name;
        nameText = (TextView) findViewById(id);
        id = R.id.tv_check_history;
        checkHistoryText = (TextView) findViewById(id);
        checkHistoryText.setOnClickListener(this::onCheckHistoryClick);
        id = R.id.iv_other_op;
        otherOpView = (ImageView) findViewById(id);
        id = R.id.rl_stick;
        stickLayout = findViewById(id);
        id = R.id.tb_stick_channel;
        stickSwitch = (AKSwitchBtn) findViewById(id);
        stickSwitch.setOnCheckedChangeListener(this::onStickChanged);
        id = R.id.circleImageView;
        avatarView = (ImageView) findViewById(id);
        avatarView.setOnClickListener(this::onAvatarClick);
        id = R.id.btn_x;
        actionButton = (Button) findViewById(id);
        actionButton.setOnClickListener(this::onActionClick);
        otherOpView.setOnClickListener(this::onOtherOpClick);
        id = R.id.iv_channel_qr_code;
        findViewById(id).setOnClickListener(this::onQrCodeClick);
        titleBackText.setOnClickListener(this::onBackClick);
        id = R.id.ll_channel_org;
        findViewById(id).setOnClickListener(this::onOrgClick);

        // The same extra key is forwarded unchanged to ChannelOrgIntroActivity in onOrgClick.
        String channelName = getIntent().getStringExtra("12CFF710F2357181");
        presenter = new ChannelPresenterImpl(this,channelName, getIBaseActivity());
        presenter.inflateChannelInfo();
        otherOpView.setImageResource(R.drawable.ic_other_op);
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.SECURITY_MODE_CHANGED);
        // Paired with unregisterReceiver in onDestroy.
        GardeRexUtils.registerNewReceiver(this,refreshReceiver,intentFilter);
        // Applied once now because the receiver only reacts to later changes.
        refreshTitleColor();
        // Paired with EventBusUtils.unregister in onDestroy; until then both onEventMainThread
        // handlers receive events on the main thread.
        EventBusUtils.register(this);
    }


    /**
     * Opens the QR code only for a loaded, public channel; taps before the info arrives or on a
     * non-public channel do nothing.
     */
    private void onQrCodeClick(View view){
        AKChannel channel = presenter.getChannelInfo();
        if (channel == null || !channel.isPublic){
            return;
        }
        GardeRexUtils.startQRCodeActivity(this,"channelinfo",presenter.getChannelName(),null);
    }

    private void onOtherOpClick(View view){
        popupWindow();
    }

    private void onBackClick(View view){
        finish();
    }

    /**
     * Passes the launching intent's channel name extra straight through, so the org screen loads
     * the same channel.
     */
    private void onOrgClick(View view){
        Intent intent = new Intent(this,ChannelOrgIntroActivity.class);
        intent.putExtra("12CFF710F2357181",getIntent().getStringExtra("12CFF710F2357181"));
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(refreshReceiver);
        EventBusUtils.unregister(this);
        super.onDestroy();
    }

    /**
     * Lets the presenter decide how each channel event changes this screen.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent channelEvent){
        presenter.handleAKChannelEvent(channelEvent);
    }

    private void onPopupDismiss(View view) {
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * Same pattern as unfollow: dismiss the menu, then block non-public channels with a toast. A
     * null channel is not blocked.
     */
    private void onRecommendClick(View view) {
        getIBaseActivity().dismissFullWindowDialog();
        AKChannel channel = presenter.getChannelInfo();
        if (channel != null && !channel.isPublic){
            getIBaseActivity().showToast(R.string.prohibit_forward);
            return;
        }
        presenter.recommendToFriend();
    }

    /**
     * These ChannelInfoView callbacks forward dialogs, toasts and the context to the base
     * activity.
     */
    @Override
    public void showPGDialog(String title, String des){
        getIBaseActivity().showPGDialog(title,des);
    }

    @Override
    public void showPGDialog(String title, String des, boolean bool) {
        getIBaseActivity().showPGDialog(title,des,bool);
    }


    @Override
    public void dismissPGDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * This screen shows no push switch, so the presenter's update is ignored.
     */
    @Override
    public void refreshReceivePushSwitch(boolean checked) {
        //no op do nothing
    }

    /**
     * The stick switch is set in inflateChannelView instead, so this update is ignored.
     */
    @Override
    public void refreshStickChannelSwitch(boolean checked) {
        //no op, do nothing
    }

    @Override
    public void showToast(String info){
        getIBaseActivity().showToast(info);
    }

    @Override
    public void showToast(int resInfo){
        getIBaseActivity().showToast(resInfo);
    }

    @Override
    public Context getContext() {
        return getIBaseActivity().getContext();
    }

    /**
     * Unlike onActionClick, this leaves the info screen open; the presenter decides when to call
     * it.
     */
    @Override
    public void enterChannelChat(String channelName) {
        GardeRexUtils.startChannelChatActivity(this,channelName,null,null);
    }

    @Override
    public void finishActivity() {
        finish();
    }

    /**
     * Fills every field from the channel; a null channel only logs a warning and leaves the views
     * as they were.
     */
    @Override
    public void inflateChannelView(AKChannel channel) {
        if (channel == null) {
            Log.w(logTag, "channel info is null");
            return;
        }
        //获取群图标
        GlideImageManager.getInstance().displayChannel(channel.avatarKey,avatarView);
        nameText.setText(channel.nick);
        String id = channel.channelID;
        // A null channel ID is shown as empty, so the line reads as the channel_id label followed
        // by ": " and nothing else.
        id = id == null?"": id;

        // An empty nick keeps the title text from the layout.
        if(!TextUtils.isEmpty(channel.nick)){
            titleBackText.setText(channel.nick);
        }
        idText
                .setText(ResourceUtils.getString(context,R.string.channel_id) + ": "+id);
        orgText.setText(channel.org);
        introText.setText(channel.description);
        // The history and overflow buttons become visible only once a channel has been shown.
        checkHistoryText.setVisibility(View.VISIBLE);
        otherOpView.setVisibility(View.VISIBLE);
        //订阅按钮
        if(ChannelManager.getSingleton().isFollowChannel(channel.name)){
            actionButton.setText(ResourceUtils.getString(getContext(),R.string.enter_channel));
            stickLayout.setVisibility(View.VISIBLE);
            // Any positive stickTime means stuck: 0 leaves the switch off, while 1 or any larger
            // value turns it on.
            boolean stickBool = channel.stickTime > 0? true : false;
            stickSwitch.setCheckedImmediatelyNoEvent(stickBool);
        }else{
            actionButton.setText(ResourceUtils.getString(getContext(),R.string.follow_channel));
            stickLayout.setVisibility(View.GONE);
        }
        // onActionClick reads this tag, which is why taps before this call are ignored.
        actionButton.setTag(channel);
    }

    @Override
    public void checkChannelAvatar(String avatarKey) {
        GardeRexUtils.startImageActivityOpenHttp(this, avatarKey);
    }


    /**
     * Rechecks the config on each bot support event and closes the screen once channels are turned
     * off.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent botSupportEvent){
        if (!AppConfigManager.isSupportChannel()){
            Log.w(logTag,"not support channel any more so finish activity");
            finish();
        }
    }

}
