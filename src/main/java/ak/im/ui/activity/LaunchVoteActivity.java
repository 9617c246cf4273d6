/*
 * Lets a group member compose and publish a vote with a subject, a list of options from the option
 * view, a vote type, a visibility setting and uploaded attachments. init resolves the target group
 * from the "aim_group" extra, finishes if there is none, and only then creates the upload
 * presenter that the submit and attachment paths rely on. submitVote runs local checks on
 * permissions, text, options and upload state, then calls createMucVote on an io thread. It
 * records the uploaded files against the new vote id and opens the vote's detail screen on
 * success. Sub-screens for visibility (request 32) and vote type (55) report back through
 * onActivityResult. Request 13 delivers a picked file that is queued for upload once the
 * connection is effective or the wait runs out.
 */
package ak.im.ui.activity;

import ak.application.AKApplication;
import ak.event.SpeakException;
import app.im.R;
import ak.im.module.AKStrException;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.module.TransmissionBean;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.sdk.manager.GroupManager;
import im.ui.view.VoteOptionView;
import im.ui.view.VoteTypeAdapter;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.im.BroadcastActions;
import ak.im.utils.EventBusUtils;
import app.presenter.impl.UploadPresenterImpl;
import ak.view.AKeyDialog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.asim.protobuf.Garderex;

import app.event.ToastEvents;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import views.AttachmentView;

import com.jakewharton.rxbinding2.widget.RxTextView;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import presenter.UploadPresenter;

import rx.RxObserver;

public class LaunchVoteActivity extends SwipeBackActivity implements AttachmentView
{
    private static final String TAG             = "LaunchVoteActivity";
    /**
     * Sent to createMucVote as the vote type, and submitVote refuses to publish when there are
     * fewer options than this value; it is set through updateVoteType.
     */
    private              int    voteType        = 1;    //单选
    /**
     * Visibility choice: 1 maps to ONESELF, 2 to owner and administrators, 3 to ALL; any other
     * value is treated like 1 both in the label and in the request.
     */
    private              int    shareToType     = 1;
    private              TextView titleBackView;
    private              TextView launchVoteView;
    private              TextView voteTypeView;
    private              EditText subjectEdit;
    private TextView     attachPickView;
    private TextView     shareToView;
    /**
     * Kept up to date by the subject text-change subscription in init; true when the trimmed
     * subject is blank, and then back navigation closes without asking.
     */
    private boolean      subjectEmpty = true;
    private Group        group;
    private View         mainHeadView;
    private VoteOptionView voteOptionsView;
    private RecyclerView uploadAttachRecycler;
    /**
     * Registered in onStart for ACTION_REFRESH_TITLE and unregistered in onStop, so title colors
     * only refresh while the activity is started.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateTitleBarColor();
        }
    };
    /**
     * Created as the last step of init, after the group lookup succeeds.
     */
    private UploadPresenter presenter;

    /**
     * Runs inside the create request's map step on the io thread. It leaves the response untouched
     * and only records, under the vote id as a decimal string, the attachments the presenter
     * reports as uploaded. Nothing is recorded for a limit return code or when the list is null or
     * empty.
     */
    private Garderex.MucVoteCreateResponse attachUploadedFilesToVote(Garderex.MucVoteCreateResponse response) {
        if(BroadcastActions.isErrorCodeLimit(response.getResult().getReturnCode())) {
            return response;
        }

        List<TransmissionBean> transmissionBeanList = presenter.getUploadedTransmissionBean();
        if(transmissionBeanList == null || transmissionBeanList.size() == 0){
            return response;
        }

        MessageManager.addVoteOrReviewAttachPathList(Long.toString(response.getMucVoteId()), transmissionBeanList);

        return response;
    }

