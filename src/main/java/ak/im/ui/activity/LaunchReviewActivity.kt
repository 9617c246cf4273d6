/*
 * Lets a group member compose and publish a review made of a subject, optional uploaded
 * attachments, a visibility choice and a list of scored index items. onCreate calls init, which
 * resolves the group from the "aim_group" extra, wires the views and creates the upload presenter.
 * submitReview then checks the member's rights, validates the subject and each index's min and max
 * bounds, and sends the request with Rx. The subjectEmpty flag, kept current by a text-change
 * stream, decides whether leaving needs confirmation. Visibility comes back from a chooser screen
 * through onActivityResult, and the title colours follow the group's security flag on resume and
 * on each matching broadcast.
 */
package ak.im.ui.activity

import ak.event.SpeakException
import app.im.BroadcastActions
import app.im.R
import ak.im.module.AKStrException
import ak.im.module.Group
import ak.im.module.IQException
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.MessageManager
import im.ui.view.ReviewIndexLayout
import ak.im.utils.GardeRexUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.presenter.impl.UploadPresenterImpl
import ak.view.AKeyDialog
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.Window
import android.widget.EditText
import android.widget.ScrollView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import views.AttachmentView
import com.asim.protobuf.Garderex
import rx.RxObserver
import presenter.UploadPresenter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import com.jakewharton.rxbinding3.widget.textChanges
import java.util.concurrent.TimeUnit

/**
 * Implements AttachmentView so the upload presenter can reach the attachment list shown on this
 * screen.
 */
