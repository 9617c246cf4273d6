/*
 * Shows the details of one complaint linked to a notification message, and lets the user cancel it
 * after SMS-code verification. onCreate binds the list adapter to dataList and calls initData.
 * initData runs on a background thread: it loads the message, fetches and caches the complaint key
 * if needed, requests the complaint details, decrypts each entry and swaps the new list into
 * dataList on the UI thread. cancelComplaint opens a dialog in which a code request stores a reqid
 * in req and a send time in AppConfigManager's complaintCodeTimeHashMap, keyed by iq; submitting
 * sends the typed code with req, or with iq if req is empty. The iq, phone and req fields are
 * shared by both paths, so iq must already be set by initData before the dialog's buttons do
 * useful work.
 */
package ak.im.ui.activity

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.event.ToastEvents
import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.ComplaintBean
import ak.im.module.ComplaintCodeTime
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.MessageManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.adapter.ComplaintListAdapter
import ak.im.uitls.AKTools
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtil
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.resources.Base64Utils
import ak.smack.ComplainKeyIQ
import ak.smack.CancelComplaintIQ
import ak.smack.CancelComplaintSubmitIQ
import ak.smack.ComplaintDetailsIQ
import ak.view.AKeyDialog
import com.alibaba.fastjson.JSON
import com.asim.protobuf.Garderex
import views.ViewUtils
import im.ui.view.CustomTextView
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.TimeUnit
import org.jetbrains.anko.doAsync
import crypto.AesUtils

class ComplaintDetailsActivity : SwipeBackActivity() {
    companion object {
        val TAG = "ComplaintDetailsActivity"
    }

    /**
     * The adapter reads dataList directly, so this reference is only used to notify it of changes.
     */
    var complaintListAdapter: ComplaintListAdapter ?= null
    var currentMsg: ChatMessage?= null
    private var countdownDisposable: Disposable ?= null
    /**
     * Holds the reqid returned by the code request; while it is empty, submit falls back to iq.
     */
    var req = ""
    /**
     * Starts as the current user's phone and is replaced by the notification's first_phone when
     * that is present; the dialog shows it.
     */
    var phone = ""
    /**
     * The notification id: it is the argument to every complaint IQ and the key into
     * complaintCodeTimeHashMap.
     */
    var iq = ""

    /**
     * Seconds left on the resend countdown; it is decremented on an io thread inside
     * startCountdown.
     */
    private var countdown: Int = 10

    /**
     * Reassigned to the error_hint view of each newly built dialog.
     */
    var codeErrorHint: TextView? = null

    /**
     * Its contents are only replaced on the UI thread, in initData, so the adapter never sees a
     * half-built list.
     */
    val dataList: ArrayList<ComplaintBean> = ArrayList<ComplaintBean>()

    /**
     * Disposing the countdown first stops any pending tick from overwriting the restored label.
     */
    private fun resetVerifyButton(btn: TextView) {
        countdownDisposable?.dispose()
        btn.text = ResourceUtils.getString(btn.context, R.string.get_verify_code)
        btn.isEnabled = true
    }

    /**
     * The button is disabled and shows time first; interval emits at once, and each emission waits
     * one more second and decrements, so time 60 shows 60, then 59, and so on down to 0.
     */
    private fun startCountdown(btn: TextView, time: Int = 60) {
        val activity = this
        countdown = time
        btn.isEnabled = false
        btn.text = ResourceUtils.getString(activity.context, R.string.get_sms_again, countdown)
        countdownDisposable = Flowable.interval(0, 1, TimeUnit.SECONDS)
                .observeOn(Schedulers.io())
                .map {
                    Thread.sleep(1000L)//线程休眠1秒
                    --countdown
                }
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe {
                    // When the value reaches 0, resetVerifyButton disposes the subscription, so no
                    // negative counts are displayed.
                    if (it != 0) {
                        btn.text = ResourceUtils.getString(activity.context, R.string.get_sms_again, it)
                    } else {
                        btn.text = ResourceUtils.getString(btn.context, R.string.get_verify_code)
                        btn.isEnabled = true
                        resetVerifyButton(btn)
                    }
                }
    }

