/*
 * Shows one group review, chosen by the group name and review id in the launching intent, and lets
 * the current user score it, give or change feedback, and, through a popup menu, export, forward,
 * close or delete it. initViews resolves the group, resets the screen to an empty state and starts
 * queryReviewInfo. That query fetches the review on an IO thread and hands it to bindReviewInfo on
 * the main thread. bindReviewInfo stores the result in reviewInfo, which the submit, modify, popup
 * and feedback-hint code all read. Each successful submit, feedback change or close re-runs the
 * query without a dialog, so the screen always shows the server's latest state.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.GroupUser;
import ak.im.module.IQException;
import ak.im.module.ReviewIndexItem;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.GlideImageManager;
import ak.im.sdk.manager.GroupManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.UserManager;
import im.ui.view.MaxHeightListView;
import im.ui.view.GroupUserAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.im.BroadcastActions;
import app.presenter.impl.AttachDownloadPresenterImpl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.ui.adapter.ReviewIndexAdapter;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;

import display.DisplayNameUtil;

import app.event.ReviewDeleteEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import views.AttachmentView;

import java.util.ArrayList;
import java.util.List;

import listener.SoftKeyboardListener;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import presenter.AttachDownloadPresenter;

import rx.RxObserver;

/**
 * Also acts as the AttachmentView for its attachment presenter, which gets the attachment list
 * through recyclerView and inflateRecyclerView.
 */
public class ReviewInfoActivity extends SwipeBackActivity implements AttachmentView {

    private Group group;
    /**
     * Stays -1 when the intent carries no review_id extra. It is sent with every query, submit,
     * close and delete call, and matched against incoming ReviewDeleteEvents.
     */
    private long reviewId = -1;
    /**
     * Null until the first query succeeds, then replaced on each refresh by bindReviewInfo. The
     * popup, export, forward and feedback-hint code read this last bound copy.
     */
    private Garderex.MucReviewInfo reviewInfo;
    private TextView titleBackButton, visibleRangeView, feedbackRangeHintView;
    private EditText feedbackEdit;
    private Button submitButton;
    private ImageView moreOpView;
    private RecyclerView attachRecyclerView;
    private View mainHeadView,emptyAreaView,attachTitleView,reviewerDetailHintView,unreviewedLayout,reviewedLayout,feedbackTitleView;
    private MaxHeightListView reviewListView;
    private TextView subjectView;
    private RecyclerView reviewedMemberView, unreviewedMemberView,indexRecyclerView;
    private String comeFrom;
    private TextView groupReviewButton,indexTitleView;
    private NestedScrollView layoutScroll;
    private AttachDownloadPresenter attachmentPresenter;
    /**
     * Created the first time a review with score items is shown, then reused and refilled on later
     * refreshes. submitReview treats a null adapter as a review with no scores.
     */
    private ReviewIndexAdapter indexAdapter;

