/*
 * Shows the user's bots as a list sorted by nickname, with an alphabet side bar for jumping to a
 * letter, and opens a bot chat when a row is tapped. onCreate builds the views in init, which
 * starts the first load with a progress dialog and registers for bus events. Later loads run
 * without the dialog, either when a bot event arrives or when the screen resumes after having been
 * stopped. Each load fetches on the io scheduler and updates the views on the main thread,
 * switching between the list and the empty view. A theme-change receiver lives from onStart to
 * onStop and restyles the title bar, and the screen closes itself when bot support is switched
 * off.
 */
package ak.im.ui.activity;

import app.im.R;
import app.im.BroadcastActions;
import ak.im.module.AKBot;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.BotManager;
import im.ui.view.BotAdapter;
import im.ui.view.SideBar;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.event.AKBotEvent;
import event.BotRefreshEvent;
import app.event.BotSupportEvent;
import rx.RxObserver;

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

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class BotListActivity extends SwipeBackActivity{

    TextView titleBackView;
    ImageView searchButton;
    RelativeLayout headLayout;
    RecyclerView recyclerView;
    BotAdapter adapter;
    View emptyView;
    private TextView alphabetTextView;
    private SideBar sideBar;
    /**
     * Set in every onStop and never cleared in this class, so after the first stop each onResume
     * reloads the list silently.
     */
    boolean needRefresh;

    /**
     * Registered in onStart and unregistered in onStop, so theme changes are applied only while
     * the screen is visible; onResume restyles for changes made while it was stopped.
     */
    private BroadcastReceiver themeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };

    private void hideLoadingDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void init() {

        titleBackView = (TextView) findViewById(R.id.tv_title_back);
        titleBackView.setOnClickListener(this::onBackClick);

        recyclerView = findViewById(R.id.rv);
        headLayout = findViewById(R.id.main_head);

        searchButton = findViewById(R.id.iv_title_search);

        emptyView = findViewById(R.id.mTVEmpty);

        alphabetTextView = findViewById(R.id.alphabetic_txt);
        sideBar = findViewById(R.id.sidebar_view);
        sideBar.setTextView(alphabetTextView);
        // The letter touched on the side bar is passed to scrollToSection.
        sideBar.setOnTouchingLetterChangedListener(this::scrollToSection);

        searchButton.setOnClickListener(this::onSearchClick);


        // This first load is the only one that shows the progress dialog.
        loadBotList(true);
        EventBusUtils.register(this);
    }

    private void onBackClick(View view) {
        finish();
    }

    private void scrollToSection(String letter) {
        // Only the first character of the reported letter is matched against the adapter's
        // sections.
        int pos = adapter.getPositionForSection(letter.charAt(0));
        // -1 means no item starts with this letter
        if (pos != -1) {
            recyclerView.scrollToPosition(pos);
        }
    }

    private void onSearchClick(View view) {
        GardeRexUtils.startSearchActivity(this,"l_b_search",true);
    }


    /**
     * Fetches the nickname-sorted bot list on the io scheduler and applies it on the main thread.
     * The dialog is dismissed only in onError or onComplete, not in onNext, so it stays up until
     * the source finishes. hideLoadingDialog is also called for silent loads that never showed a
     * dialog.
     */
    private void loadBotList(boolean showLoadingDialog) {

        if (showLoadingDialog) {
            showLoadingDialog();
        }

        BotManager.getSingleton().getSortedBotListByNickname()
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<ArrayList<AKBot>>() {
                    @Override
                    public void onNext(ArrayList<AKBot> akBotList) {
                        Log.i("BotListActivity", "onNext");
                        if (akBotList != null && akBotList.size() != 0) {
                            recyclerView.setVisibility(View.VISIBLE);
                            sideBar.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                            // The adapter, its click listener and the layout manager are created
                            // once, on the first non-empty result; later results only replace the
                            // adapter's data.
                            if (adapter == null) {
                                Log.i("BotListActivity", "mAdapter == null");
                                BotAdapter mAdapter = new BotAdapter(BotListActivity.this, akBotList);
                                mAdapter.setClickListener((view) -> onBotClick(view));
                                recyclerView.setAdapter(mAdapter);
                                adapter = mAdapter;
                                recyclerView.setLayoutManager(new LinearLayoutManager(BotListActivity.this));
                            } else {
                                Log.i("BotListActivity", "refreshData");
                                adapter.refreshData(akBotList);
                            }

                        } else {
                            // A null or empty list hides both the list and the side bar so no
                            // letter can be picked, and shows the empty view instead.
                            Log.i("BotListActivity", "size = 0" );
                            recyclerView.setVisibility(View.GONE);
                            sideBar.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    }

                    private void onBotClick(View view) {
                        // The cast relies on each clicked row view carrying its AKBot as its tag;
                        // the bot's name selects the chat to open.
                        AKBot bot = (AKBot) view.getTag();
                        GardeRexUtils.startBotChatActivity(BotListActivity.this, bot.name, null, null);
                    }

                    @Override
                    public void onError(Throwable e) {
                        hideLoadingDialog();
                        e.printStackTrace();
                    }

                    @Override
                    public void onComplete() {
                        Log.i("BotListActivity", "load complete");
                        hideLoadingDialog();
                    }
                });
    }

    private void updateTitleStyle() {
        // Security mode picks the sec colour and selectors for the header, back and search views;
        // otherwise the unsec ones are used.
        if (AKeyManager.isSecurity()) {
            headLayout.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            searchButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headLayout.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            searchButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showLoadingDialog() {
        getIBaseActivity().showPGDialog(null,
                ResourceUtils.getString(context, R.string.loading));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup is only printed, so the activity can stay open without init
        // having completed.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_bot_list_layout);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration at the end of init.
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AKBotEvent event) {
        // Bot changes reload the list without the progress dialog.
        loadBotList(false);
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        updateTitleStyle();
        // needRefresh becomes true only after onStop, so the first resume relies on the load
        // already started in init.
        if(needRefresh)
            loadBotList(false);
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.THEME_CHANGED);
        GardeRexUtils.registerNewReceiver(this,themeReceiver,intentFilter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(themeReceiver);
        super.onStop();
        needRefresh = true;
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotRefreshEvent event) {
        // Same silent reload as for AKBotEvent.
        loadBotList(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent event) {
        // Finishes only when bot support is now off; an event that still reports support leaves
        // the screen open.
        if(!AppConfigManager.isSupportBot()){
            Log.w("BotListActivity","not support bot any more so finish activity");
            finish();
        }
    }
}
