/*
 * Lists a group's votes and lets allowed users start a new vote. It follows the same pattern as
 * the review screen: the group is found from the "aim_group" name, the list is queried on every
 * resume, and a dialog is shown only on the first load. A VoteDeleteEvent removes one row, and
 * GROUP_INFO_CHANGED broadcasts recolour the title bar. Here one adapter is kept and refilled on
 * later loads, and a non-empty list goes through GroupManager.generateVoteData before display.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.im.BroadcastActions;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.VoteListAdapter;

import com.asim.protobuf.Garderex;

import event.VoteDeleteEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

/**
 * 群投票页面
 */

public class GroupVoteActivity extends SwipeBackActivity {

    private RecyclerView recyclerView;
    private VoteListAdapter adapter;
    private View headView;
    private View emptyView;
    private Group group;
    private TextView backText;
    private TextView launchVoteText;
    private Button launchVoteButton;
    private String groupId;

    /**
     * Active between onStart and onStop; it only reapplies the title bar colours for the group's
     * current security flag.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GroupVoteActivity","recv action:"+intent.getAction());
            updateTitleBarColor();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception from setup, including view binding and EventBus registration, is caught
        // and printed instead of propagating out of onCreate.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_group_vote_layout);
            EventBusUtils.register(this);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void init() {
        groupId = getIntent().getStringExtra("aim_group");
        backText = findViewById(R.id.tv_title_back);
        launchVoteText = findViewById(R.id.tv_launch_vote);
        launchVoteButton = findViewById(R.id.btn_launch_vote);
        launchVoteText.setOnClickListener(this::onLaunchVoteTextClick);
        launchVoteButton.setOnClickListener(this::onLaunchVoteButtonClick);
        recyclerView = findViewById(R.id.mRVApprovalNotification);
        headView = findViewById(R.id.main_head);
        emptyView = findViewById(R.id.empty_area);
        backText.setOnClickListener(this::onBackClick);
        // "aim_group" is a group name, so it is converted to a simple name before the group
        // lookup.
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(groupId);
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        // finish() called from onCreate skips onStart and onResume, so no query runs without a
        // group.
        if(group == null){
            Log.w("GroupVoteActivity","group is null finish activity.");
            finish();
        }
    }

    /**************
     * 以下为点击回调
     */

    private void onLaunchVoteTextClick(View v){
        launchVote();
    }

    private void onLaunchVoteButtonClick(View v){
        launchVote();
    }

    private void onBackClick(View v){
        finish();
    }

    /*****
     * 此回调用以刷新投票列表信息
     * @param showDialog 是否显示查询对话框
     */

    private void queryVoteList(boolean showDialog){
        // The dialog flag also decides error handling: errors are always printed, but only a load
        // that showed the dialog switches to the empty view and handles IQException.
        if(showDialog){
            showQueryingDialog();
        }
        GroupManager.getInstance().queryMucVoteList(group.getSimpleName()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver() {
            @Override
            public void onError(Throwable e) {
                if(e != null){
                    e.printStackTrace();
                }
                if(showDialog){
                    dismissQueryingDialog();
                    if(e != null){
                        e.printStackTrace();
                    }
                    if(e instanceof IQException){
                        GardeRexUtils.handleIQException((IQException) e);
                    }
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onComplete() {

            }

            @Override
            public void onNext(Object o) {
                onNext((Garderex.MucVoteInfoListResponse) o);
            }

            public void onNext(Garderex.MucVoteInfoListResponse response) {
                dismissQueryingDialog();
                List<Garderex.MucVoteInfo> list = response.getMucVoteListList();
                // generateVoteData receives the whole list at once, and only when it is non-empty.
                if(list.size() > 0){
                    Log.i("GroupVoteActivity","size > 0,there's some data");
                    GroupManager.getInstance().generateVoteData(list);
                    // The adapter is created on the first non-empty result and refilled through
                    // refreshData afterwards. This keeps the single instance that the
                    // VoteDeleteEvent handler edits.
                    if(adapter == null){
                        adapter = new VoteListAdapter(GroupVoteActivity.this,group,list);
                        recyclerView.setLayoutManager(new LinearLayoutManager(GroupVoteActivity.this));
                        recyclerView.setAdapter(adapter);
                    }else{
                        adapter.refreshData(list);
                    }
                    emptyView.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                }else{
                    Log.i("GroupVoteActivity","size == 0,there's nothing data");
                    recyclerView.setVisibility(View.GONE);
                    emptyView.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    /**
     * Secure groups get the "sec" colour and selectors and all others the "unsec" ones; a missing
     * group also takes the "unsec" branch.
     */
    private void updateTitleBarColor(){
        if(group != null && group.isSecurity()){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backText.setBackgroundResource(R.drawable.sec_title_selector);
            launchVoteText.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            launchVoteText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * False until the first onResume; it means "already loaded", so onResume passes its negation
     * to show the dialog only the first time.
     */
    private boolean isFirstLoad = false;

    private void launchVote(){
        // Only the owner or a manager may start a vote, or any member when the group allows member
        // votes; everyone else gets a hint dialog. The original "aim_group" name is forwarded.
        if(group.isOwnerOrManager(AppConfigManager.getInstance().getUsername()) || group.getAllowMembersVote()){
            Intent intent = new Intent(GroupVoteActivity.this,LaunchVoteActivity.class);
            intent.putExtra("aim_group",getIntent().getStringExtra("aim_group"));
            startActivity(intent);
        }else{
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.vote_not_allow_tips));
        }
    }

    private void showQueryingDialog(){
        getIBaseActivity().showPGDialog(null,ResourceUtils.getString(context, R.string.querying_vote_info));
    }

    private void dismissQueryingDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    /********
     * 生命周期回调
     */

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Deletes the vote row by id, then switches to the empty view once the adapter holds no items.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(VoteDeleteEvent info){
        long voteId = info.getVoteID();
        adapter.deleteOneItem(voteId);
        if(adapter.getItemCount() < 1){
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so a vote created in LaunchVoteActivity appears on
        // return.
        queryVoteList(!isFirstLoad);
        isFirstLoad = true;
        updateTitleBarColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop, so colour updates arrive only while the screen
        // is visible.
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.GROUP_INFO_CHANGED);
        GardeRexUtils.registerNewReceiver(this,refreshReceiver,filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }
}
