/*
 * Removes one box-talk member after the user confirms with a password. A delete click shows a
 * progress dialog and sends the entered password to checkBoxMaster. Only a return code of 0 from
 * that check leads to deleteMember, which sends a "delete" request with the member's username. The
 * dialog stays up across both requests and is dismissed by whichever callback ends the chain. The
 * member comes from the "member" Parcelable extra and is passed through each step.
 */
package ak.im.ui.activity

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.view.Window
import android.widget.ImageView
import app.event.BoxRefreshEvent
import app.im.R
import ak.im.module.BoxInfoBean
import ak.im.module.BoxMemberListBean
import ak.im.module.BoxTalkMember
import ak.im.sdk.manager.AppConfigManager
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.retrofit.BoxTalkManagerAPI
import im.ui.view.ClearEditText
import im.ui.view.CustomTextView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class BoxTalkManageDeleteActivity : BoxTalkManagerBaseActivity() {

    /**
     * Any non-zero code stops the chain and shows the server's description in an alert. The
     * progress dialog must be dismissed here because deleteMember, whose callbacks would close it,
     * is never reached.
     */
    private fun onCheckMasterResponse(member: BoxTalkMember, bean: BoxInfoBean) {
        if (bean.return_code == 0) {
            deleteMember(member)
        } else {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showAlertDialog(bean.description, { v -> dismissDeleteAlert(v) })
        }
    }

    private fun dismissDeleteAlert(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * The same fixed failure alert is shown for every error from the master check, and the delete
     * request is not sent.
     */
    private fun onCheckMasterError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.add_new_user_failure),
                { v -> dismissFailureAlert(v) })
        e.printStackTrace()
    }

    private fun dismissFailureAlert(v: View) {
        iBaseActivity.dismissAlertDialog()
    }

    /**
     * On success this opens BoxTalkDeleteSuccessActivity with the nickname, posts BoxRefreshEvent
     * and closes. On failure the server description is toasted and the screen also closes, so the
     * entered password is not kept for a retry.
     */
    private fun onDeleteMemberResponse(member: BoxTalkMember, bean: BoxMemberListBean) {
        iBaseActivity.dismissPGDialog()
        if (bean.return_code == 0) {
            val intent = Intent(this, BoxTalkDeleteSuccessActivity::class.java)
            intent.putExtra("name", member.nickname)
            this.startActivity(intent)
            EventBusUtils.sendEvent(BoxRefreshEvent())
            finish()
        } else {
            iBaseActivity.showToast(bean.description)
            finish()
        }
    }

    private fun onDeleteMemberError(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.deletion_failed))
        e.printStackTrace()
    }

    private fun onBackClicked(v: View) {
        finish()
    }

    /**
     * The progress dialog opened here is closed by the check or delete callbacks, not by this
     * method.
     */
    private fun onDeleteClicked(member: BoxTalkMember?, v: View) {
        iBaseActivity.showPGDialog("")
        checkMaster(member!!)
    }

    @SuppressLint("CheckResult")
    fun checkMaster(member: BoxTalkMember) {
        // The password is read from codeInput at call time; the delete button is enabled only
        // while that field has text.
        GardeRexUtils.boxtalkBaseApi()
                .create(BoxTalkManagerAPI::class.java)
                .checkBoxMaster(findViewById<ClearEditText>(R.id.codeInput).text.toString())
                .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: BoxInfoBean? -> onCheckMasterResponse(member, t!!) },
                        { e: Throwable -> onCheckMasterError(e) })
    }

    @SuppressLint("CheckResult")
    fun deleteMember(member: BoxTalkMember) {
        val map = HashMap<String, String>()
        map["username"] = member.username
        GardeRexUtils.boxtalkBaseApi()
                .create(BoxTalkManagerAPI::class.java)
                .boxMemberManager(AppConfigManager.getInstance().accessToken, "delete", map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ t: BoxMemberListBean? -> onDeleteMemberResponse(member, t!!) },
                        { e: Throwable -> onDeleteMemberError(e) })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_boxtalk_manage_delet)
        findViewById<ImageView>(R.id.mIVBack).setOnClickListener { v -> onBackClicked(v) }

        val edit = findViewById<ClearEditText>(R.id.codeInput)
        val switch = findViewById<ImageView>(R.id.displayHideSwitch)
        AKTools.addClickListenerForPasswordSwitch(edit, switch)

        // Null when the extra is absent: the title then formats a null nickname, and the !! in
        // onDeleteClicked throws on the first delete click.
        val member = intent.getParcelableExtra<BoxTalkMember>("member")
        findViewById<CustomTextView>(R.id.name).text = ResourceUtils.getString(context, R.string.boxtalk_manage_15, member?.nickname)
        findViewById<ClearEditText>(R.id.codeInput).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {
                findViewById<CustomTextView>(R.id.delete).isEnabled = findViewById<ClearEditText>(R.id.codeInput).text.isNotEmpty()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })
        findViewById<CustomTextView>(R.id.delete).setOnClickListener { v -> onDeleteClicked(member, v) }
    }
}