    /**
     * Repaints the title bar when a refresh-title broadcast arrives. It is registered in onStart
     * and unregistered in onStop, so it only listens while the screen is visible.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleStyle();
        }
    };
    /**
     * Set in bindReviewInfo from the current username and the review's originator. popupWindow
     * reads it to decide whether to show the delete and close buttons.
     */
    private boolean isOriginator;
    boolean isNewIntent = false;
    /**
     * True once the user has a stored result on a review that has score items. showReviewIndex
     * then switches grading off in the adapter.
     */
    boolean hasSubmittedScore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The no-title window feature has to be requested before any content view is set, so this
        // comes before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_review_info_layout);
        // Registering before initViews means a delete event that arrives while the first query is
        // running can still close the screen.
        EventBusUtils.register(this);
        initViews(getIntent());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBusUtils.unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(ReviewDeleteEvent event){
        if (reviewId == event.getReviewID()){
            Log.i("ReviewInfoActivity","remote destroy review");
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        isNewIntent = true;
        initViews(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The title style is applied on every resume and also on each refresh broadcast, so a
        // change to the group's security flag shows up either way.
        updateTitleStyle();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter filter = new IntentFilter();
        filter.addAction(BroadcastActions.ACTION_REFRESH_TITLE);
        // Paired with the unregisterReceiver call in onStop. Each start registers exactly once and
        // each stop removes it.
        GardeRexUtils.registerNewReceiver(this,refreshReceiver,filter);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(refreshReceiver);
        super.onStop();
    }

    /**
     * Reads the intent extras, finds every view and wires the click handlers, then starts the
     * first query. It runs from both onCreate and onNewIntent.
     */
    private void initViews(Intent intent) {
        comeFrom = intent.getStringExtra("come_from");
        reviewId = intent.getLongExtra("review_id",-1);
        titleBackButton = findViewById(R.id.tv_title_back);

        moreOpView = findViewById(R.id.iv_other_op);

        subjectView = findViewById(R.id.tv_review_subject);
        visibleRangeView = findViewById(R.id.tv_visual_range);
        feedbackEdit = findViewById(R.id.ev_review_feedback);
        submitButton = findViewById(R.id.btn_review);
        layoutScroll = findViewById(R.id.review_info_layout);
        feedbackRangeHintView = findViewById(R.id.tv_feedback_visible_range_hint);
        feedbackRangeHintView.setVisibility(View.GONE);
        reviewedMemberView = findViewById(R.id.gv_reviewed_member);
        unreviewedMemberView = findViewById(R.id.gv_un_reviewed_member);
        reviewedLayout = findViewById(R.id.ll_review_view);
        unreviewedLayout = findViewById(R.id.ll_unreview_view);
        reviewListView = findViewById(R.id.reviews);
        attachTitleView = findViewById(R.id.attach_title);
        attachRecyclerView = findViewById(R.id.review_attach_view);
        feedbackTitleView = findViewById(R.id.feedback_title);
        reviewerDetailHintView = findViewById(R.id.tv_reviewer_detail_hint);
        submitButton.setOnClickListener(this::onSubmitClick);
        moreOpView.setOnClickListener(this::onMoreClick);
        mainHeadView = findViewById(R.id.main_head);
        emptyAreaView = findViewById(R.id.empty_area);
        titleBackButton.setOnClickListener(this::onBackClick);
        // The aim_group extra is turned into a simple name and then looked up. If no group is
        // found the activity finishes before any query, because every server call below uses
        // group.getSimpleName().
        String aim = intent.getStringExtra("aim_group");
        aim = GroupManager.getInstance().getSimpleNameByGroupname(aim);
        group = GroupManager.getInstance().getGroupBySimpleName(aim);
        if (group == null) {
            Log.w("ReviewInfoActivity", "group is null finish activity.");
            finish();
            return;
        }
        // Starts in the empty state. The scroll content, submit button and more button stay hidden
        // until a query succeeds and bindReviewInfo reveals them.
        emptyAreaView.setVisibility(View.VISIBLE);
        layoutScroll.setVisibility(View.GONE);
        submitButton.setVisibility(View.GONE);
        moreOpView.setVisibility(View.GONE);
        // The cursor in the feedback box shows only while the soft keyboard is open.
        getIBaseActivity().registerSoftKeyboardListener(new SoftKeyboardListener() {
            @Override
            public void softKeyboardClose() {
                feedbackEdit.setCursorVisible(false);
            }

            @Override
            public void softKeyboardOpen() {
                feedbackEdit.setCursorVisible(true);
            }
        });
        attachmentPresenter = new AttachDownloadPresenterImpl(this, getIBaseActivity(), 1);
        indexTitleView = findViewById(R.id.tv_review_index_title);
        groupReviewButton = findViewById(R.id.tv_1);
        groupReviewButton.setOnClickListener(this::onGroupReviewClick);
        indexRecyclerView = findViewById(R.id.rv_index);
        // Passing true shows a blocking progress dialog, and on failure the screen stays in its
        // empty state with the bottom bar hidden.
        queryReviewInfo(true);
        feedbackEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The visibility hint appears only while the user has no stored result yet and the
                // box holds text. Clearing the box, or already having a result, hides it.
                if (!reviewInfo.getResult().hasMyReviewResult() && s.length() > 0) {
                    displayFeedbackVisibleRangeHint();
                } else {
                    hideFeedbackVisibleRangeHint();
                }
            }
        });
    }

    /**
     * Opens the list of reviews for this same group.
     */
    private void onGroupReviewClick(View view){
        GardeRexUtils.startGroupReviewActivity(getIBaseActivity(),group.getSimpleName());
    }

    private void onModifyClick(Garderex.UserMucReviewResult rst, View view){
        modifyFeedback(rst);
    }

    private void onSubmitClickAlt(View view){
        submitReview();
    }

    /**
     * 未表决时添加提交按钮，表决过以后添加修改按钮，状态是结束的时候不能修改
     */
    private void showMyReviewResult(Garderex.MucReviewResult rst) {
        // When a result exists, the box is pre-filled with the stored feedback and the cursor is
        // placed at its end. The button then switches to modify mode, and that modify handler
        // captures this particular result.
        Garderex.UserMucReviewResult userReviewResult = rst.getMyReviewResult();
        feedbackEdit.setVisibility(View.VISIBLE);
        if (rst.hasMyReviewResult()) {
            //显示修改
            if (userReviewResult.hasFeedback()) {
                feedbackEdit.setText(userReviewResult.getFeedback());
                feedbackEdit.setSelection(userReviewResult.getFeedback().length());
            } else {
                feedbackEdit.setText("");
            }
            // For a closed review the stored feedback can be read but not edited. bindReviewInfo
            // separately hides the submit button for any non-running status.
            if (Garderex.TaskStatus.Closed == reviewInfo.getStatus()) {
                feedbackEdit.setEnabled(false);
            }
            submitButton.setText(ResourceUtils.getString(context, R.string.modify_feedback));
            submitButton.setOnClickListener(view -> onModifyClick(userReviewResult,view));
        } else {
            // A user with no result keeps submit behaviour. This replaces the listener set in
            // initViews, but both handlers end in submitReview.
            submitButton.setOnClickListener(this::onSubmitClickAlt);
        }
    }

    private void setAttachVisible(boolean shouldVisible) {
        if (shouldVisible) {
            attachTitleView.setVisibility(View.VISIBLE);
            attachRecyclerView.setVisibility(View.VISIBLE);
        } else {
            attachTitleView.setVisibility(View.GONE);
            attachRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * The member lists are bound only when they will be shown. Hiding them leaves the adapters as
     * they are.
     */
    private void setReviewerVisible(boolean shouldVisible, Garderex.MucReviewInfo reviewInfo) {
        if (shouldVisible) {
            reviewerDetailHintView.setVisibility(View.VISIBLE);
            reviewedMemberView.setVisibility(View.VISIBLE);
            unreviewedMemberView.setVisibility(View.VISIBLE);
            bindMemberLists(reviewInfo);
        } else {
            reviewerDetailHintView.setVisibility(View.GONE);
            reviewedMemberView.setVisibility(View.GONE);
            unreviewedMemberView.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the feedback list from everyone's results. If the server sends an empty list but the
     * user has their own result, the list shows just that one entry. If neither exists, the list
     * is set empty.
     */
    private void setReviewResultVisible(boolean shouldVisible, Garderex.MucReviewResult reviewResult) {
        if (shouldVisible) {
            List<Garderex.UserMucReviewResult> reviewResults = reviewResult.getUserReviewResultListList();
            if (reviewResults == null || reviewResults.size() < 1) {
                reviewResults = new ArrayList<>();
                if (reviewResult.hasMyReviewResult()) {
                    reviewResults.add(reviewResult.getMyReviewResult());
                }
            }
            showReviewResultList(reviewResults);
            reviewListView.setVisibility(View.VISIBLE);
            feedbackTitleView.setVisibility(View.VISIBLE);
        } else {
            reviewListView.setVisibility(View.GONE);
            feedbackTitleView.setVisibility(View.GONE);
        }
    }

    /**
     * Runs when the confirmation dialog is accepted. It closes the dialog first, then sends the
     * same feedback and score items that were checked in submitReview.
     */
    private void confirmSubmit(String feedback,List<Garderex.MucReviewItem> itemList ,View view){
        getIBaseActivity().dismissAlertDialog();
        doSubmitReview(feedback, itemList);
    }

    /**
     * Checks every score row and the feedback text, then either submits straight away or asks for
     * confirmation first. Any failed check shows a toast and returns before a request is sent.
     */
    private void submitReview() {
        List<Garderex.MucReviewItem> itemList = null;
        if (indexAdapter != null){
            for (ReviewIndexItem item : indexAdapter.getMList()){
                // The maximum score is read as two bounds joined by a hyphen. For example, "0-100"
                // gives the bounds "0" and "100", and "A-E" gives "A" and "E".
                String[] arrs = item.getMaxScore().split("-");
                // A bound counts as a letter bound when it is exactly one character from the regex
                // class of ASCII letters and comma. A multi-character bound such as "10" does not
                // match.
                boolean startOk = arrs[0].matches("[a-z,A-Z]");
                boolean endOk = arrs[1].matches("[a-z,A-Z]");
                if(startOk && endOk){
                    String curScore = item.getCurScore();
                    if (TextUtils.isEmpty(curScore)){
                        getIBaseActivity().showToast(R.string.grade_warn2);
                        return;
                    }
                    String regSt;
                    // A reversed letter range is put in order before the regex is built. For
                    // example, "E-A" becomes "[A-E]", just like "A-E". The score must then be
                    // exactly one character in that range, so "C" passes and "CC" or "F" fail.
                    if (arrs[0].compareTo(arrs[1]) > 0){
                        regSt = "[" + arrs[1] + "-" + arrs[0] +"]";
                    }else {
                        regSt = "[" + arrs[0] + "-" + arrs[1] +"]";
                    }
                    if(!curScore.matches(regSt)){
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                        return;
                    }
                }else if(startOk || endOk) {
                    getIBaseActivity().showToast(R.string.review_index_score_limit_hint3);
                    return;
                }else {
                    String curScore = item.getCurScore();
                    if (TextUtils.isEmpty(curScore)){
                        getIBaseActivity().showToast(R.string.grade_warn2);
                        return;
                    }
                    // Numeric bounds are inclusive. With "0-100", the score "100" passes, "101"
                    // fails the range check, and "9.5" goes to the NumberFormatException branch
                    // and shows the same limit toast.
                    long minScore = Long.parseLong(arrs[0]);
                    long maxScore = Long.parseLong(arrs[1]);
                    long nowScore;
                    try{
                        nowScore = Long.parseLong(item.getCurScore());
                        if (nowScore < minScore || nowScore > maxScore){
                            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                            return;
                        }
                    }catch (NumberFormatException e){
                        getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.review_index_score_limit_hint3));
                        e.printStackTrace();
                        return;
                    }
                }
            }
            // The proto items are collected only after every row has passed its check.
            itemList = indexAdapter.getProtoReviewItemList();
        }
        String feedback = feedbackEdit.getText().toString().trim();
        boolean isScoreNull = false;
        // Feedback is required only when there are no score items. With scores present, an empty
        // feedback string is allowed.
        if (itemList == null || itemList.size() == 0){
            isScoreNull = true;
            if (TextUtils.isEmpty(feedback)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.feedback_empty_hint));
                return;
            }
        }
        // The limit is counted on the trimmed text. A 301-character entry is refused, and its
        // length is put into the message.
        if (feedback.length() > 300) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.feedback_limit), feedback.length()));
            return;
        }
        // Feedback alone is sent at once. A submission with scores needs confirmation first,
        // because once a result exists showReviewIndex switches grading off and the scores can no
        // longer be changed here.
        if (isScoreNull){
            doSubmitReview(feedback, itemList);
        }else {
            // An effectively final copy, so the dialog lambda can capture it.
            List<Garderex.MucReviewItem> items = itemList;
            getIBaseActivity().showAlertDialog(ResourceUtils.getString(context, R.string.do_review_hint),
                    view -> confirmSubmit(feedback,items,view));
        }
    }

    private void onSubmitClick(View view){
        submitReview();
    }

    /**
     * Shows a progress dialog, sends the review on an IO thread and handles the reply on the main
     * thread. Both outcomes dismiss the dialog.
     */
    private void doSubmitReview(String feedback, List<Garderex.MucReviewItem> itemList) {
        showProgressDialog(ResourceUtils.getString(context, R.string.do_reviewing));
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId, feedback,itemList)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Garderex.MucReviewResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e != null) {
                    e.printStackTrace();
                }
                if (e instanceof IQException) {
                    GardeRexUtils.handleIQException((IQException) e);
                }
                Log.w("ReviewInfoActivity", "vote excp");
            }

            @Override
            public void onNext(Garderex.MucReviewResponse value) {
                getIBaseActivity().dismissPGDialog();
                feedbackEdit.clearFocus();
                Garderex.OpBaseResult result = value.getResult();
                // Return code 0 means the submission was accepted. Any other code shows the
                // server's own description.
                if (result.getReturnCode() == 0) {
                    getIBaseActivity().showToast(R.string.review_success);
                } else {
                    getIBaseActivity().showToast(result.getDescription());
                    // For this one return code the screen finishes without the refresh query.
                    // Every other outcome re-queries below.
                    if (result.getReturnCode() == 20303){
                        finish();
                        getIBaseActivity().closeInput();
                        return;
                    }
                }
                //刷新下
                queryReviewInfo(false);
                getIBaseActivity().closeInput();
            }
        });
    }

    private void onExportClick(View view){
        exportCsv();
    }

    private void onCancelClick(View view){
        getIBaseActivity().dismissFullWindowDialog();
    }

    private void onDialogDismissClick(View view){
        getIBaseActivity().dismissFullWindowDialog();
    }

    /**
     * Delete, close and forward each dismiss the popup first, then act only if a review has been
     * bound, because those actions need reviewInfo.
     */
    private void onDeleteClick(View view){
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) {
            deleteReview();
        }
    }

    private void onCloseVoteClick(View view){
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null) {
            closeReview();
        }
    }

    private void onTransmitClick(View view){
        getIBaseActivity().dismissFullWindowDialog();
        if (reviewInfo != null){
            // Forwarding is blocked with a toast when the app configuration disallows file
            // sending. The same check hides the forward button in popupWindow.
            if(!AppConfigManager.getInstance().isSupportFileSend()){
                Log.w("ReviewInfoActivity", "forbidden send file");
                getIBaseActivity().showToast(R.string.forbidden_send_file);
                return;
            }
            GardeRexUtils.transmitReviewFeedback(group,reviewInfo,this);
        }
    }

    /**
     * Runs inside the query chain's map step, on the IO thread. For every reviewer who is not in
     * the group it asks UserManager for that user's info, so the names can be resolved when the
     * lists are bound. The response itself is passed through unchanged.
     */
    private Garderex.MucReviewInfoQueryResponse fetchReviewers(Garderex.MucReviewInfoQueryResponse response) {
        List<Garderex.UserMucReviewResult> result = response.getMucReviewInfo().getResult().getUserReviewResultListList();
        if (result.size() > 0) {
            for (Garderex.UserMucReviewResult ur : result) {
                if (!group.isMemberInGroup(ur.getReviewer())) {
                    UserManager.getInstance().getUserInfoByName(ur.getReviewer(), true, false);
                }
            }
        }
        return response;
    }

    /**
     * Sends only new feedback for a user who already has a result. The scores argument is null, so
     * no score items go with it.
     */
    private void modifyFeedback(Garderex.UserMucReviewResult rst) {
        String str = feedbackEdit.getText().toString().trim();
        Garderex.MucReviewResult result = reviewInfo.getResult();
        Garderex.UserMucReviewResult reviewResult = null;
        if (result != null) {
            reviewResult = result.getMyReviewResult();
        }
        // The unchanged check runs before the empty check. If the stored feedback is "" and the
        // box is empty, the user sees "not changed" rather than the empty-feedback hint.
        if (str.equals(reviewResult != null ? reviewResult.getFeedback() : null)) {
            getIBaseActivity().showToast(R.string.feedback_not_changed);
            return;
        }
        if (TextUtils.isEmpty(str)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.feedback_empty_hint));
            return;
        }
        if (str.length() > 300) {
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context, R.string.feedback_limit), str.length()));
            return;
        }
        showProgressDialog(ResourceUtils.getString(context, R.string.modifying_feedback));
        // The same doReview call as a first submission, but it runs straight after validation with
        // no confirmation dialog.
        GroupManager.getInstance().doReview(group.getSimpleName(), reviewId, str,null)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucReviewResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        getIBaseActivity().dismissPGDialog();
                        if (e != null) {
                            e.printStackTrace();
                        }
                        if (e instanceof IQException) {
                            GardeRexUtils.handleIQException((IQException) e);
                        }
                        Log.w("ReviewInfoActivity", "vote excp");
                    }

                    @Override
                    public void onNext(Garderex.MucReviewResponse value) {
                        getIBaseActivity().dismissPGDialog();
                        Garderex.OpBaseResult opResult = value.getResult();
                        if (opResult.getReturnCode() == 0) {
                            getIBaseActivity().showToast(R.string.modify_success);
                        } else {
                            getIBaseActivity().showToast(opResult.getDescription());
                        }
                        // Whatever the return code, the keyboard is closed and the review is
                        // re-queried, so the box shows what the server kept.
                        getIBaseActivity().closeInput();
                        feedbackEdit.clearFocus();
                        queryReviewInfo(false);
                    }
                });
    }

    private void onBackClick(View view){
        finish();
    }

    /**
     * Loads the review and rebinds the whole screen. With true, used for the first load, a failure
     * shows the empty state. With false, used for refreshes after an action, a failure is only
     * logged and the last bound content stays on screen.
     */
    private void queryReviewInfo(boolean shouldShowQueryDialog) {
        if (shouldShowQueryDialog) {
            showQueryDialog();
        }
        // subscribeOn puts the server call and the fetchReviewers map on the IO thread. observeOn
        // brings onNext and onError back to the main thread before any view is touched.
        GroupManager.getInstance().queryMucReviewInfo(group.getSimpleName(), reviewId)
                .map(this::fetchReviewers)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).
                subscribe(new RxObserver<Garderex.MucReviewInfoQueryResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        if (shouldShowQueryDialog) {
                            dismissQueryDialog();
                            if(e instanceof IQException){
                                IQException iqException = (IQException) e;
                                GardeRexUtils.handleIQException(iqException);
                            }
                            if (e != null) {
                                e.printStackTrace();
                            }
                            emptyAreaView.setVisibility(View.VISIBLE);
                            layoutScroll.setVisibility(View.GONE);
                            findViewById(R.id.ll_bottom_layout).setVisibility(View.GONE);
                        }
                        Log.w("ReviewInfoActivity", "query vote info error");
                    }

                    @Override
                    public void onNext(Garderex.MucReviewInfoQueryResponse value) {
                        layoutScroll.setVisibility(View.VISIBLE);
                        dismissQueryDialog();
                        // The review is passed to GroupManager before the screen binds it.
                        // bindMemberLists passes it again when the member lists are shown.
                        GroupManager.getInstance().generateReview(value.getMucReviewInfo());
                        bindReviewInfo(value.getMucReviewInfo());
                        feedbackEdit.setEnabled(true);
                        feedbackEdit.setFocusable(true);
                        feedbackEdit.setFocusableInTouchMode(true);
                    }
                });
    }

    /**
     * Builds one score row per review item and pre-fills each row with the user's own submitted
     * score where an item id matches.
     */
    private void showReviewIndex(Garderex.MucReviewInfo reviewInfo){
        List<Garderex.MucReviewItem> reviewItemList = reviewInfo.getMucReviewItemListList();
        List<Garderex.MucReviewItem> myReviewItemList = null;
        // The flag is reset for every review shown, so a refresh of a different review never
        // inherits a lock from an earlier one.
        hasSubmittedScore = false;
        if (reviewInfo.getResult().hasMyReviewResult()) {
            myReviewItemList = reviewInfo.getResult().getMyReviewResult().getMucReviewItemListList();
            // Scoring locks only when the user already has a result and the review has score
            // items. This flag is cleared above for each review shown.
            hasSubmittedScore = !reviewItemList.isEmpty();
        }
        // A review with no score items hides the whole score section. submitReview then sees an
        // empty item list and requires feedback instead.
        if (reviewItemList == null || reviewItemList.size() == 0){
            indexTitleView.setVisibility(View.GONE);
            indexRecyclerView.setVisibility(View.GONE);
            return;
        }
        indexTitleView.setVisibility(View.VISIBLE);
        indexRecyclerView.setVisibility(View.VISIBLE);
        List<ReviewIndexItem> mList = new ArrayList<>(reviewItemList.size());
        int start_point = 0;
        // For each review item the user's own items are searched for the same item id. On a match,
        // the score is taken from the user's list at the position held in start_point, which moves
        // forward by one for each match. For example, review items 1, 2, 3 and own items 1, 2, 3
        // in that order give each row its own score.
        for (Garderex.MucReviewItem reviewItem : reviewItemList){
            String myScore = "";
            if (myReviewItemList != null && myReviewItemList.size() > 0){
                for (Garderex.MucReviewItem item : myReviewItemList){
                    if (item.getItemId() == reviewItem.getItemId()){
                        myScore = myReviewItemList.get(start_point).getCurrentScore();
                        start_point++;
                        break;
                    }
                }
            }
            mList.add(new ReviewIndexItem(reviewItem.getItemId(), reviewItem.getName(), reviewItem.getMaxScore(), myScore));
        }
        // The layout manager and the scrolling settings are set up only when the adapter is first
        // created. Later refreshes just replace the data, so the list keeps its configuration.
        if (indexAdapter == null){
            indexAdapter = new ReviewIndexAdapter(this, mList);
            indexAdapter.setMakeItemLRPaddingZero(true);
            indexRecyclerView.setAdapter(indexAdapter);
            RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setAutoMeasureEnabled(true);
            indexRecyclerView.setLayoutManager(layoutManager);
            indexRecyclerView.setHasFixedSize(true);
            indexRecyclerView.setNestedScrollingEnabled(false);
        }else {
            indexAdapter.refreshData(mList);
        }
        //已经提交过分数,不允许再修改分数
        indexAdapter.setAllowGrade(!hasSubmittedScore);
        // Notified after the grading flag is set, so the rows redraw with the right editable
        // state.
        indexAdapter.notifyDataSetChanged();
    }

    /**
     * Fills every section from one review result and decides what this user may see and do. It
     * must set this.reviewInfo first, because bindMemberLists and the text watcher read the field.
     */
    private void bindReviewInfo(Garderex.MucReviewInfo reviewInfo) {
        this.reviewInfo = reviewInfo;
        String originator = reviewInfo.getOriginator();
        // The launcher's name comes from the group member entry, or else from the user info
        // UserManager returns, or is cleared when neither is found.
        GroupUser groupUser = group.getMemberByName(originator);
        TextView tvLauncher = findViewById(R.id.tv_review_launcher);
        if (groupUser != null) {
            tvLauncher.setText(DisplayNameUtil.getGroupUserDisplayNameWithOrg(groupUser,group));
        } else {
            User user = UserManager.getInstance().getUserInfoByName(originator, false, false);
            if (user != null) {
                tvLauncher.setText(DisplayNameUtil.getUserDisplayNameWithOrg(user));
            } else {
                tvLauncher.setText(null);
            }
        }
        ImageView ivLauncher = findViewById(R.id.iv_review_launcher);
        GlideImageManager.getInstance().displayUserAvatar(originator, ivLauncher);
        Garderex.TaskStatus status = reviewInfo.getStatus();
        TextView tvStatus = findViewById(R.id.tv_review_running_status);
        subjectView.setText(reviewInfo.getSubject());
        Garderex.VisiblePersonnel visiblePersonnel = reviewInfo.getVisiblePersonnel();
        // ALL and the owner-and-manager value get their own labels. Any other visibility value is
        // shown as visible only to the launcher.
        if (visiblePersonnel == Garderex.VisiblePersonnel.ALL) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_all));
        } else if (visiblePersonnel == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_manager));
        } else {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_only_myself));
        }
        // Attachments are shown only when the review has some. Local file paths are looked up by
        // the review id as text and handed to the presenter along with the server's attachment
        // list.
        if (reviewInfo.getAttachmentListCount() > 0) {
            setAttachVisible(true);
            String reviewID = Long.toString(reviewInfo.getMucReviewId());
            JSONArray localPathArray = MessageManager.getAttachPathList(reviewID);
            attachmentPresenter.inflateData(reviewInfo.getAttachmentListList(),localPathArray);
        } else {
            setAttachVisible(false);
        }
        Garderex.MucReviewResult result = reviewInfo.getResult();
        String nickName = AppConfigManager.getInstance().getUsername();
        boolean isOwnerOrManager = group.isOwnerOrManager(nickName);
        // Computed before the branches below, and kept in the field for the popup menu.
        isOriginator = nickName.equals(originator);
        showReviewIndex(reviewInfo);
        // The full view, with the more button, member lists, own result and everyone's feedback,
        // goes to the originator, to owners and managers on a manager-only review, and to anyone
        // on an ALL review. Everyone else gets the restricted branch.
        if (isOriginator || (Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR == visiblePersonnel && isOwnerOrManager) ||
                visiblePersonnel == Garderex.VisiblePersonnel.ALL) {
            moreOpView.setVisibility(View.VISIBLE);
            setReviewerVisible(true, reviewInfo);
            showMyReviewResult(result);
            setReviewResultVisible(true, result);
        } else {
            //可见范围只是创建者的话,不显示可见范围
            visibleRangeView.setVisibility(View.GONE);
            // In the restricted branch the button that opens the group's review list is made
            // visible.
            groupReviewButton.setVisibility(View.VISIBLE);
            setReviewerVisible(false, reviewInfo);
            if (result != null) {
                showMyReviewResult(result);
                setReviewResultVisible(false, result);
            } else {
                feedbackEdit.setVisibility(View.GONE);
                setAttachVisible(false);
                setReviewResultVisible(false, result);
                setReviewerVisible(false, reviewInfo);
            }
        }

        // A running review gets a red status label and a visible submit button. Any other status
        // gets a gray label and no submit button, and its feedback box is hidden if the user never
        // responded.
        if (Garderex.TaskStatus.Running == status) {
            tvStatus.setText(ResourceUtils.getString(this, R.string.lng_vote_review_status_running));
            tvStatus.setBackgroundColor(getResources().getColor(R.color.red));
            submitButton.setVisibility(View.VISIBLE);
        } else {
            tvStatus.setText(ResourceUtils.getString(this, R.string.lng_vote_review_status_closed));
            tvStatus.setBackgroundColor(getResources().getColor(R.color.gray_d8));
            if (!result.hasMyReviewResult()) {
                feedbackEdit.setVisibility(View.GONE);
            }
            submitButton.setVisibility(View.GONE);
        }
        // The empty placeholder is hidden only after every section has been bound.
        emptyAreaView.setVisibility(View.GONE);
    }

    /**
     * Fills the reviewed and unreviewed avatar rows. It returns early with both rows hidden when
     * there is no review, no result, or the user may not see the members.
     */
    private void bindMemberLists(Garderex.MucReviewInfo reviewInfo) {
        if (reviewInfo == null) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }
        Garderex.MucReviewResult result = reviewInfo.getResult();
        if (result == null) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }
        Garderex.VisiblePersonnel visiblePersonnel = reviewInfo.getVisiblePersonnel();
        String selfName = AppConfigManager.getInstance().getUsername();
        // Reads the originator from the field rather than the parameter. bindReviewInfo sets the
        // field before this is reached, so both hold the same review here.
        boolean isOriginator = selfName.equals(this.reviewInfo.getOriginator());
        List<Garderex.UserMucReviewResult> reviewers = result.getUserReviewResultListList();
        // Member lists are hidden for a non-originator on a ONESELF review, or for a
        // non-originator who is neither owner nor manager on a manager-only review.
        boolean condition1 = (!isOriginator && visiblePersonnel == Garderex.VisiblePersonnel.ONESELF);
        boolean condition2 = (!isOriginator && !group.isOwnerOrManager(selfName) && visiblePersonnel == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR);
        if (condition1 || condition2) {
            reviewedLayout.setVisibility(View.GONE);
            unreviewedLayout.setVisibility(View.GONE);
            return;
        }
        // Shows the visibility label again for anyone allowed to see the lists, since the
        // restricted branch in bindReviewInfo may have hidden it.
        visibleRangeView.setVisibility(View.VISIBLE);
        if (visiblePersonnel == Garderex.VisiblePersonnel.ALL) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_all));
        } else if (visiblePersonnel == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_manager));
        } else {
            visibleRangeView.setText(ResourceUtils.getString(this, R.string.review_visible_only_myself));
        }
        GroupManager.getInstance().generateReview(reviewInfo);

        // Every reviewer's name goes into usernameList even if they are no longer a group member.
        // That list is used to leave reviewers out of the unreviewed row.
        ArrayList<GroupUser> reviewedUserList = new ArrayList<>();
        ArrayList<String> usernameList = new ArrayList<>();
        if (reviewers != null) {
            for (Garderex.UserMucReviewResult r : reviewers) {
                GroupUser gu = group.getMemberByName(r.getReviewer());
                GroupManager.getInstance().handleGroupUserForVoteAndReview(reviewedUserList, gu, r.getReviewer(), 5);
                usernameList.add(r.getReviewer());
            }
        }
        ArrayList<GroupUser> unReviewed = group.getSomeGroupUser(usernameList, 5);
        // A trailing placeholder user holds the count text. The count is the full number of
        // reviewers from the result, which can be larger than the number of avatars in the row.
        if (reviewedUserList.size() >= 1) {
            GroupUser lastUser = new GroupUser(new User());
            lastUser.setmNickname(String.format(ResourceUtils.getString(context,
                    R.string.had_review_x_x), reviewers.size()));
            reviewedUserList.add(lastUser);
            GroupUserAdapter reviewedAdapter = new GroupUserAdapter(this, reviewedUserList);
            reviewedMemberView.setAdapter(reviewedAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            reviewedMemberView.setLayoutManager(layoutManager);
            // The rows are frozen, so they do not scroll or react to later layout changes.
            reviewedMemberView.setLayoutFrozen(true);
            reviewedLayout.setVisibility(View.VISIBLE);
        } else {
            reviewedLayout.setVisibility(View.GONE);
        }
        if (unReviewed != null && unReviewed.size() >= 1) {
            GroupUser lastUser = new GroupUser(new User());
            // The unreviewed count is the real member count minus the number of reviewers. For
            // example, 12 members and 4 reviewers give 8.
            lastUser.setmNickname(String.format(ResourceUtils.getString(context, R.string.unreview_x_x),group.getRealGroupMemberCount() - usernameList.size()));
            unReviewed.add(lastUser);
            GroupUserAdapter unReviewedAdapter = new GroupUserAdapter(this, unReviewed);
            unreviewedMemberView.setAdapter(unReviewedAdapter);
            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            unreviewedMemberView.setLayoutManager(layoutManager);
            unreviewedMemberView.setLayoutFrozen(true);
            unreviewedLayout.setVisibility(View.VISIBLE);
        } else {
            unreviewedLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Each line reads "name : feedback", or just the feedback when no display name can be found
     * for the reviewer.
     */
    private void showReviewResultList(List<Garderex.UserMucReviewResult> userMucReviewResult) {
        ArrayAdapter<String> reviewAdapter = new ArrayAdapter<>(this,
                R.layout.review_item);
        for (Garderex.UserMucReviewResult result : userMucReviewResult) {
            String display = GroupManager.getInstance().getDisplayNickForGroupMember(group, result.getReviewer(), this);
            if (TextUtils.isEmpty(display)) {
                reviewAdapter.add(result.getFeedback());
            } else {
                reviewAdapter.add(display + " : " + result.getFeedback());
            }
        }
        reviewListView.setAdapter(reviewAdapter);
        // The list is sized to fit all its rows, so every entry shows inside the surrounding
        // scroll view without scrolling on its own.
        setListViewHeightBasedOnChildren(reviewListView, reviewAdapter);
    }

    /**
     * Applies the secure or the normal colours and selectors to the title bar and its buttons,
     * based on the group's security flag. It is called from onResume and from the refresh
     * broadcast.
     */
    private void updateTitleStyle() {
        if (group != null && group.isSecurity()) {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.sec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.sec_title_selector);
            groupReviewButton.setBackgroundResource(R.drawable.sec_title_selector);
            groupReviewButton.setTextColor(ContextCompat.getColor(this, R.color.sec_title_txt_color));
            moreOpView.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            mainHeadView.setBackgroundColor(getResources().getColor(R.color.unsec_title_unpress));
            titleBackButton.setBackgroundResource(R.drawable.unsec_title_selector);
            groupReviewButton.setTextColor(ContextCompat.getColor(this, R.color.unsec_title_txt_color));
            groupReviewButton.setBackgroundResource(R.drawable.unsec_title_selector);
            moreOpView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    private void showQueryDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.querying_pls_wait));
    }

    private void dismissQueryDialog() {
        getIBaseActivity().dismissPGDialog();
    }

    private void showProgressDialog(String msg) {
        getIBaseActivity().showPGDialog(msg);
    }

    private void showClosingDialog() {
        getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.closing_review_pls_wait));
    }

    /**
     * Asks the server to end the review. On success it re-queries without a dialog, so the status
     * label and submit button follow the new state. On failure only IQExceptions are handled.
     */
    private void closeReview() {
        showClosingDialog();
        GroupManager.getInstance().closeMucReview(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Garderex.MucReviewCloseResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    GardeRexUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onNext(Garderex.MucReviewCloseResponse value) {
                getIBaseActivity().dismissPGDialog();
                queryReviewInfo(false);
            }
        });
    }

    /**
     * On success the screen finishes, since the review no longer exists. On failure the dialog is
     * dismissed and the screen stays open.
     */
    private void deleteReview() {
        showProgressDialog(ResourceUtils.getString(context, R.string.vote_deleting));
        GroupManager.getInstance().deleteMucReview(group.getSimpleName(), reviewId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread()).subscribe(new RxObserver<Garderex.MucReviewDeleteResponse>() {
            @Override
            public void onError(Throwable e) {
                getIBaseActivity().dismissPGDialog();
                if (e instanceof IQException) {
                    GardeRexUtils.handleIQException((IQException) e);
                }
            }

            @Override
            public void onNext(Garderex.MucReviewDeleteResponse value) {
                getIBaseActivity().dismissPGDialog();
                finish();
            }
        });
    }

    /**
     * Builds the more-options menu from the delete-vote layout. The do button is relabelled as
     * delete. Export is shown only for reviews with score items. Delete and end are made visible
     * only for the originator, and otherwise keep the layout's default. Forward and export are
     * hidden whenever file sending is disabled.
     */
    private void popupWindow() {
        View v = getLayoutInflater().inflate(R.layout.popup_delete_vote, null);
        Button btnTransmit = v.findViewById(R.id.btn_do);
        Button btnExportCsv = v.findViewById(R.id.btn_export_csv);
        btnExportCsv.setOnClickListener(this::onExportClick);
        btnTransmit.setText(ResourceUtils.getString(this, R.string.delete_review));
        Button btnCancel = v.findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this::onCancelClick);
        // Tapping outside the buttons dismisses the dialog, just as cancel does.
        v.setOnClickListener(this::onDialogDismissClick);
        btnTransmit.setOnClickListener(this::onDeleteClick);
        Button btnClose = v.findViewById(R.id.btn_close_vote);
        btnClose.setText(ResourceUtils.getString(this, R.string.end_review));
        btnClose.setOnClickListener(this::onCloseVoteClick);
        Button btnTransferFeedback = v.findViewById(R.id.btn_transmit_feedback);
        btnTransferFeedback.setOnClickListener(this::onTransmitClick);
        if(reviewInfo.getMucReviewItemListCount() > 0){
            btnExportCsv.setVisibility(View.VISIBLE);
        }else {
            btnExportCsv.setVisibility(View.GONE);
        }
        if (isOriginator) {
            btnTransmit.setVisibility(View.VISIBLE);
            btnClose.setVisibility(View.VISIBLE);
        }
        if (!AppConfigManager.getInstance().isSupportFileSend()) {
            Log.w("ReviewInfoActivity","forbidden send file");
            btnTransferFeedback.setVisibility(View.GONE);
            btnExportCsv.setVisibility(View.GONE);
        }
        getIBaseActivity().showFullWindowDialog(v);
    }

    /**
     * Checks the file-sending setting again at click time before exporting the bound review as
     * CSV.
     */
    private void exportCsv(){
        getIBaseActivity().dismissFullWindowDialog();
        if (!AppConfigManager.getInstance().isSupportFileSend()) {
            Log.w("ReviewInfoActivity", "forbidden send file");
            getIBaseActivity().showToast(R.string.forbidden_send_file);
            return;
        }
        GardeRexUtils.exportCSV(group,reviewInfo,getIBaseActivity());
    }

    private void onMoreClick(View view) {
        popupWindow();
    }

    /**
     * Opens the detail screen listing reviewers. It does nothing until a review has been bound.
     */
    public void reviewViewClick(View v) {
        Intent intent;
        if (reviewInfo != null) {
            intent = new Intent(this, ReviewDetailActivity.class);
            intent.putExtra("purpose", "view_all_viewer");
            intent.putExtra("review_id", reviewInfo.getMucReviewId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * The same as reviewViewClick, but it asks the detail screen for the members who have not
     * reviewed.
     */
    public void unReviewViewClick(View v) {
        Intent intent;
        if (reviewInfo != null) {
            intent = new Intent(this, ReviewDetailActivity.class);
            intent.putExtra("purpose", "view_all_unviewer");
            intent.putExtra("review_id", reviewInfo.getMucReviewId());
            intent.putExtra("aim_group", group.getSimpleName());
            startActivity(intent);
        }
    }

    /**
     * Sets the list's height to the sum of its measured rows, plus one divider between each pair
     * of rows, plus 10 pixels. For example, 3 rows of 40 pixels with a 2-pixel divider give 120 +
     * 10 + 4 = 134.
     */
    public void setListViewHeightBasedOnChildren(ListView listView, ArrayAdapter adapter) {
        if (adapter == null) {
            return;
        }
        int totalHeight = 0;
        for (int i = 0, len = adapter.getCount(); i < len; i++) { //adapter.getCount()返回数据项的数目
            View listItem = adapter.getView(i, null, listView);
            // measure(0, 0) passes unspecified measure specs, so each row reports its natural
            // size.
            listItem.measure(0, 0); //计算子项View 的宽高
            totalHeight += listItem.getMeasuredHeight(); //统计所有子项的总高度
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight + 10 + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(params);
    }

    /**
     * Tells the user who will be able to read the feedback they are typing, based on the review's
     * visibility. Before the first bind it does nothing.
     */
    public void displayFeedbackVisibleRangeHint() {
        if (reviewInfo != null) {
            Garderex.VisiblePersonnel visiblePersonnel = reviewInfo.getVisiblePersonnel();
            feedbackRangeHintView.setVisibility(View.VISIBLE);
            if (visiblePersonnel == Garderex.VisiblePersonnel.ALL) {
                feedbackRangeHintView.setText(ResourceUtils.getString(this, R.string.review_feedback_hint_all));
            } else if (visiblePersonnel == Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR) {
                feedbackRangeHintView.setText(ResourceUtils.getString(this, R.string.review_feedback_hint_manager));
            } else {
                feedbackRangeHintView.setText(ResourceUtils.getString(this, R.string.review_feedback_hint_only_launcher));
            }
        }
    }

    public void hideFeedbackVisibleRangeHint() {
        feedbackRangeHintView.setVisibility(View.GONE);
    }

    @Override
    public RecyclerView recyclerView() {
        return attachRecyclerView;
    }

    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        attachRecyclerView.setLayoutManager(new LinearLayoutManager(ReviewInfoActivity.this));
        attachRecyclerView.setAdapter(adapter);
    }
}
