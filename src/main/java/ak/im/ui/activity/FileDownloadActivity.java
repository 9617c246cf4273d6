/*
 * Hosts two download-record lists in a non-swipeable pager, switched by two tab headers, and lets
 * the user delete all download records. Tab taps and page changes both go through selectTab.
 * selectTab moves the pager, restyles the headers through doChange and setTab, and records
 * currentTab. A confirmation dialog starts an RxJava delete on the io scheduler, and
 * DeleteRecordsObserver handles its result on the main thread. The title-bar colors follow
 * AKeyManager.isSecurity() and are reapplied on resume and on a theme broadcast received between
 * onStart and onStop.
 */
package ak.im.ui.activity;

import app.im.BroadcastActions;
import app.im.R;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.DownloadFileManager;
import im.ui.view.ActivityView;
import im.ui.view.NonSwipeableViewPager;
import im.ui.view.TabsPagerAdapter;
import ak.im.utils.GardeRexUtils;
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
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;

public class FileDownloadActivity extends SwipeBackActivity implements ActivityView{

    private TextView titleBackView;

    private ImageView moreButton;

    private View headView;

    private NonSwipeableViewPager viewPager;

    TabsPagerAdapter pagerAdapter;

    TextView tab1Text;
    View tab1Indicator;

    TextView tab2Text;
    View tab2Indicator;

    /**
     * Two instances of one fragment class, told apart only by setType: 0 for the first page, 1 for
     * the second.
     */
    DownloadRecordFragment tab1Fragment;
    DownloadRecordFragment tab2Fragment;

    /**
     * Reapplies the title-bar theme on REFRESH_TITLE_THEME; it is registered in onStart and
     * unregistered in onStop, so it only fires while the activity is started.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshTheme();
        }
    };

    /**
     * Insertion order fixes the pager positions: tab1Fragment is page 0 and tab2Fragment is page
     * 1, matching the indexes selectTab and setTab use.
     */
    ArrayList fragments = new ArrayList();
    /**
     * currentTab is the page selectTab last applied and is what doChange compares against;
     * selectedTab is only written by setTab.
     */
    int currentTab = 0;
    int selectedTab = 0;

    private void init(){
        // The starting page comes from the DEFAULT_FRAGMENT extra, and is 0 when the extra is
        // absent.
        int defaultTab = getIntent().getIntExtra("DEFAULT_FRAGMENT", 0);
        titleBackView = (TextView)findViewById(R.id.tv_title_back);

        moreButton = (ImageView) findViewById(R.id.iv_other_op);
        moreButton.setOnClickListener(v -> onMoreClick(v));
        headView = findViewById(R.id.main_head);
        titleBackView.setOnClickListener(v -> onBackClick(v));
        viewPager = findViewById(R.id.viewpager_layout);

        tab1Fragment  = new DownloadRecordFragment();
        tab1Fragment.setType(0);
        tab2Fragment  = new DownloadRecordFragment();
        tab2Fragment.setType(1);
        fragments.add(tab1Fragment);
        fragments.add(tab2Fragment);

        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        tab1Text = findViewById(R.id.tv_tab1);
        tab1Indicator = findViewById(R.id.v_tab1_indicator);

        tab2Text = findViewById(R.id.tv_tab2);
        tab2Indicator = findViewById(R.id.v_tab2_indicator);

        findViewById(R.id.ll_tab1).setOnClickListener((v) -> onTab1Click(v));
        findViewById(R.id.ll_tab2).setOnClickListener((v) -> onTab2Click(v));

        // Keeps the tab headers in step when the page changes by a route other than a tab tap.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

        });
        // With currentTab still 0, a default of 0 makes doChange skip setTab, so the first tab
        // keeps the look given by the layout; a default of 1 restyles the headers.
        selectTab(defaultTab);

    }

    private void onMoreClick(View v){
        showDeleteDialog();


    }

    private void onBackClick(View v){
        this.finish();
    }

    private void onTab1Click(View v){
        selectTab(0);
    }

    private void onTab2Click(View v){
        selectTab(1);
    }

    /**
     * Closes the confirmation dialog first, then deletes on the io scheduler and delivers the
     * result on the main thread, where DeleteRecordsObserver updates the fragment's views.
     */
    private void deleteAllRecords(View v){
        getIBaseActivity().dismissAlertDialog();
        DownloadFileManager.getInstance().deleteDownloadRecordWithRX(this).
                subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).
                subscribe(new DeleteRecordsObserver(this));
    }

    /**
     * Picks the title-bar background color and button selectors from the security state; both
     * branches set the same three views.
     */
    private void refreshTheme() {
        if(AKeyManager.isSecurity()){
            headView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            moreButton.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            headView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            moreButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Example: i = 1 colors the second label as selected, shows only its indicator and keeps the
     * more button visible; any value other than 0 or 1 only updates selectedTab.
     */
    public void setTab(int i) {
        this.selectedTab = i;
        if(i==0){
            GardeRexUtils.setTextColor(tab1Text, R.color.download_tab_selected);
            GardeRexUtils.setTextColor(tab2Text, R.color.download_tab_unselect);
            tab1Indicator.setVisibility(View.VISIBLE);
            tab2Indicator.setVisibility(View.INVISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        }else if(i==1){
            GardeRexUtils.setTextColor(tab1Text, R.color.download_tab_unselect);
            GardeRexUtils.setTextColor(tab2Text, R.color.download_tab_selected);
            tab1Indicator.setVisibility(View.INVISIBLE);
            tab2Indicator.setVisibility(View.VISIBLE);
            moreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Moves the pager, restyles the headers if the page differs from currentTab, then records it;
     * it only logs when init has not found the pager.
     */
    private void selectTab(int defaultTab){
        if(viewPager!=null) {
            viewPager.setCurrentItem(defaultTab);
            doChange(currentTab, defaultTab);
            currentTab = defaultTab;
        }else{
            Log.w("FileDownloadActivity","mlayout is null");
        }
    }

    private void showDeleteDialog(){
        getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.delete_all_download_records), v -> deleteAllRecords(v));
    }

    /**
     * Restyles only on a real change, so repeated selections of the same page, such as the page
     * listener echoing a tab tap, leave the headers as they are.
     */
    @Override
    public void doChange(int oldPosition, int selectedTab) {
        if(oldPosition!=selectedTab){
            setTab(selectedTab);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState){
        // Any exception from window setup, inflation or init is printed and not rethrown, leaving
        // the activity open with whatever views were set up.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_file_download_layout);
            init();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        refreshTheme();

    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.REFRESH_TITLE_THEME);
        GardeRexUtils.registerNewReceiver(this, refreshReceiver, filter);
    }

    @Override
    protected void onStop() {
        // Pairs with the registration in onStart; unregistering a receiver that is not registered
        // throws IllegalArgumentException.
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }

}
