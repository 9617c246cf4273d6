/*
 * Shows the cloud-drive classify directories and lets the user open, add, rename or delete them,
 * while every server action goes to a presenter that reports back through the MiYunClassifyView
 * methods. onCreate builds the views and asks the presenter for the directory list. onResume asks
 * for the capacity and, in security mode, refills the list from MessageManager's item list. A
 * single AKeyDialog shows the long-press options and the add and rename forms, and nameEdit,
 * nameCheckTip and confirmButton point at whichever form was inflated last. Typing in a form runs
 * a throttled name check, whose delayed posts sit on a main-thread handler that onDestroy clears.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.AsimMiYunClassifyItem;
import ak.im.module.User;
import ak.im.sdk.manager.AKeyManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.MiYunClassifyListAdapter;
import im.ui.view.CapacityFormatUtils;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import app.presenter.impl.MiYunClassifyPresenterImpl;
import ak.view.AKeyDialog;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.jakewharton.rxbinding2.view.RxView;

import view.MiYunClassifyView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import headerView.MiYunClassifyPresenter;

public class MiYunClassifyActivity extends SwipeBackActivity implements MiYunClassifyView {

    private static final String TAG = "MiYunClassifyActivity";

    private RelativeLayout titleBar;
    private TextView backButton;

    private View addClassifyButton;

    private ListView classifyList;

    private MiYunClassifyPresenter presenter;

    private MiYunClassifyListAdapter classifyAdapter;

    private AKeyDialog dialog;

    private EditText nameEdit;
    private TextView nameCheckTip;
    private Button confirmButton;

    /**
     * Holds deferred name-check posts from ClassifyNameWatcher on the main looper, so a deferred
     * check runs on the UI thread and onDestroy can cancel all of them in one call.
     */
    private final Handler nameCheckHandler = new Handler(Looper.getMainLooper());

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public IBaseActivity getIBase() {
        return getIBaseActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mi_yun_classify_activity);
        presenter = new MiYunClassifyPresenterImpl(this);
        init();
        getIBaseActivity().setBackText(R.string.back);
        showLoading(true);
        presenter.queryMiyunClassify();
    }

    @Override
    protected void onDestroy() {
        // Pending name checks are dropped before the presenter is destroyed, so a queued check
        // cannot call checkNameValidity on it afterwards.
        nameCheckHandler.removeCallbacksAndMessages(null);
        presenter.destory();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Capacity is asked for again on every resume, so the right-hand title text updates after
        // the user returns from the cloud drive.
        presenter.queryMiyunCapacity();
        updateSecurityTheme();
        // Outside security mode the list is hidden but keeps its layout space, and the adapter
        // keeps whatever data it last had.
        if (AKeyManager.isSecurity()) {
            classifyList.setVisibility(View.VISIBLE);
            refreshListView(MessageManager.getInstance().getClassifyItemList());
        } else {
            classifyList.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void refreshListView(ArrayList<AsimMiYunClassifyItem> list) {
        // Sorts the given list in place by the items' natural order before handing it to the
        // adapter, so the caller's list is reordered too.
        Collections.sort(list);
        classifyAdapter.setData(list);
        classifyAdapter.notifyDataSetChanged();
    }

    @Override
    public void refreshMiyunCapacity(Map.Entry<Long, Long> capacityInfo) {
        Log.i(TAG,"curr capacity:" + capacityInfo + " max cap:" + capacityInfo.getValue());
        // The key is the current size and the value is the maximum, each formatted by
        // CapacityFormatUtils. Only when both are negative, for example (-1, -1), does the title
        // read "no limit"; (-1, 1024) is still formatted as two sizes.
        if (capacityInfo.getKey() < 0 && capacityInfo.getValue() < 0) {
            getIBaseActivity().setRightText(ResourceUtils.getString(context, R.string.no_limit));
            return;
        }
        String currCapacity = CapacityFormatUtils.getShowCapacity(capacityInfo.getKey());
        String maxCapacity = CapacityFormatUtils.getShowCapacity(capacityInfo.getValue());
        getIBaseActivity().setRightText(currCapacity + " / " + maxCapacity);
    }

    @Override
    public void refreshNameCheckTips(boolean nameValid, String msg) {
        // The three name-form fields are set only once a form has been inflated, so a call before
        // any add or rename dialog is logged and ignored.
        if (nameCheckTip == null) {
            Log.w(TAG, "name check tip view not init");
            return;
        }
        // A true flag shows msg and disables confirm, and false hides the tip and enables confirm.
        // For example, the watcher passes true with the not-null message when the field is
        // cleared, so an empty name cannot be submitted.
        if (nameValid) {
            confirmButton.setBackgroundResource(R.drawable.light_green_button);
            confirmButton.setEnabled(false);
            nameCheckTip.setText(msg);
            nameCheckTip.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setBackgroundResource(R.drawable.btn_positive_selector);
            confirmButton.setEnabled(true);
            nameCheckTip.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void showLoading(boolean showFlag) {
        if (showFlag) {
            getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.load_group_ing), false);
        } else {
            getIBaseActivity().dismissPGDialog();
        }
    }

    private void onAddClassifyClick(View v) {
        showAddClassifyDialog();
    }

    private void onItemClick(View v) {
        View classifyName = v.findViewById(R.id.miyun_classify_item_title);
        // Expects the adapter to have stored the row's AsimMiYunClassifyItem as the tag of its
        // title view.
        AsimMiYunClassifyItem classifyItem = (AsimMiYunClassifyItem) classifyName.getTag();
        openCloudDriver(classifyItem);
    }

    private boolean onItemLongClick(View v) {
        View classifyName = v.findViewById(R.id.miyun_classify_item_title);
        AsimMiYunClassifyItem classifyItem = (AsimMiYunClassifyItem) classifyName.getTag();
        // The returned true tells the list that the long press was consumed, so no plain click
        // follows.
        return showItemOptions(classifyItem);
    }

    private void onBackClick(View v) {
        finish();
    }

    private void onDeleteClick(AsimMiYunClassifyItem item, View v) {
        deleteClassify(item.getDirectoryId());
    }

    private void onModifyClick(AsimMiYunClassifyItem item, View v) {
        showModifyClassifyDialog(item.getDirectoryId());
    }

    private boolean showItemOptions(AsimMiYunClassifyItem selectedItem) {
        // Directories with ids below 100 get only a toast and no options. For example, id 3 shows
        // the can-not-delete message and still returns true.
        if (selectedItem.getDirectoryId() < 100) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.miyun_classify_can_not_delete));
            return true;
        }
        View view = LayoutInflater.from(this).inflate(R.layout.miyun_classify_long_click_dialog, null);
        view.findViewById(R.id.miyun_classify_long_click_delete).setOnClickListener(v -> onDeleteClick(selectedItem, v));
        view.findViewById(R.id.miyun_classify_long_click_modify).setOnClickListener(v -> onModifyClick(selectedItem, v));
        showDialog(true, view);
        return true;
    }

    /**
     * The dialog is created on first use and reused after that, so the options dialog and the add
     * and rename forms replace each other's content instead of stacking.
     */
    private void showDialog(boolean show, View view) {
        if (dialog == null) {
            dialog = new AKeyDialog(this);
        }
        if (show) {
            // setView swaps in the new content on every show. A touch outside the dialog closes
            // it.
            dialog.setView(view).setCanceledOnTouchOutside(true); dialog.show();
        } else {
            dialog.dismiss();
        }
    }

    private void init() {
        initTitleBar();
        initListView();
        initAddButton();
        updateSecurityTheme();
        TextView searchView = (TextView) findViewById(R.id.search_text);
        // With input type TYPE_NULL no keyboard opens, so the search field acts only as a trigger
        // for opening the user's own cloud drive.
        searchView.setInputType(InputType.TYPE_NULL);
        // throttleFirst lets the first touch event through and drops any others within one second,
        // so the down, move and up events of one tap open the drive only once.
        RxView.touches(searchView).throttleFirst(1000, TimeUnit.MILLISECONDS).subscribe(
                ev -> onSearchTouch(ev));
        findViewById(R.id.ll_search).setOnClickListener(v -> onSearchClick(v));
    }

    private void createClassify(String name) {
        showLoading(true);
        // The dialog closes before the request, and the loading dialog stays up until
        // showLoading(false) is called.
        showDialog(false, null);
        presenter.createMiyunClassify(name);
    }

    private void showAddClassifyDialog() {
        View customView = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog, null);
        // Rebinds the shared form fields to this new dialog, so refreshNameCheckTips updates the
        // form the user is looking at.
        nameEdit = customView.findViewById(R.id.miyun_add_name_et);
        nameCheckTip = customView.findViewById(R.id.miyun_add_name_check_tip);
        confirmButton = customView.findViewById(R.id.miyun_add_name_btn);
        // Each form gets a new watcher, so the throttle count and window start fresh from the
        // moment the dialog opens.
        nameEdit.addTextChangedListener(new ClassifyNameWatcher());
        confirmButton.setOnClickListener(v -> onConfirmAddClick(v));
        showDialog(true, customView);
    }

    private void openCloudDriver(AsimMiYunClassifyItem selectedItem) {
        // Opens the selected directory with the flag false. openMyCloudDriver instead passes
        // directory -1 and true.
        GardeRexUtils.startCloudDriverActivity(getIBaseActivity(),
                "ak_cloud_check", UserManager.getInstance().getUserMe().getJID(), selectedItem.getDirectoryId(), false);
        overridePendingTransition(0, 0);
    }

    private void deleteClassify(long id) {
        showLoading(true);
        showDialog(false, null);
        presenter.deleteMiyunClassify(id);
    }

    private void showModifyClassifyDialog(long id) {
        // Closes the long-press options first, then reuses the same dialog for the rename form.
        showDialog(false, null);
        View customModifyView = LayoutInflater.from(this).inflate(R.layout.miyun_add_classify_dialog, null);
        ((TextView) customModifyView.findViewById(R.id.miyun_add_title)).setText(getText(R.string.miyun_classify_modify));
        nameEdit = customModifyView.findViewById(R.id.miyun_add_name_et);
        confirmButton = customModifyView.findViewById(R.id.miyun_add_name_btn);
        nameCheckTip = customModifyView.findViewById(R.id.miyun_add_name_check_tip);
        nameEdit.addTextChangedListener(new ClassifyNameWatcher());
        // The directory id is captured in the lambda, so confirm renames the directory that was
        // long-pressed.
        confirmButton.setOnClickListener(v -> onConfirmModifyClick(id, v));
        showDialog(true, customModifyView);
    }

    private void openMyCloudDriver() {
        User me = UserManager.getInstance().getUserMe();
        // With no current user the tap does nothing.
        if (me != null) {
            GardeRexUtils.startCloudDriverActivity(getIBaseActivity(),
                    "ak_cloud_check", me.getJID(), -1, true);
        }
    }

    private void initAddButton() {
        addClassifyButton = findViewById(R.id.add_miyun_classify);
        addClassifyButton.setOnClickListener(v -> onAddClassifyClick(v));
    }

    private void initListView() {
        classifyList = (ListView) findViewById(R.id.mi_yun_classify_list);
        classifyAdapter = new MiYunClassifyListAdapter(MiYunClassifyActivity.this);
        classifyAdapter.setClickListener(v -> onItemClick(v));
        classifyAdapter.setLongClickListener(v -> onItemLongClick(v));
        classifyList.setAdapter(classifyAdapter);
    }

    private void initTitleBar() {
        titleBar = (RelativeLayout) findViewById(R.id.main_head);
        backButton = (TextView) findViewById(R.id.tv_title_back);
        backButton.setText(ResourceUtils.getString(this, R.string.back));
        backButton.setOnClickListener(v -> onBackClick(v));
    }

    private void onConfirmAddClick(View v) {
        // The trimmed text is sent as it is. The watcher has already disabled confirm for empty,
        // illegal or over-48-character names.
        String newName = nameEdit.getText().toString().trim();
        createClassify(newName);
    }

    private void onConfirmModifyClick(long id, View v) {
        String newName = nameEdit.getText().toString().trim();
        modifyClassify(newName, id);
    }

    private void modifyClassify(String newName, long id) {
        showLoading(true);
        showDialog(false, null);
        presenter.modifyMiyunClassify(newName, id);
    }

    /**
     * Runs from init and on every resume. The add button is enabled only in security mode,
     * matching the list's visibility in onResume.
     */
    private void updateSecurityTheme() {
        if (AKeyManager.isSecurity()) {
            titleBar.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            backButton.setBackgroundResource(R.drawable.sec_title_selector);
            addClassifyButton.setEnabled(true);
        } else {
            addClassifyButton.setEnabled(false);
            titleBar.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            backButton.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * 搜索框触碰
     *
     * @param ev
     */
    private void onSearchTouch(MotionEvent ev) {
        Log.w(TAG,"check on touch:" + ev.getAction());
        openMyCloudDriver();
    }

    /**
     * 搜索框点击
     *
     * @param view
     */
    private void onSearchClick(View view) {
        openMyCloudDriver();

    }

    /**
     * Limits name checks: within intervalMillis of the last check, up to maxCount changes are
     * deferred to the end of the window, and only the newest text in that window is checked.
     */
    class ClassifyNameWatcher implements TextWatcher {

        private long intervalMillis = 500;
        private int maxCount = 3;
        private int count = 0;
        /**
         * The first window starts when the watcher is created, so a keystroke within 500 ms of
         * opening the dialog is deferred.
         */
        private long lastCheckTime = DateUtils.getCurDateLong();

        private String pendingName;

        /**
         * When the deferred check fires it resets the count and starts a new window, checking
         * whatever pendingName was last set to.
         */
        private final Runnable pendingCheck = () -> {
            this.count = 0;
            lastCheckTime = DateUtils.getCurDateLong();
            presenter.checkNameValidity(pendingName);
        };

        /**
         * Returns the limit maxCount, not the running count.
         */
        public int getCount() {
            return maxCount;
        }

        public ClassifyNameWatcher setCount(int maxCount) {
            this.maxCount = maxCount;
            return this;
        }

        public long getTime() {
            return intervalMillis;
        }

        public ClassifyNameWatcher setTime(long intervalMillis) {
            this.intervalMillis = intervalMillis;
            return this;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        /**
         * 校验名称,间隔时间内最多跳过maxCount次名称校验请求
         * @param s
         * @param start
         * @param before
         * @param count
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            String checkString = s.toString().trim();
            // Any earlier deferred check is cancelled on each change, so at most one is queued at
            // a time.
            nameCheckHandler.removeCallbacks(pendingCheck);
            // Local rules come before the presenter check: the name must be non-empty, pass
            // StringUtils.checkString, and be at most 48 characters after trimming.
            if (!StringUtils.isEmptyString(checkString) && StringUtils.checkString(checkString) &&
                    checkString.length() <= 48) {
                // Hides the tip and re-enables confirm while the name passes the local rules.
                refreshNameCheckTips(false, null);
                long nowTime = DateUtils.getCurDateLong();
                Log.d(TAG,"this time:" + DateUtils.getFullDate(nowTime) + " last time:" + DateUtils.getFullDate(lastCheckTime) +
                        " this count:" + this.count + " last count:" + maxCount);
                // Trace with the defaults and the window starting at T: a change at T+100 sets
                // count to 1 and posts a check for T+500. Changes at T+200 and T+300 re-post and
                // raise count to 3. A fourth at T+350 checks at once and starts a new window. Any
                // change after T+500 also checks at once.
                if (this.count < maxCount && nowTime < lastCheckTime + intervalMillis) {
                    this.count++;
                    pendingName = checkString;
                    nameCheckHandler.postDelayed(pendingCheck, lastCheckTime + intervalMillis - nowTime);
                } else {
                    this.count = 0;
                    lastCheckTime = nowTime;
                    // Immediate check, with the window restarted at now.
                    presenter.checkNameValidity(s.toString().trim());
                }
            } else {
                // Empty is reported first, then too long, then any other failure as an illegal
                // name. No presenter check is made in these cases.
                if (StringUtils.isEmptyString(checkString)) {
                    refreshNameCheckTips(true, ResourceUtils.getString(context, R.string.miyun_classify_name_not_null));
                } else if (checkString.length() > 48) {
                    refreshNameCheckTips(true, ResourceUtils.getString(context, R.string.miyun_classify_name_too_long));
                } else {
                    refreshNameCheckTips(true, ResourceUtils.getString(context, R.string.miyun_classify_name_illegal));
                }
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
