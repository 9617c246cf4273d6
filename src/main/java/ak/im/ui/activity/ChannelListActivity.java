/*
 * Lists every channel sorted by nickname in a RecyclerView, with a search button and a letter side
 * bar that jumps to the first channel under a letter. Channels are fetched from ChannelManager on
 * an io thread and delivered on the main thread. The first non-empty result creates the adapter
 * and layout manager, later results refresh the same adapter, and an empty result swaps in the
 * empty view. The list reloads on every AKChannelEvent and on each resume after the screen has
 * been stopped. The security-mode receiver is registered only between onStart and onStop, so
 * onResume reapplies the title colors to catch changes made while stopped.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.AKChannel;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ChannelManager;
import im.ui.view.ChannelListAdapter;
import im.ui.view.SideBar;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import event.AKChannelEvent;
import app.event.BotSupportEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import rx.RxObserver;

public class ChannelListActivity extends SwipeBackActivity {


    TextView titleBackText;
    RecyclerView recyclerView;
    ImageView searchView;
    View emptyView;
    private SideBar sideBar;
    RelativeLayout headLayout;

    /**
     * Letter bubble that the side bar updates while the user drags over it.
     */
    private TextView alphabetText;
    /**
     * Null until the first non-empty load; afterwards every reload reuses it.
     */
    ChannelListAdapter adapter;
    /**
     * False until the first onStop, then stays true, so every later onResume reloads the list.
     */
    boolean needReload;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTitleColor();
        }
    };

    private void onBackClick(View v) {
        finish();
    }


    /**
     * Uses only the first character of the touched letter. getPositionForSection gives -1 when no
     * position matches, and then the list does not move.
     */
    private void scrollToSection(String section){
        int pos =  adapter.getPositionForSection(section.charAt(0));
        if (pos != -1){
            recyclerView.scrollToPosition(pos);
        }
    }

    private void onSearchClick(View view){
        GardeRexUtils.startSearchActivity(this, "l_c_search",true);
    }

    /**
     * Sets the layout itself, so onCreate does not call setContentView. All views are looked up
     * before the first load, because the load's result touches them.
     */
    private void init() {
        setContentView(R.layout.activity_channel_list_layout);

        titleBackText = (TextView) findViewById(R.id.tv_title_back);
        titleBackText.setOnClickListener(this::onBackClick);
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        headLayout = (RelativeLayout) findViewById(R.id.main_head);
        searchView = (ImageView) findViewById(R.id.iv_title_search);
        emptyView = findViewById(R.id.mTVEmpty);
        sideBar = (SideBar) findViewById(R.id.sidebar_view);
        alphabetText = (TextView) findViewById(R.id.alphabetic_txt);
        sideBar.setTextView(alphabetText);
        sideBar.setOnTouchingLetterChangedListener(s -> scrollToSection(s));
        searchView.setOnClickListener(this::onSearchClick);

        // Only this first load shows the loading dialog; reloads from events and resumes run
        // silently.
        loadChannels(true);
        EventBusUtils.register(this);
    }

    private void dismissLoadingDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    /**
     * The loading dialog is dismissed in onComplete or onError rather than onNext, so it also
     * closes after an empty result.
     */
    private void loadChannels(boolean showLoadingDialog) {
        if (showLoadingDialog) {
            showLoadingDialog();
        }
        ChannelManager.getSingleton().getSortedChannelListByNickname()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver< ArrayList<AKChannel> >() {
                    @Override
                    public void onNext(ArrayList<AKChannel> akChannels) {
                        // A null or empty result hides the list and side bar and shows the empty
                        // view; an existing adapter keeps its old data.
                        if (akChannels == null || akChannels.size() == 0){
                            recyclerView.setVisibility(View.GONE);
                            sideBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                            return;
                        }
                        recyclerView.setVisibility(View.VISIBLE);
                        sideBar.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);

                        if (adapter == null) {
                            // 实例化adapter对象
                            ChannelListAdapter adapter = new ChannelListAdapter(ChannelListActivity.this, akChannels);
                            adapter.setClickListener(this::onChannelClick);
                            // 设置adapter对象
                            recyclerView.setAdapter(adapter);
                            // 缓存adapter对象
                            ChannelListActivity.this.adapter = adapter;
                            // 设置显示样式
                            ChannelListActivity.this.recyclerView.setLayoutManager(new LinearLayoutManager(ChannelListActivity.this));
                        } else {
                            // Later loads refresh the existing adapter instead of creating a new
                            // one.
                            adapter.refreshData(akChannels);
                        }
                    }

                    @Override
                    public void onError(Throwable e) {
                        dismissLoadingDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Log.i("ChannelListActivity","load complete");
                        dismissLoadingDialog();
                    }

                    // Reads the clicked item's AKChannel from the view tag and opens that
                    // channel's chat.
                    private void onChannelClick(View view){
                        AKChannel channel = (AKChannel) view.getTag();
                        GardeRexUtils.startChannelChatActivity(ChannelListActivity.this,channel.name,null,null);
                    }
                });

    }

    private void refreshTitleColor() {
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.sec_title_selector);
            searchView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackText.setBackgroundResource(R.drawable.unsec_title_selector);
            searchView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoadingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context,R.string.loading));
    }

    @Override
    protected void onCreate(Bundle saveInstanceState) {
        try {

            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(saveInstanceState);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    /**
     * Any channel change reloads the whole sorted list without a dialog.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKChannelEvent channelEvent){
        loadChannels(false);
    }




    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Skips the reload on the first resume, since init has already started a load.
        if (needReload){
            loadChannels(false);
        }
        // The receiver is unregistered while stopped, so the colors are recomputed here on each
        // resume.
        refreshTitleColor();
    }



    @Override
    protected void onStart() {
        super.onStart();
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.SECURITY_MODE_CHANGED);
        // Paired with unregisterReceiver in onStop.
        GardeRexUtils.registerNewReceiver(this,refreshReceiver,intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(refreshReceiver);
        super.onStop();
        // Marks the list as possibly stale for when the screen comes back.
        needReload = true;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent botSupportEvent){
        // Rechecks the config on each bot support event and closes the list once channels are
        // turned off.
        if (!AppConfigManager.isSupportChannel()){
            Log.w("ChannelListActivity","not support channel any more so finish activity");
            finish();
        }
    }
}
