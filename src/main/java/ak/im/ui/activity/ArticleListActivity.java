/*
 * Article list screen that holds a single ArticleListFragment in a non-swipeable pager. During
 * init, any fragments already in the fragment manager, such as ones restored after recreation, are
 * removed before the new adapter is attached. A BotSupportEvent finishes the screen when channel
 * support is no longer reported.
 */
package ak.im.ui.activity;

import ak.im.sdk.manager.AppConfigManager;
import im.ui.view.NonSwipeableViewPager;
import im.ui.view.TabsPagerAdapter;
import ak.im.utils.Log;
import app.im.R;

import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.blocklist.ArticleListFragment;

import app.event.BotSupportEvent;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 公众号文章列表界面
 */
@SuppressWarnings("deprecation")
public class ArticleListActivity extends SwipeBackActivity {

    TextView backText;
    RecyclerView voteList;
    RelativeLayout mainHead;
    NonSwipeableViewPager viewPager;
    TabsPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Setup failures are only printed; unlike the other screens, the activity stays open.
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_article_list_layout);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    private void init() {
        backText = (TextView) findViewById(R.id.tv_title_back);
        backText.setOnClickListener(view -> onBackClick(view));
        voteList = (RecyclerView) findViewById(R.id.rv_vote_op_list);
        mainHead = (RelativeLayout) findViewById(R.id.main_head);
        // commitNow removes each old fragment synchronously, so the adapter starts with a fragment
        // manager that no longer holds the restored instances.
        List<Fragment>fragmentList = getSupportFragmentManager().getFragments();
        if (fragmentList != null){
            for (Fragment fragment : fragmentList) {
                Log.w("ArticleListActivity", "we will remove old fragment:" + fragment);
                getSupportFragmentManager().beginTransaction().remove(fragment).commitNow();
            }
            Log.i("ArticleListActivity", "this for check whether fragment count is 0");
        } else {
            Log.w("ArticleListActivity", "there is nothing old fragment");
        }
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        ArticleListFragment articleListFragment = new ArticleListFragment();
        fragments.add(articleListFragment);
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
        // The limit equals the page count, which is one here.
        viewPager.setOffscreenPageLimit(fragments.size());
        // Turns off the pager's swipe handling, so the page can only be changed from code.
        viewPager.setSwipe(false);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BotSupportEvent event) {
        // The check runs on each event; the screen closes only when channel support is reported
        // off.
        if (!AppConfigManager.isSupportChannel()) {
            Log.w("ArticleListActivity", "not support channel any more so finish activity");
            finish();
        }
    }

}