    /**
     * Builds a new dialog on every call; nothing is reused from an earlier dialog except the
     * fields and the shared map.
     */
    @SuppressLint("CheckResult")
    fun cancelComplaint() {
        val builder = AKeyDialog(this)
        val view = layoutInflater.inflate(R.layout.complaint_submit_layout, null)
        val btn: TextView = view.findViewById(R.id.btn)
        val code: EditText = view.findViewById(R.id.code)
        // The country looked up from the phone number only controls how the number is formatted
        // for display.
        val country = AppConfigManager.getInstance().getCountryBeanByPhone(phone)
        val phoneTV: TextView = view.findViewById(R.id.phone)
        phoneTV.text = "${ResourceUtils.getString(context, R.string.ca_phone)}${GardeRexUtils.newShowPhone(phone, country)}"
        val activity = this
        // A tap starts the 60-second countdown and records the send time, with an empty Req,
        // before the server answers, so reopening the dialog inside the window resumes the
        // countdown.
        btn.setOnClickListener {
            startCountdown(btn = it as TextView)
            AppConfigManager.getInstance().complaintCodeTimeHashMap.put(iq, ComplaintCodeTime(System.currentTimeMillis(), "", iq))
            XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplaintIQ(iq))
                    .map { iq -> (iq as CancelComplaintIQ).mResponse }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ respon ->
                        Log.i(TAG, "result is ${respon}")
                        // Only a successful response that carries a reqid updates req and the
                        // stored entry; otherwise req keeps its previous value.
                        if (respon.result.returnCode == 0 && respon.hasReqid()) {
                            AppConfigManager.getInstance().complaintCodeTimeHashMap[iq]?.let { it.Req = respon.reqid }
                            req = respon.reqid
                        }


                    }, { err ->
                        Log.i(TAG, "CancelComplaintIQ failed," + err.message)
                        err.printStackTrace()
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))

                    })
        }


        // Resumes an earlier request for this iq. If more than 59 s have passed, the entry is
        // dropped; otherwise req is restored and the countdown continues. Example: 25,400 ms ago
        // gives 25 s elapsed, so the countdown restarts at 35.
        if (AppConfigManager.getInstance().complaintCodeTimeHashMap.containsKey(iq)) {
            val code = AppConfigManager.getInstance().complaintCodeTimeHashMap[iq]!!
            code.let {
                var temp = System.currentTimeMillis() - it.time
                if (temp > 59 * 1000) {
                    AppConfigManager.getInstance().complaintCodeTimeHashMap.remove(iq)
                } else {
                    req = it.Req
                    startCountdown(btn, 60 - (temp / 1000).toInt())
                }


            }

        }
        // Dismissing stops the countdown, but the map entry stays, which lets the next dialog
        // resume from the remaining time.
        builder.setOnDismissListener {
            resetVerifyButton(btn)
        }

        view.findViewById<Button>(R.id.submit).setOnClickListener {
            val code: CharSequence? = code.text
            // An empty code sends nothing.
            if (code == null || code.isEmpty()) {
                return@setOnClickListener
            }
            // Prefers the reqid from the code request; iq is only the fallback.
            XMPPConnectionManager.getInstance().sendIQWithRx(CancelComplaintSubmitIQ(if (req.isEmpty()) {
                iq
            } else {
                req
            }, code.toString()))
                    .map { iq -> (iq as CancelComplaintSubmitIQ).mResponse }
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe({ respon ->

                        if (respon.result.returnCode == 0 || respon.result.returnCode == 20113) {
                            // Codes 0 and 20113 are both handled as success: the dialog closes and
                            // the details reload, which hides the cancel button once the status
                            // becomes canceled.
                            ViewUtils.gone(codeErrorHint)
                            builder.dismiss()
                            initData()
                        } else if (respon.result.returnCode == 20112) {
                            // For 20112 the dialog closes and an alert is shown; the reload
                            // happens only after the user acknowledges it.
                            builder.dismiss()
                            iBaseActivity.showAlertDialog(ResourceUtils.getString(context, R.string.comlaint_list_13), ResourceUtils.getString(context, R.string.know), View.OnClickListener {
                                iBaseActivity.dismissAlertDialog()
                                initData()
                            }, true)
                        } else {

                            // Any other code keeps the dialog open so the user can retry, showing
                            // the server's description.
                            codeErrorHint?.let {
                                ViewUtils.visible(it)
                                it.text = respon.result.description
                            }

                        }

                    }, { err ->
                        builder.dismiss()
                        // Transport or mapping errors close the dialog and show a generic toast.
                        Log.e(TAG, "CancelComplaintSubmitIQ failed error is ${err.message}")
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))

                    })
        }

        view.findViewById<TextView>(R.id.cancel).setOnClickListener {
            builder.dismiss()
        }

        // The hint is hidden until a failing submit makes it visible.
        codeErrorHint = view.findViewById(R.id.error_hint)
        ViewUtils.gone(codeErrorHint)

        builder.setContentView(view)
        builder.setViewWidth(270)
        builder.show()
    }

    /**
     * Called from onCreate and again after a successful cancel; the second time it reuses
     * currentMsg instead of looking the message up again.
     */
    fun initData() {

        // Without the message id extra there is nothing to show, so the screen closes.
        val id = intent.getStringExtra("message.prop.id")
        if (id == null || id.isEmpty()) {
            finish()
            return
        }

        phone = UserManager.getInstance().userMe.phone

        doAsync {
            try {
                // If the message is not found, !! throws; the outer catch then shows a toast and
                // finishes.
                var msg = if (currentMsg == null) MessageManager.getInstance().getOneMessageByUniqueId(id)!! else currentMsg!!
                iq = msg.notificationBean.id
                if (iq.isEmpty()) {
                    finish()
                    return@doAsync
                }
                currentMsg = msg
                if (!msg.notificationBean.first_phone.isNullOrEmpty()) {
                    phone = msg.notificationBean.first_phone
                }
                // The key is cached in AppConfigManager and fetched synchronously only when empty;
                // failing to get it ends the screen.
                var key = AppConfigManager.getInstance().complaintKey
                if (key.isEmpty()) {
                    val response: Garderex.ComplainKeyResponse = (XMPPConnectionManager.getInstance().sendIQDirectly(ComplainKeyIQ(iq)) as ComplainKeyIQ).mResponse
                    if (response.result.returnCode == 0) {
                        AppConfigManager.getInstance().setComplaintKey(response.key)
                    } else {
                        Log.e(TAG, "QueryComplaintKeyIQ failed ," + response)
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))
                        finish()
                        return@doAsync
                    }
                }
                key = AppConfigManager.getInstance().complaintKey
                val response = (XMPPConnectionManager.getInstance().sendIQDirectly(ComplaintDetailsIQ(iq)) as ComplaintDetailsIQ).mResponse
                Log.i(TAG, "response is ${response}")

                if (response.result.returnCode == 0) {
                    // A handled or canceled complaint gets a header entry at index 0 carrying the
                    // answer, and the cancel button is hidden.
                    val alreadySubmit = (response.status.name == Garderex.ComplainStatus.handled.name || response.status.name == Garderex.ComplainStatus.canceled.name)
                    val newList = ArrayList<ComplaintBean>()
                    // Uses the first handled content as the answer, or a placeholder string when
                    // there is none.
                    val answer: String = if (response.handledContentCount > 0) {
                        response.handledContentList[0]
                     }else {
                        ResourceUtils.getString(context, R.string.comlaint_list_12)
                    }

                    if (alreadySubmit) {
                        newList.add(ComplaintBean(0, msg.getNotificationBean().getReceiver(), "",
                                "", "", ArrayList<String>(),
                                "", answer, response.status.name, "user" == msg.notificationBean.target_type))

                    }



                    Log.i(TAG, "response is ${response.infoCount}")
                    // Each info becomes entry index + 1, with image URLs built as base URL +
                    // downloadPrefix + file name.
                    response.infoList.forEachIndexed { index, info ->
                        val arrayList = ArrayList<String>()
                        info.imageFileList.forEach { imgName ->
                            val appConfig = AppConfigManager.getInstance()
                            val baseURL = appConfig.getBaseURL(appConfig.server)
                            arrayList.add("${baseURL.substring(0, baseURL.length)}${response.downloadPrefix}${imgName}")
                        }
                        // The content is Base64-decoded and AES-ECB-decrypted with the
                        // Base64-decoded key, then read as UTF-8; on any failure the raw content
                        // is shown instead.
                        val content: String = try {
                            Log.i(TAG, "${info.content}")
                            val bytes = AesUtils.ecbModeDecryption(Base64Utils.decode(info.content, 0), Base64Utils.decode(key, 0))
                            String(bytes, Charsets.UTF_8)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e(TAG, "ecbModeDecryption failed ,e is ${e.message}")
                            info.content
                        }
                        Log.i(TAG, "content is ${content}")
                        Log.i(TAG, "jid is ${msg.getNotificationBean().getReceiver()}")
                        Log.i(TAG, "uri is ${JSON.toJSONString(arrayList)}")
                        newList.add(ComplaintBean(index + 1, msg.getNotificationBean().getReceiver(), AKTools.getStrForComplaint(info.complainType, context),
                                DateUtil.getDate(info.submittime, "yyyy-MM-dd HH:mm:ss"), content, arrayList,
                                "", answer, response.status.name, "user" == msg.notificationBean.target_type))
                    }
                    // The adapter reads dataList, so the swap and the notify both run on the UI
                    // thread.
                    runOnUiThread {
                        dataList.clear()
                        dataList.addAll(newList)
                        if (alreadySubmit) {
                            ViewUtils.gone(findViewById<CustomTextView>(R.id.cancel))
                        } else {
                            ViewUtils.visible(findViewById<CustomTextView>(R.id.cancel))
                        }
                        complaintListAdapter?.notifyDataSetChanged()
                    }
                } else {
                    // A non-zero return code shows the server's description and closes the screen.
                    Log.e(TAG, "error is ${response.result.description},code is ${response.result.returnCode}")
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(response.result.description))
                    finish()
                }
            } catch (e: Throwable) {
                // Any exception during loading, including a failed IQ or cast, shows a generic
                // toast and closes.
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)))
                finish()
                e.printStackTrace()
            }


        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before content is set, which is why this comes before
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complaint_detail)
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }

        complaintListAdapter = ComplaintListAdapter(this, dataList)
        findViewById<RecyclerView>(R.id.content_list).adapter = complaintListAdapter
        findViewById<RecyclerView>(R.id.content_list).layoutManager = LinearLayoutManager(this)
        // The cancel button's visibility is set later by initData, based on the complaint status.
        findViewById<CustomTextView>(R.id.cancel).setOnClickListener {
            cancelComplaint()
        }
        initData()
    }

}
