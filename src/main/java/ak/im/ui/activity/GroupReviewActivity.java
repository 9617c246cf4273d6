/*
 * Lists a group's pending review items and lets allowed users start a new review. The group is
 * resolved from the "aim_group" name through its simple name, and the screen closes if no group is
 * found. Every onResume asks the server again, but only the first load shows a progress dialog and
 * reports errors. Each item is passed to GroupManager.generateReview before the list is shown. A
 * ReviewDeleteEvent removes one row, and the title bar takes its colours from the group's security
 * flag on resume and on each group-info broadcast.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GroupManager;
import im.ui.view.MucReviewAdapter;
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

import com.asim.protobuf.Garderex;

import app.event.ReviewDeleteEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

public class GroupReviewActivity extends SwipeBackActivity {

    private RecyclerView recyclerView;
    private MucReviewAdapter adapter;
    private View headView;
    private View emptyView;
    private Group group;
    private TextView backText;
    private TextView launchReviewText;
    private Button launchReviewButton;
    private String groupId;

    /**
     * Registered between onStart and onStop for GROUP_INFO_CHANGED; it only recolours the title
     * bar, because the security flag may have changed.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i("GroupReviewActivity","recv action:"+intent.getAction());
            updateTitleBarColor();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_review_layout);
        EventBusUtils.register(this);
        init();
    }

    private void init(){
        // "aim_group" holds a group name, not a simple name; getSimpleNameByGroupname converts it
        // before the group lookup.
        groupId = getIntent().getStringExtra("aim_group");
        backText = findViewById(R.id.tv_title_back);
        launchReviewText = findViewById(R.id.tv_launch_review);
        launchReviewButton = findViewById(R.id.btn_launch_review);
        launchReviewText.setOnClickListener(this::onLaunchReviewTextClick);
        launchReviewButton.setOnClickListener(this::onLaunchReviewButtonClick);
        recyclerView = findViewById(R.id.mRVApprovalNotification);
        headView = findViewById(R.id.main_head);
        emptyView = findViewById(R.id.empty_area);
        backText.setOnClickListener(this::onBackClick);
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(groupId);
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        // Calling finish() here does not return from init, which is why the null check is repeated
        // below. An activity finished in onCreate skips onStart and onResume, so no query runs
        // without a group.
        if(group == null){
            Log.w("GroupReviewActivity","group is null finish activity.");
            finish();
        }
        // In ban mode the launch controls are hidden as well, as they are for a missing group.
        if(group == null || GroupManager.getInstance().isLimitedInBanMode(group.getSimpleName())){
            launchReviewButton.setVisibility(View.GONE);
            launchReviewText.setVisibility(View.GONE);
        }
    }

    /*****
     * 点击事件
     */
    private void onLaunchReviewTextClick(View v){
        launchReview();
    }

    private void onLaunchReviewButtonClick(View v){
        launchReview();
    }

    private void onBackClick(View v){
        finish();
    }

    /***
     * 查询审核列表并刷新列表显示
     * @param showDialog 是否显示查询对话框
     */
    private void queryReviewList(boolean showDialog){
        // The dialog flag also decides error handling: a failed silent reload leaves the current
        // list on screen, and only the first load switches to the empty view.
        if(showDialog){
            showQueryingDialog();
        }
        GroupManager.getInstance().queryMucReviewList(group.getSimpleName()).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver() {
            @Override
            public void onError(Throwable e) {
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
            public void onNext(Object o) {
                onNext((Garderex.MucReviewInfoListResponse) o);
            }

            public void onNext(Garderex.MucReviewInfoListResponse response) {
                dismissQueryingDialog();
                // Each item is passed to generateReview before the adapter sees the list.
                List<Garderex.MucReviewInfo> list = response.getMucReviewListList();
                GroupManager gm = GroupManager.getInstance();
                for(Garderex.MucReviewInfo reviewInfo:list){
                    gm.generateReview(reviewInfo);
                }
                // A non-empty result replaces the adapter and layout manager with new ones; an
                // empty one shows the empty view instead.
                if(list.size() > 0){
                    adapter = new MucReviewAdapter(list,GroupReviewActivity.this,group);
                    recyclerView.setAdapter(adapter);
                    recyclerView.setLayoutManager(new LinearLayoutManager(GroupReviewActivity.this));
                    recyclerView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.GONE);
                }else{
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
            launchReviewText.setBackgroundResource(R.drawable.sec_title_selector);
        }else{
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backText.setBackgroundResource(R.drawable.unsec_title_selector);
            launchReviewText.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * True until the first onResume, so only that first query shows the dialog; later resumes
     * reload quietly.
     */
    private boolean isFirstLoad = true;


    private void launchReview(){
        // Only the owner or a manager may start a review, or any member when the group allows
        // member votes; everyone else gets a hint dialog. The intent forwards the original
        // "aim_group" group name unchanged.
        if(group.isOwnerOrManager(AppConfigManager.getInstance().getUsername()) || group.getAllowMembersVote()){
            Intent intent = new Intent(GroupReviewActivity.this,LaunchReviewActivity.class);
            intent.putExtra("aim_group",getIntent().getStringExtra("aim_group"));
            startActivity(intent);
        }else{
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.review_not_allow_tips));
        }
    }

    private void showQueryingDialog(){
        getIBaseActivity().showPGDialog(null,ResourceUtils.getString(context, R.string.querying_review_info));
    }

    private void dismissQueryingDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    /******
     * 生命周期回调
     */

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Removes the deleted review by id, then switches to the empty view once no rows remain.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReviewDeleteEvent info){
        long reviewId = info.getReviewID();
        adapter.deleteOneItem(reviewId);
        if(adapter.getItemCount() < 1){
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The list is reloaded on every resume, so returning from LaunchReviewActivity shows the
        // new entry.
        queryReviewList(isFirstLoad);
        isFirstLoad = false;
        updateTitleBarColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with unregisterReceiver in onStop; here registration is not wrapped in a try
        // block.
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
