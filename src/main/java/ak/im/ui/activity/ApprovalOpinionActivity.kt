/*
 * Lets the user accept, reject or forward an approval workflow item, and hands the choice to an
 * ApprovalPresenter built with this activity as its ApprovalView. Intent extras supply the
 * operator type, workflow id and a block list at creation, and the operator type picks the layout.
 * Each button sets operate before the presenter is called, and the presenter can read operate,
 * nextoperator, reason and workFlowId through the view. Forward does not post right away: it opens
 * a user picker, and the post happens in onActivityResult once a user comes back.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.utils.GardeRexUtils
import app.presenter.impl.ApprovalPresenterImpl
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.Window
import android.view.WindowManager
import com.jakewharton.rxbinding2.view.RxView
import views.ViewUtils
import kotlinx.android.synthetic.main.activity_approval_opinion.*
import presenters.ApprovalPresenter
import views.ApprovalView
import java.util.concurrent.TimeUnit

/**
 *审批流同意或拒绝界面
 */
class ApprovalOpinionActivity: SwipeBackActivity(), ApprovalView {
    /**
     * Built in init with this activity as its view, and released in onDestroy.
     */
    private var presenter: ApprovalPresenter? = null

    /**
     * Set to "accept", "reject" or "forward" by the click handlers just before the presenter runs;
     * reading it before any click throws because it is lateinit.
     */
    override lateinit var operate: String

    /**
     * Assigned only when the picker result arrives, holding the first picked id up to its first
     * "@", or empty when the list is empty.
     */
    override lateinit var nextoperator: String

    /**
     * "accept" selects the agree layout; any other value, including a missing extra, selects the
     * reject layout.
     */
    private var operatorType = ""

    /**
     * Only this class can set it; it comes from the workflowidBundleKey extra and is empty when
     * that extra is absent.
     */
    override var workFlowId = ""
        private set
    /**
     * Passed unchanged to the user picker; an empty list when the extra is missing.
     */
    private var turnOverBlockList = arrayListOf<String>()
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Keeps the keyboard hidden on open even though the reason field is on screen.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN)
        setContentView(R.layout.activity_approval_opinion)
        init()
    }

    private fun initBackListener() {
        mainHeadBack.setOnClickListener { finish() }
    }

    private fun init() {
        initBackListener()
        initView()
        operatorType = intent.getStringExtra("EXTRA_OPERATOR_TYPE") ?: ""
        workFlowId = intent.getStringExtra("workflowidBundleKey")?:""
        turnOverBlockList = intent.getStringArrayListExtra("EXTRA_TURN_OVER_BLOCK") ?: arrayListOf()
        presenter = ApprovalPresenterImpl(this)
        if ("accept" == operatorType) {
            showAgreeLayout()
        } else {
            showRejectLayout()
        }
    }


    @SuppressLint("CheckResult")
    private fun initView() {
        // throttleFirst passes the first click and drops further clicks for 500 ms, so a double
        // tap opens the picker or posts only once.
        RxView.clicks(mBtnTurnOver).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe {
            // Only the forward path checks the reason length, and it stops before the picker
            // opens.
            if(presenter?.checkReasonOverflow() == true){
                iBaseActivity.showToast(R.string.approval_reason_overflow_hint)
                return@subscribe
            }

            operate = "forward"
            GardeRexUtils.startSelectUserActivity(iBaseActivity, turnOverBlockList,true)
        }
        RxView.clicks(btnAgree).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe {
            operate = "accept"
            presenter?.postOprator()
        }
        RxView.clicks(btnReject).throttleFirst(500,TimeUnit.MILLISECONDS).subscribe {
            operate = "reject"
            presenter?.postOprator()
        }
    }

    override fun closePage() {
        finish()
    }

    override fun finish() {
        super.finish()
        overridePendingTransition(0, 0)
    }

    override val reason: String
        get() = mETReason.text.toString().trim()

    override fun showAgreeLayout() {
        ViewUtils.visible(mETReason)
        mETReason.setHint(R.string.agree_et_hint)
        ViewUtils.visible(mBtnTurnOver)
        ViewUtils.visible(btnAgree)
    }

    override fun showRejectLayout() {
        mETReason.setHint(R.string.reject_et_hint)
        ViewUtils.visible(btnReject)
    }

    /**
     * Only request code 16 with non-null data posts; for example a picked id "u1@x" gives
     * nextoperator "u1".
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            Activity.RESULT_OK -> {
            }
            16 -> {
                if(data != null) {
                    val aimUserList = data.getStringArrayListExtra("aim_user_list")
                    nextoperator = if (aimUserList != null && aimUserList.size > 0) {
                        // split returns the whole string when it holds no "@", so such an id is
                        // used as is.
                        aimUserList[0].split("@")[0]
                    } else ""
                    presenter?.postOprator()
                }
            }
            else -> {
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter?.destory()
    }

    companion object {
        private const val TAG = "ApprovalOpinionActivity"
    }
}