    /**
     * Negative-button handler of the abandon dialog; the view argument only matches the listener
     * signature.
     */
    private static void dismissDialog(AKeyDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Positive-button handler: closes the dialog, then the whole screen, discarding the draft.
     */
    private void dismissDialogAndFinish(AKeyDialog dialog, View v) {
        dialog.dismiss();
        finish();
    }

    /**
     * Checks run in a fixed order and each failure shows one message and returns, so only the
     * first problem is reported. Network work starts only after every check passes.
     */
    private void submitVote(){
        // Members who are neither owner nor manager may only create votes when the group allows
        // member votes.
        if (!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())&&!group.getAllowMembersVote()) {
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context,R.string.vote_not_allow_tips));
            return;
        }


        // A banned member is refused even as owner or manager; a plain member is also refused when
        // only the owner may speak. The ban message wins when both apply.
        if ((!group.isOwnerOrManager(AppConfigManager.getInstance().getUsername())&&group.isOnlyOwnerVoice())||group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername())) {
            if (group.isMemberBanSpeak(AppConfigManager.getInstance().getUsername())){
                getIBaseActivity().showHintDialog(ResourceUtils.getString(context,R.string.you_had_ban));
            }else{
                getIBaseActivity().showHintDialog(ResourceUtils.getString(context,R.string.group_banned_select_mode));
            }

            return;
        }

        // Trimmed text, so leading and trailing spaces neither count toward the length limits nor
        // reach the server.
        String subjectEdit = getSubjectText();
        if(TextUtils.isEmpty(subjectEdit)){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.vote_sub_empty_hint));
            return;
        }

        // Bounds are inclusive: a 2-character subject passes and 1000 passes, while 1 or 1001 is
        // rejected with the actual length in the message.
        if(subjectEdit.length() < 2 || subjectEdit.length() > 1000){
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.vote_sub_size_limit_hint),subjectEdit.length()));
            return;
        }

        if(AppConfigManager.getInstance().checkSensitive(subjectEdit)) {
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.lng_sensitive_topic_fobid_send_info));
            return;
        }

        List<String> options;
        options = voteOptionsView.getCurrentOptions();

        // Seen-options map used only to detect exact duplicates; "Yes" and "yes" are treated as
        // different options.
        HashMap<String,String> filter = new HashMap<>();
        // One-based position used in the messages: for options ["A", "", "B"] the empty-option
        // toast names option 2.
        int opIndex = 1;
        for(String op : options){
            if(TextUtils.isEmpty(op)){
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.vote_option_empty_hint),opIndex));
                return;
            }

            if(filter.containsKey(op)){
                getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.vote_option_repeat_hint));
                return;
            }

            // Options may be up to 100 characters; a 101-character third option reports index 3
            // and length 101.
            if(op.length() > 100){
                //大于100个字符
                getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.vote_len_overflow_hint),opIndex,op.length()));
                return;
            }

            filter.put(op,op);
            opIndex ++;
        }

        // Publishing waits for all uploads to finish, and any failed upload blocks it, naming the
        // first failed file.
        if(presenter.isUploading()){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.attachment_is_uploading_pls_wait));
            return;
        }

        List<TransmissionBean> failedAttachList = presenter.getUploadFailedAttachs();
        if(failedAttachList != null && failedAttachList.size() > 0){
            getIBaseActivity().showToast(String.format(ResourceUtils.getString(context,R.string.attachment_upload_failed_x),failedAttachList.get(0).name));
            return;
        }

        // Guards against the option list shrinking after the type was chosen: type 3 with only 2
        // options is rejected.
        if(options.size() < voteType){
            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.vote_op_changed));
            return;
        }

        Garderex.VisiblePersonnel visiblePersonnel;
        if(3 == shareToType) {
            visiblePersonnel = Garderex.VisiblePersonnel.ALL;
        }else if(2 == shareToType){
            visiblePersonnel = Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR;
        }else{
            visiblePersonnel = Garderex.VisiblePersonnel.ONESELF;
        }

        // The progress dialog opened here is dismissed in every onNext branch and in onError.
        showPublishingDialog();
        // Sends group simple name, trimmed subject, options, type, uploaded attachments and
        // visibility; the response is handled on the main thread.
        GroupManager.getInstance().createMucVote(group.getSimpleName(),subjectEdit,options,voteType, presenter.getUploadedAttachs(), visiblePersonnel)
                .map(this::attachUploadedFilesToVote)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.MucVoteCreateResponse>() {
                    @Override
                    public void onNext(Garderex.MucVoteCreateResponse response) {
                        // A limit return code is shown as the banned message and the screen stays
                        // open so the draft is kept.
                        if(BroadcastActions.isErrorCodeLimit(response.getResult().getReturnCode())) {
                            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.you_had_ban));
                            dismissProgressDialog();
                            return;
                        }
                        getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.vote_publish_success));
                        dismissProgressDialog();
                        Log.i(TAG,"create muc vote success,id:"+response.getMucVoteId());
                        // The composer closes before the detail screen opens, so back from the
                        // detail screen does not return here.
                        finish();
                        Intent intent = new Intent(LaunchVoteActivity.this, VoteInfoActivity.class);
                        intent.putExtra("vote_id",response.getMucVoteId());
                        intent.putExtra("aim_group",group.getSimpleName());
                        startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {
                        e.printStackTrace();
                        dismissProgressDialog();
                        Log.i(TAG,"create muc vote excp");
                        if(e instanceof IQException){
                            IQException exception = (IQException) e;
                            GardeRexUtils.handleIQException(exception);
                        }else if(e instanceof AKStrException){
                            AKStrException akStrException = (AKStrException) e;
                            getIBaseActivity().showToast(akStrException.des);
                        }else if(e instanceof SpeakException){
                            int time = ((SpeakException) e).getTime();
                            String des;
                            // With speak frequency 0 the exception's wait time fills the message
                            // and its first two characters are removed; frequency 1 uses "10" and
                            // any other value uses "5".
                            if (group.getSpeakFrenquency()==0) {
                                des = ResourceUtils.getString(LaunchVoteActivity.this.context,R.string.tips_group_speak_limite, time+"");
                                des = des.substring(2);
                            }else{
                                des = ResourceUtils.getString(LaunchVoteActivity.this.context,R.string.tips_group_speak_limite,group.getSpeakFrenquency()==1?"10":"5");
                            }
                            getIBaseActivity().showToast(des);
                        }
                        else{
                            getIBaseActivity().showToast(ResourceUtils.getString(context,R.string.vote_publish_failed));
                        }
                    }
                    @Override
                    public void onComplete() {

                    }
                });

    }

    /**
     * Mirrors the visibility mapping used in submitVote, including the fall-back to the
     * only-myself label.
     */
    private void updateShareToLabel(int shareToType_k){
        if(shareToType_k == 1) {
            shareToView.setText(ResourceUtils.getString(this, R.string.only_myself));
        }else if(shareToType_k == 2) {
            shareToView.setText(ResourceUtils.getString(this, R.string.group_owner_manager));
        }else if(shareToType_k == 3) {
            shareToView.setText(ResourceUtils.getString(this, R.string.all_public));
        }else{
            shareToView.setText(ResourceUtils.getString(this,R.string.only_myself));
        }
    }

    /**
     * Called from onResume and from the refresh broadcast; it does nothing while the group is
     * null, for example when init returned early.
     */
    private void updateTitleBarColor() {
        if (group != null && group.isSecurity()) {
            mainHeadView.setBackgroundColor((getResources().getColor(R.color.sec_title_unpress)));
            titleBackView.setBackgroundResource(R.drawable.sec_title_selector);
            launchVoteView.setBackgroundResource(R.drawable.sec_title_selector);
        } else if(group != null){
            mainHeadView.setBackgroundColor((getResources().getColor(R.color.unsec_title_unpress)));
            titleBackView.setBackgroundResource(R.drawable.unsec_title_selector);
            launchVoteView.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * The count is only passed to VoteTypeAdapter to build the description text.
     */
    private void updateVoteType(int types, int max_count) {
        voteType = types;
        voteTypeView.setText(VoteTypeAdapter.getDescriptionByVoteType(types,max_count));
    }

    /**
     * Shown only when the subject is not blank; cancelling keeps the draft, confirming closes the
     * screen.
     */
    private void showAbandonDialog(){
        final AKeyDialog dialog = new AKeyDialog(this);
        dialog.setViewWidth(330)
                .setTip(R.string.whether_to_abandon_the_vote)
                .setNegativeButton(R.string.cancel,(v)->dismissDialog(dialog,v))
                .setPositiveButton(R.string.confirm,(v)->dismissDialogAndFinish(dialog,v))
                .show();
    }

    private void showPublishingDialog(){
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context,R.string.vote_publishing));
    }

    /**
     * AttachmentView hook returning the attachment list found in init; it is null before init
     * runs.
     */
    @Override
    public RecyclerView recyclerView() {
        return uploadAttachRecycler;
    }

    /**
     * Views and listeners are bound before the group lookup, so a missing group still leaves a
     * bound layout behind while the activity finishes.
     */
    private void init() {
        titleBackView = findViewById(R.id.tv_title_back);
        launchVoteView = findViewById(R.id.tv_launch_vote);
        voteTypeView = findViewById(R.id.tv_vote_type);
        subjectEdit = findViewById(R.id.et_vote_subject);
        attachPickView = findViewById(R.id.tv_attachment_pick);
        shareToView = findViewById(R.id.tv_share_to);
        shareToView.setSelected(true);
        shareToView.setOnClickListener(this::onShareToClick);
        attachPickView.setOnClickListener(this::onAttachClick);
        subjectEdit.setOnTouchListener(this::onSubjectTouch);
        // Each text change recomputes subjectEmpty; whitespace-only input counts as empty.
        RxTextView.textChanges(subjectEdit)
                .throttleFirst(0, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<CharSequence>(){
                    @Override
                    public void onNext(CharSequence value) {
                        if (value == null || TextUtils.isEmpty(value.toString().trim())) {
                            subjectEmpty = true;
                        } else {
                            subjectEmpty = false;
                        }
                    }
                });

        mainHeadView = findViewById(R.id.main_head);
        voteOptionsView = findViewById(R.id.vote_options_view);
        uploadAttachRecycler = findViewById(R.id.rv_upload_attach);

        titleBackView.setOnClickListener(this::onTitleBackClick);
        launchVoteView.setOnClickListener(this::onLaunchClick);
        findViewById(R.id.vote_type_set).setOnClickListener(this::onVoteTypeSetClick);
        // The extra is converted to a simple name, which is then used to look up the Group.
        String simpleName = GroupManager.getInstance().getSimpleNameByGroupname(getIntent().getStringExtra("aim_group"));
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName);
        if (group == null) {
            Log.w(TAG,"group is null finish activity");
            finish();
            return;
        }

        // Starts as type 1, described using the option view's current child count.
        updateVoteType(1,voteOptionsView.getChildCount());

        // Attachment uploads are tied to this group's simple name.
        presenter = new UploadPresenterImpl(this,getIBaseActivity(), group.getSimpleName(), 1);
    }

    private void dismissProgressDialog(){
        getIBaseActivity().dismissPGDialog();
    }

    private String getSubjectText(){
        return subjectEdit.getText().toString().trim();
    }

    private void onShareToClick(View v){
        Intent intent = new Intent(this,VoteReviewShareToActivity.class);
        intent.putExtra("share_to_k",shareToType);
        startActivityForResult(intent,32);
    }

    private void onAttachClick(View v){
        if(!presenter.isAllowAddAttach()){
            return;
        }
        presenter.startPickFile(null);
    }

    /**
     * Once the subject spans more than 5 lines the parent is told not to intercept down and move
     * events, so the field can scroll its own text. Returning false still lets the EditText handle
     * the touch.
     */
    private boolean onSubjectTouch(View v, MotionEvent event){
        if (subjectEdit.getLineCount() > 5) {
            switch (event.getAction()){
                case MotionEvent.ACTION_DOWN:
                case MotionEvent.ACTION_MOVE:
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
            }
        }
        return false;
    }

    /**
     * Same abandon rule as onBackPressed.
     */
    private void onTitleBackClick(View v){
        if (subjectEmpty) {
            finish();
        } else {
            showAbandonDialog();
        }
    }

    private void onLaunchClick(View v){
        submitVote();
    }

    private void onVoteTypeSetClick(View v){
        Intent intent = new Intent(this,VoteTypeSetActivity.class);
        // Passes one less than the option view's child count as the maximum selectable count.
        intent.putExtra("max_vote_op",voteOptionsView.getChildCount()-1);
        intent.putExtra("vote_type",voteType);
        startActivityForResult(intent,55);
    }

    //等待连接，最多等待15s
    private static String waitForEffectiveConnection(String res) throws InterruptedException {
        Log.i(TAG,"before isEffective:" + XMPPConnectionManager.Companion.getInstance().isEffective()+","+AKApplication.isAppHadLogin());
        int times = 15;
        do {
            if (XMPPConnectionManager.Companion.getInstance().isEffective()) {
                break;
            }

            Thread.sleep(1000);
            times--;
        } while (times>0);
        Log.i(TAG,"isEffective:" + XMPPConnectionManager.Companion.getInstance().isEffective()+","+AKApplication.isAppHadLogin());
        return res;
    }

    @Override
    public void inflateRecyclerView(RecyclerView.Adapter adapter) {
        uploadAttachRecycler.setLayoutManager(new LinearLayoutManager(this));
        uploadAttachRecycler.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed sub-screens change nothing.
        if (resultCode != RESULT_OK)
            return;
        
        switch (requestCode) {
            case 13:{
                if(data == null){
                    return;
                }

                // When file sending is disabled by config, the picked file is dropped with a
                // toast.
                if(!AppConfigManager.getInstance().isSupportFileSend()){
                    Log.w(TAG,"forbidden send file");
                    getIBaseActivity().showToast(R.string.forbidden_send_file);
                    return;
                }

                final Uri uri = data.getData();
                Log.i(TAG,"send file from local: " + data.toString());

                // The wait runs on an io thread behind a progress dialog and is bound to the
                // activity's lifecycle; when it completes the dialog closes and the picked uri is
                // queued with the presenter.
                getIBaseActivity().showPGDialog(ResourceUtils.getString(this,R.string.waiting));
                Observable.just("")
                        .map(LaunchVoteActivity::waitForEffectiveConnection)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .as(this.<String>bindAutoDispose())
                        .subscribe(new RxObserver<String>() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                getIBaseActivity().dismissPGDialog();
                                Log.i(TAG,"time out failed");
                                EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(LaunchVoteActivity.this));
                            }

                            @Override
                            public void onNext(String value) {
                                getIBaseActivity().dismissPGDialog();
                                presenter.addOneUploadFileTask(uri);
                            }
                        });


                break;
            }

            case 32: {
                if(data == null){
                    return;
                }

                // Defaults to 1 (only myself) when the extra is missing.
                shareToType = data.getIntExtra("share_to_k",1);
                updateShareToLabel(shareToType);
                break;
            }

            case 55: {
                if(data == null) {
                    return;
                }
                // Defaults to -1 when the extra is missing, and that value is stored as the vote
                // type.
                int updateVoteType = data.getIntExtra("vote_type",-1);
                updateVoteType(updateVoteType, voteOptionsView.getChildCount());
                break;
            }
        }
    }
    

    /**
     * A non-blank subject asks for confirmation before leaving instead of closing at once.
     */
    @Override
    public void onBackPressed() {
        if (subjectEmpty) {
            super.onBackPressed();
        } else {
            showAbandonDialog();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // The window feature is requested before super.onCreate and setContentView, as Android
            // requires before content is set. Any exception during setup is printed, and the
            // activity stays open.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_lauch_vote);
            init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-applies title colors on each resume, since the group's security state can differ from
        // when the screen was created.
        updateTitleBarColor();
    }

    @Override
    protected void onStart() {
        super.onStart();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(BroadcastActions.ACTION_REFRESH_TITLE);
        // Paired with the unregister call in onStop.
        GardeRexUtils.registerNewReceiver(this, this.networkReceiver, intentFilter);
    }

    @Override
    protected void onStop() {
        // Unregistered before super.onStop, mirroring the registration in onStart.
        unregisterReceiver(this.networkReceiver);
        super.onStop();
    }
}
