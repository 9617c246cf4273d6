/*
 * Address book screen with two modes. When no purpose extra is given it browses, showing a
 * contacts page and a public-groups page in a non-swipeable pager with a tab bar. With a purpose
 * it acts as a user picker: a single contact page receives selection limits from the intent.
 * onCreate only finds views and wires listeners. The fragments are built on the first onResume
 * through switchView, because setupFragments writes into views that init must already have found.
 * Every page change, whether from a tab click or from the pager, goes through selectPage, which
 * updates the title text and the tab icons.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.EnterpriseManager;
import im.ui.view.NonSwipeableViewPager;
import im.ui.view.TabsPagerAdapter;
import im.ui.view.ActivityView;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.presenter.impl.PrivacySwitchPresenterImpl;
import ak.view.AKeyDialog;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import contract.PrivacySwitchView;

import java.util.ArrayList;

import presenter.PrivacySwitchPresenter;

import flavor.BuildFlavor;

@SuppressWarnings("deprecation")
public class AddressBookActivity extends SwipeBackActivity implements ActivityView, PrivacySwitchView {
    private TextView backText = null;
    private ContactFragment contactFragment;
    private PublicGroupFragment groupFragment;
    private TabsPagerAdapter pagerAdapter;
    /**
     * Set from outside through setmTotalUsers; it is shown in the title as a bracketed count only
     * when greater than zero.
     */
    private long totalUsers;
    /**
     * Same as totalUsers, but for the groups page.
     */
    private long totalGroups;
    /**
     * Read from the intent; when true, UserManager's selected-user list is cleared on every pause.
     */
    private boolean clearSelectedUsers;
    /**
     * An empty purpose means browsing mode with both pages. Any other value gives a single contact
     * page.
     */
    private String purpose;
    private ImageView addressBookIcon;
    private ImageView groupIcon;
    private View navigationTabLayout;
    private LinearLayout addressBookTab;
    private LinearLayout groupTab;
    private TextView tvAddressBook;
    private TextView tvGroup;
    private PrivacySwitchPresenter presenter;
    /**
     * Set when the fragments are built, so the repeated switchView calls from onResume build them
     * only once.
     */
    private boolean fragmentsInitialized;
    private boolean tabsInitialized;
    /**
     * Set when the picker branch runs with an intent; from then on setTitleByCurentFragment
     * returns early, so the "select user" title is kept.
     */
    private boolean hasIntentExtras = false;
    /**
     * Starts at -1 so the first selectPage(0) counts as a change and sets the title.
     */
    private int lastIndex = -1;
    private AKeyDialog hintDialog;
    private NonSwipeableViewPager viewPager;
    private int currentIndex;

    /**
     * Reads the extras and builds the contact fragment, then adds the group page only in browsing
     * mode. The plain branch needs both an empty purpose and at least one organization. For
     * example, an empty purpose with zero organizations takes the else branch: it sets
     * hasIntentExtras and the "select user" title, yet still adds the group tab because purpose is
     * empty.
     */
    private void setupFragments() {
        fragmentsInitialized = true;
        String simpleName = null;
        ArrayList<Fragment> fragments = new ArrayList<Fragment>();
        Intent intent = getIntent();
        if (intent != null) {
            purpose = intent.getStringExtra("purpose");
            clearSelectedUsers = intent.getBooleanExtra("EXTRA_BOOLEAN_CLEAR_SELECTED_USER", false);
            simpleName = intent.getStringExtra("group_simplename");
        }
        if (TextUtils.isEmpty(purpose) && EnterpriseManager.getInstance().getOrganizationSize() > 0) {
            contactFragment = new ContactFragment();
            contactFragment.type = purpose;
        } else {
            contactFragment = new ContactFragment();
            Bundle args = new Bundle();
            if (intent != null) {
                hasIntentExtras = true;
                // backText comes from init, so init must have run before this method.
                backText.setText(ResourceUtils.getString(context, R.string.select_user));
                args.putStringArrayList("forbidden_list", intent.getStringArrayListExtra("forbidden_list"));
                args.putBoolean("radioMode", intent.getBooleanExtra("radioMode", false));
                // An absent extra is passed on as -1.
                args.putInt("EXTRA_INT_MAX_COUNT", intent.getIntExtra("EXTRA_INT_MAX_COUNT", -1));
                args.putString("hint_prefix", intent.getStringExtra("hint_prefix"));
            }
            contactFragment.setArguments(args);
            contactFragment.type = purpose;
            if (intent != null) {
                // Defaults to -1 when the intent has no org_id_key.
                long orgID = intent.getLongExtra("org_id_key", -1);
                contactFragment.parentOrgId = orgID;
            }
            contactFragment.orgSimpleName = simpleName;
        }
        fragments.add(contactFragment);
        // The second page and the tab bar exist only in browsing mode, so position 1 is valid only
        // then.
        if (TextUtils.isEmpty(purpose)) {
            groupFragment = new PublicGroupFragment();
            fragments.add(groupFragment);
            navigationTabLayout.setVisibility(View.VISIBLE);
        }
        // Until this assignment selectPage only logs a warning and returns.
        viewPager = (NonSwipeableViewPager) findViewById(R.id.viewpager_layout);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // If setCurrentItem reports the change synchronously through this listener, the
                // nested selectPage updates lastIndex first. The outer doChange then sees equal
                // indices, so the title is set once.
                selectPage(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // With lastIndex at -1, this first selection always sets the title and icons.
        selectPage(0);
    }

    private void onAddressBookTabClick(View view) {
        selectPage(0);
    }

    private void onGroupTabClick(View view) {
        selectPage(1);
    }

    /**
     * Called from onCreate after setContentView. It finds the tab, icon and title views, wires the
     * click handlers and creates the privacy presenter used by onDestroy.
     */
    private void init() {
        presenter = new PrivacySwitchPresenterImpl(this);
        navigationTabLayout = findViewById(R.id.enterprise_address_book_navigation_tab_layout);
        addressBookIcon = (ImageView) findViewById(R.id.tab_address_book_tv);
        groupIcon = (ImageView) findViewById(R.id.tab_public_group_tv);
        addressBookTab = (LinearLayout) findViewById(R.id.ll_tab_address_book);
        groupTab = (LinearLayout) findViewById(R.id.ll_tab_address_group);
        tvAddressBook = (TextView) findViewById(R.id.tv_address_book);
        tvGroup = (TextView) findViewById(R.id.tv_address_group);

        addressBookTab.setOnClickListener(view -> onAddressBookTabClick(view));
        groupTab.setOnClickListener(view -> onGroupTabClick(view));

        backText = (TextView) findViewById(R.id.tv_title_back);
        backText.setText(ResourceUtils.getString(context, R.string.enterprise_address_book));
        backText.setOnClickListener(view -> onBackClick(view));

        if (!tabsInitialized) {
            tabsInitialized = true;
        }

        // The text tab labels are made visible only for the "brit" build flavor.
        if (BuildFlavor.isFlavor("brit")) {
            tvAddressBook.setVisibility(View.VISIBLE);
            tvGroup.setVisibility(View.VISIBLE);
        }
    }

    private void onBackClick(View view) {
        finish();
    }

    /**
     * Moves the pager, updates the title when the index changed, and records the new index.
     */
    private void selectPage(int position) {
        if (viewPager == null) {
            Log.w("AddressBookActivity", "mlayout is null");
            return;
        }
        viewPager.setCurrentItem(position);
        doChange(lastIndex, position);
        lastIndex = position;
    }

    @Override
    public void dimissHintDialog() {
        if (hintDialog != null) {
            hintDialog.dismiss();
        }
    }

    @Override
    public void doChange(int oldPosition, int newPosition) {
        if (oldPosition != newPosition) {
            setTitleByCurentFragment(newPosition);
        }
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public TextView getmBackTxt() {
        return backText;
    }

    public int getmCurrentIndex() {
        return currentIndex;
    }

    public long getmTotalGroups() {
        return totalGroups;
    }

    public long getmTotalUsers() {
        return totalUsers;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.enterprise_address_book_activity);
            init();
        } catch (Exception e) {
            Log.i("AddressBookActivity", " onCreate");
            e.printStackTrace();
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        // The presenter is created in init.
        presenter.destroy();
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (clearSelectedUsers) {
            UserManager.getInstance().clearSelectedUserList();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume goes through switchView; only the first one builds the fragments.
        switchView();
    }

    /**
     * Page 0 and page 1 each set the title and swap the icons, so the selected tab shows its "_2"
     * drawable. With totalUsers = 12 on page 0, the title is the address book string followed by
     * the bracket string formatted with 12. Other positions change nothing.
     */
    public void setTitleByCurentFragment(int position) {
        if (hasIntentExtras) {
            return;
        }
        currentIndex = position;
        String title = null;
        switch (position) {
            case 0:
                if (!"set_department".equals(purpose)) {
                    title = ResourceUtils.getString(context, R.string.address_book);
                }
                if (totalUsers > 0) {
                    backText.setText(title + ResourceUtils.getString(context, R.string.left_bracket_number_right_bracket, totalUsers));
                } else {
                    backText.setText(title);
                }
                addressBookIcon.setImageResource(R.drawable.public_user_2);
                groupIcon.setImageResource(R.drawable.public_group_1);
                break;
            case 1:
                if (!"set_department".equals(purpose)) {
                    title = ResourceUtils.getString(context, R.string.public_group);
                }
                if (totalGroups > 0) {
                    backText.setText(title + ResourceUtils.getString(context, R.string.left_bracket_number_right_bracket, totalGroups));
                } else {
                    backText.setText(title);
                }
                addressBookIcon.setImageResource(R.drawable.public_user_1);
                groupIcon.setImageResource(R.drawable.public_group_2);
                break;
            default:
                break;
        }

    }

    public void setmCurrentIndex(int mCurrentIndex) {
        this.currentIndex = mCurrentIndex;
    }

    public void setmTotalGroups(long mTotalGroups) {
        this.totalGroups = mTotalGroups;
    }

    public void setmTotalUsers(long mTotalUsers) {
        this.totalUsers = mTotalUsers;
    }

    @Override
    public void showHintDialog() {
        // The dialog is created on first use and reused after that.
        if (hintDialog == null) {
            hintDialog = new AKeyDialog(this);
        }
        hintDialog.show();
    }

    @Override
    public void showToastMessage(String message) {
        getIBaseActivity().showToast(message);
    }


    @Override
    public void switchView() {
        AppConfigManager.getInstance().getPublicSwitch();
        // Any open hint dialog is dismissed; the fragments are then built on the first call only.
        dimissHintDialog();
        if (!fragmentsInitialized) {
            setupFragments();
        }
    }
}