class LaunchReviewActivity : SwipeBackActivity(), AttachmentView {
    companion object {
        private const val TAG = "LaunchReviewActivity"
    }
    /**
     * Group the review belongs to; if the lookup in init gives null, init finishes the screen
     * before anything else is set up.
     */
    private var group: Group? = null
    private var backView: TextView? = null
    private var launchView: TextView? = null
    private lateinit var subjectEdit: EditText
    private var attachmentPick: TextView? = null
    private var uploadRecycler: RecyclerView? = null
    private var headView: View? = null
    /**
     * Created in init only after the group is found, because it needs the group's simple name.
     */
    private lateinit var uploadPresenter: UploadPresenter
    /**
     * Visibility code: 2 means owners and administrators, 3 means everyone, and 1 or any other
     * value means only the author; it starts at 1 and is replaced by the chooser's result.
     */
    private var shareTo = 1
    private var shareToView: TextView? = null
    /**
     * Internal so ScrollToBottomCallback can read this layout's bottom edge.
     */
    internal lateinit var reviewIndexLayout: ReviewIndexLayout
    /**
     * Shown just before the create request; the onNext and onError paths both close it through
     * hideProgressDialog.
     */
    private fun showPublishingDialog() {
        getIBaseActivity().showPGDialog(null, ResourceUtils.getString(context, R.string.review_publishing))
    }
    private fun init() {
        backView = findViewById(R.id.tv_title_back)
        launchView = findViewById(R.id.tv_launch_review)
        subjectEdit = findViewById(R.id.et_review_subject)
        attachmentPick = findViewById(R.id.tv_attachment_pick)
        shareToView = findViewById(R.id.tv_share_to)
        // Opens the visibility chooser with the current code; its reply arrives in
        // onActivityResult under request code 32.
        shareToView?.setOnClickListener { v ->
            val intent = Intent(this@LaunchReviewActivity, VoteReviewShareToActivity::class.java)
            intent.putExtra("share_to_k", shareTo)
            intent.putExtra("op", "review")
            startActivityForResult(intent, 32)
        }
        attachmentPick?.setOnClickListener {
            // The tap does nothing when the presenter reports that no more attachments may be
            // added.
            if (uploadPresenter.isAllowAddAttach()) {
                uploadPresenter.startPickFile(null)
            }
        }
        // Keep the scroll gesture inside the subject field once it grows beyond five lines
        subjectEdit.setOnTouchListener { v, event ->
            if (subjectEdit.lineCount > 5) {
                when (event.action) {
                    // While the finger is down or moving, the parent may not intercept the
                    // gesture; interception is allowed again when a secondary pointer goes up.
                    MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> v.parent.requestDisallowInterceptTouchEvent(true)
                    MotionEvent.ACTION_POINTER_UP -> v.parent.requestDisallowInterceptTouchEvent(false)
                    else -> {
                    }
                }
            }
            // Returning false leaves the EditText's normal touch handling, such as cursor
            // placement, in place.
            false
        }
        // RxBinding's textChanges emits the current text on subscribe and then on every edit, so
        // subjectEmpty is true whenever the trimmed subject has no characters, for example when it
        // holds three spaces.
        subjectEdit.textChanges().throttleFirst(0, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread())
            .subscribe { charSequence -> subjectEmpty = TextUtils.isEmpty(charSequence.toString().trim { it <= ' ' }) }
        headView = findViewById(R.id.main_head)
        uploadRecycler = findViewById(R.id.rv_upload_attach)
        reviewIndexLayout = findViewById(R.id.rl_index)
        // An empty subject closes at once; otherwise the user must confirm abandoning the draft,
        // the same rule onBackPressed uses.
        backView?.setOnClickListener { if (subjectEmpty) finish() else showAbandonDialog() }
        launchView?.setOnClickListener { submitReview() }
        // The extra is turned into a simple name and then into the group object; if either lookup
        // fails the group is null.
        val groupId = intent.getStringExtra("aim_group")
        val simpleName = GroupManager.getInstance().getSimpleNameByGroupname(groupId)
        group = GroupManager.getInstance().getGroupBySimpleName(simpleName)
        if (group == null) {
            Log.w("LaunchReviewActivity", "group is null finish activity")
            finish()
            return
        }
        uploadPresenter = UploadPresenterImpl(this, getIBaseActivity(), group?.simpleName, 1)
        updateShareToText(shareTo)
        val scrollView = findViewById<ScrollView>(R.id.sv)
        // Each time the index layout adds a row, this callback scrolls the page down to the
        // layout's bottom.
        reviewIndexLayout.addCallback = ScrollToBottomCallback(scrollView, this)
    }
    private fun hideProgressDialog() {
        getIBaseActivity().dismissPGDialog()
    }
    /**
     * Declared after init but initialised with the object, so it is already true before the text
     * stream's first emission.
     */
    private var subjectEmpty = true
    private fun submitReview() {
        // First gate: a member who is neither owner nor manager may start a review only if the
        // group allows members to vote.
        if (!group!!.isOwnerOrManager(AppConfigManager.getInstance().username) && !group!!.allowMembersVote) {
            getIBaseActivity().showHintDialog(ResourceUtils.getString(context, R.string.review_not_allow_tips))
            return
        }
        // Second gate: the user must be owner or manager, or the group must not be in owner-only
        // speaking mode, and the user must not be muted; the else branch at the end explains which
        // condition failed.
        if ((group!!.isOwnerOrManager(AppConfigManager.getInstance().username) || !group!!.isOnlyOwnerVoice) && !group!!.isMemberBanSpeak(AppConfigManager.getInstance().username)) {
            val subject = subjectEdit.text.toString().trim { it <= ' ' }
            if (TextUtils.isEmpty(subject)) {
                getIBaseActivity().showToast(ResourceUtils.getString(context, R.string.vote_sub_empty_hint))
                return
            }
            // Example: the subject "a" has length 1, so the toast shows 1 and nothing is sent.
            if (subject.length < 2
                || subject.length > 1000
            ) {
                //限制长度为2~1000个字符
                getIBaseActivity().showToast(
                    String.format(
                        ResourceUtils.getString(
                            context,
                            R.string.vote_sub_size_limit_hint
                        ), subject.length
                    )
                )
                return
            }
            if (AppConfigManager.getInstance().checkSensitive(subject)) {
                getIBaseActivity().showToast(
                    ResourceUtils.getString(
                        context,
                        R.string.lng_sensitive_topic_fobid_send_info
                    )
                )
                return
            }
            // Only finished uploads are sent with the request, so submission waits until no upload
            // is running.
            if (uploadPresenter.isUploading) {
                getIBaseActivity().showToast(
                    ResourceUtils.getString(
                        context,
                        R.string.attachment_is_uploading_pls_wait
                    )
                )
                return
            }
            val visible: Garderex.VisiblePersonnel
            // Turns the chooser code into the protocol enum, using the same codes as
            // updateShareToText.
            when (shareTo) {
                2 -> visible = Garderex.VisiblePersonnel.MUCOWNER_AND_ADMINISTRATOR
                3 -> visible = Garderex.VisiblePersonnel.ALL
                else -> visible = Garderex.VisiblePersonnel.ONESELF
            }
            // With no index rows the review is sent without indices, and all index checks are
            // skipped.
            val reviewIndices = reviewIndexLayout.getCurrentReviewIndex()
            if (reviewIndices.isNotEmpty()) {
                val size = reviewIndices.size
                var result = 0
                // The layout's own checks run first: result 1 means an index name is missing and 2
                // means a range is missing; any other value continues to the checks below.
                if (size == 1) {
                    result = reviewIndexLayout.checkReviewIndexDataIsValid(reviewIndices.first(), true)
                } else {
                    result = reviewIndexLayout.checkReviewIndexDataList(reviewIndices)
                }
                if (result == 1) {
                    getIBaseActivity().showToast(R.string.pls_input_index)
                    return
                } else if (result == 2) {
                    getIBaseActivity().showToast(R.string.pls_input_review_range)
                    return
                }
                // Used as a set of index names; the first name seen twice stops the submission.
                val indexMap = HashMap<String, String>()
                for (reviewIndex in reviewIndices) {
                    if (indexMap.containsKey(reviewIndex.index)) {
                        getIBaseActivity().showToast(R.string.repeated_review_index)
                        return
                    }
                    indexMap[reviewIndex.index] = reviewIndex.index
                    // The scoring bounds for this index are entered as text and checked as text
                    // below.
                    val min = reviewIndex.min
                    val max = reviewIndex.max
                    if (TextUtils.isEmpty(min) || TextUtils.isEmpty(max)) {
                        getIBaseActivity().showToast(
                            ResourceUtils.getString(
                                context,
                                R.string.review_index_score_limit_hint
                            )
                        )
                        return
                    }
                    // Each bound must be a number or a single letter
                    val minValid = Regex("[0-9]+").matches(min) || Regex("[a-zA-Z]").matches(min)
                    val maxValid = Regex("[0-9]+").matches(max) || Regex("[a-zA-Z]").matches(max)
                    if (!minValid || !maxValid) {
                        getIBaseActivity().showToast(
                            ResourceUtils.getString(
                                context,
                                R.string.review_index_score_limit_hint
                            )
                        )
                        return
                    }
                    // Equal bounds such as "5" and "5", or "b" and "b", give no range and are
                    // refused.
                    if (min == max) {
                        getIBaseActivity().showToast(
                            ResourceUtils.getString(
                                context,
                                R.string.review_index_score_limit_hint
                            )
                        )
                        return
                    }
                    // After the earlier check each bound is either digits or a single letter, so
                    // these flags sort the pair: "1" and "10" are both numbers, "a" and "e" are
                    // both letters, and "5" with "a" is mixed.
                    val minIsLetter = Regex("[a-z,A-Z]+").matches(min)
                    val maxIsLetter = Regex("[a-z,A-Z]+").matches(max)
                    if (minIsLetter && maxIsLetter) {
                        if (min.length > 1) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                        if (max.length > 1) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                        // Both bounds must have the same letter case
                        if (Regex("[a-z]").matches(min) && Regex("[A-Z]").matches(max)) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                        if (Regex("[A-Z]").matches(min) && Regex("[a-z]").matches(max)) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                    } else if (!minIsLetter && !maxIsLetter) {
                        // Numeric bounds must not exceed 100 and min must be strictly below max:
                        // "0" to "100" passes, while "10" to "5" and "1" to "101" are refused.
                        if (min.toLong() > 100) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                        if (max.toLong() > 100) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                        if (min.toLong() >= max.toLong()) {
                            getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_index_score_limit_hint
                                )
                            )
                            return
                        }
                    } else {
                        // A number paired with a letter, such as "1" and "e", is refused.
                        getIBaseActivity().showToast(
                            ResourceUtils.getString(
                                context,
                                R.string.review_index_score_limit_hint
                            )
                        )
                        return
                    }
                }
            }
            // Reached only after every check above has passed.
            showPublishingDialog()
            // The request carries the group's simple name, the trimmed subject, the finished
            // attachments, the visibility and the index rows.
            GroupManager.getInstance().createMucReview(
                group?.simpleName,
                subject,
                uploadPresenter.uploadedAttachs,
                visible,
                reviewIndices
            ).map { mucViewCreateResponse ->
                if (!BroadcastActions.isErrorCodeLimit(mucViewCreateResponse.result.returnCode)) {
                    val attachs = uploadPresenter.uploadedTransmissionBean
                    if (attachs != null && attachs.size != 0) {
                        MessageManager.addVoteOrReviewAttachPathList(
                            mucViewCreateResponse.mucReviewId.toString(),
                            attachs
                        )
                    }
                }
                return@map mucViewCreateResponse
            }
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe((object : RxObserver<Garderex.MucReviewCreateResponse>() {
                    // Every failure closes the progress dialog and shows a message chosen by
                    // exception type, and the screen stays open with the draft kept.
                    override fun onError(e: Throwable) {
                        super.onError(e)
                        hideProgressDialog()
                        Log.i(
                            TAG,
                            "create muc vote excp"
                        )
                        when (e) {
                            is IQException -> GardeRexUtils.handleIQException(e)
                            is AKStrException -> getIBaseActivity().showToast(e.des)
                            is SpeakException -> {
                                // Speak-frequency limit: with frequency 0 the template is filled
                                // with the wait time carried by the exception; with 1 it uses 10,
                                // and with any other value 5.
                                var tip: String?
                                if (group != null && group!!.speakFrenquency == 0) {
                                    tip = ResourceUtils.getString(
                                        context,
                                        R.string.tips_group_speak_limite,
                                        e.time.toString() + ""
                                    )
                                    tip = tip.substring(2)
                                } else {
                                    tip = ResourceUtils.getString(
                                        context,
                                        R.string.tips_group_speak_limite,
                                        if (group != null && group!!.speakFrenquency == 1) "10" else "5"
                                    )
                                }
                                getIBaseActivity().showToast(tip)
                            }
                            else -> getIBaseActivity().showToast(
                                ResourceUtils.getString(
                                    context,
                                    R.string.review_publish_failed
                                )
                            )
                        }
                    }

                    override fun onNext(mucReviewCreateResponse: Garderex.MucReviewCreateResponse) {
                        // Checked again here because the map step passes limit responses through
                        // instead of failing; the user stays on this screen with a ban hint.
                        if (BroadcastActions.isErrorCodeLimit(mucReviewCreateResponse.result.returnCode)) {
                            getIBaseActivity().closeInput()
                            getIBaseActivity().showHintDialog(
                                ResourceUtils.getString(
                                    context,
                                    R.string.you_had_ban
                                )
                            )
                            hideProgressDialog()
                            return
                        }
                        getIBaseActivity().showToast(
                            ResourceUtils.getString(
                                context,
                                R.string.review_publish_success
                            )
                        )
                        hideProgressDialog()
                        Log.i(
                            TAG,
                            "create muc review success,id:" + mucReviewCreateResponse.mucReviewId
                        )
                        // finish does not stop this method, so the detail screen is still opened
                        // with the new review id and the group's simple name.
                        finish()
                        val intent = Intent(this@LaunchReviewActivity, ReviewInfoActivity::class.java)
                        intent.putExtra(
                            "review_id",
                            mucReviewCreateResponse.mucReviewId
                        )
                        intent.putExtra("aim_group", group?.simpleName)
                        startActivity(intent)
                    }
                }))
        } else {
            // Reached when the second gate fails: a muted user sees the ban hint, and everyone
            // else sees the owner-only speaking notice.
            if (group!!.isMemberBanSpeak(AppConfigManager.getInstance().username))
                getIBaseActivity().showHintDialog(
                    ResourceUtils.getString(
                        context,
                        R.string.you_had_ban
                    )
                )
            else getIBaseActivity().showHintDialog(
                ResourceUtils.getString(
                    context,
                    R.string.group_banned_select_mode
                )
            )
        }
    }

    /**
     * Uses the same codes as the visibility mapping in submitReview: 2 for managers, 3 for
     * everyone, and anything else for only the author.
     */
    private fun updateShareToText(shareType: Int) {
        when (shareType) {
            2 -> shareToView?.text = ResourceUtils.getString(context, R.string.group_manager)
            3 -> shareToView?.text = ResourceUtils.getString(context, R.string.all_public)
            else -> shareToView?.text = ResourceUtils.getString(context, R.string.only_myself)
        }
    }

    /**
     * Registered in onStart and removed in onStop, so it refreshes the colours only while the
     * screen is visible.
     */
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            updateTitleColors()
        }
    }

    /**
     * Security groups get the secure title colours and other groups the normal ones; with no group
     * the title is left unchanged.
     */
    private fun updateTitleColors() {
        if (null != group && group!!.isSecurity) {
            headView?.setBackgroundColor(resources.getColor(R.color.sec_title_unpress))
            backView?.setBackgroundResource(R.drawable.sec_title_selector)
            launchView?.setBackgroundResource(R.drawable.sec_title_selector)
        } else if (group != null) {
            headView?.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress))
            backView?.setBackgroundResource(R.drawable.unsec_title_selector)
            launchView?.setBackgroundResource(R.drawable.unsec_title_selector)
        }
    }

    /**
     * Gives the upload presenter the attachment list through AttachmentView.
     */
    override fun recyclerView(): RecyclerView? {
        return uploadRecycler
    }

    /**
     * Attaches the presenter's adapter with a vertical linear layout.
     */
    override fun inflateRecyclerView(adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>) {
        uploadRecycler?.layoutManager = LinearLayoutManager(this)
        uploadRecycler?.adapter = adapter
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results are ignored for both request codes.
        if (resultCode != Activity.RESULT_OK) return
        when (requestCode) {
            // A picked local file is refused when the config disables file sending and ignored
            // when no data came back; otherwise its URI becomes a new upload task.
            13 -> {
                if (!AppConfigManager.getInstance().isSupportFileSend) {
                    Log.w(TAG, "forbidden send file")
                    getIBaseActivity().showToast(R.string.forbidden_send_file)
                    return
                }
                if (data == null) return
                val localUri = data.data
                Log.i(TAG, "send file from local: $data")
                uploadPresenter.addOneUploadFileTask(localUri)
            }
            32 -> {
                // If the extra is missing, the default 1 applies, meaning only the author.
                shareTo = data!!.getIntExtra("share_to_k", 1)
                updateShareToText(shareTo)
            }
            else -> {
            }
        }
    }

    private fun showAbandonDialog() {
        val abandonDialog = AKeyDialog(this)
        // Confirming dismisses the dialog and closes the screen, discarding the draft; cancelling
        // only dismisses the dialog.
        abandonDialog.setViewWidth(330).setTip(R.string.whether_to_abandon_the_review)
            .setNegativeButton(R.string.cancel) { v -> abandonDialog.dismiss() }
            .setPositiveButton(R.string.confirm) { v ->
                abandonDialog.dismiss()
                finish()
            }.show()
    }

    override fun onBackPressed() {
        if (subjectEmpty) {
            super.onBackPressed()
        } else {
            showAbandonDialog()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is set, so this comes before
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lauch_review)
        // init looks up views, so it must run after setContentView has inflated the layout.
        init()
    }

    override fun onResume() {
        super.onResume()
        // Refreshes the title each time the screen returns, so it matches the group's current
        // security flag.
        updateTitleColors()
    }

    override fun onStart() {
        super.onStart()
        val filter = IntentFilter()
        filter.addAction(BroadcastActions.playing)
        GardeRexUtils.registerNewReceiver(this, receiver, filter)
    }

    override fun onStop() {
        // Must match the registration in onStart, because the platform throws when asked to remove
        // a receiver that is not registered.
        unregisterReceiver(receiver)
        super.onStop()
    }
}
