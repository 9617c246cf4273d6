/*
 * Switches the user's AKey passcode on or off and checks passcodes with the server over XMPP,
 * reporting outcomes through an IBaseActivity. One shared instance keeps a CompositeDisposable for
 * every main-thread hop it schedules, and onDestroy clears them for all callers.
 * openOrClosePassCode returns a cold Observable whose work, switchPasscodeState, calls
 * checkASKeyDataIQ when closing, which waits for the server reply on whatever thread subscribes.
 * queryUserASKeyDataState instead sends its IQ asynchronously and passes the reply to
 * handleUserStateResponse.
 */
package app.presenter.impl

import app.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import ak.im.ui.activity.IBaseActivity
import ak.im.ui.activity.settings.SecuritySettingActivity
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.StringUtils
import ak.smack.CheckPasscodeIQ
import ak.smack.UserASKeyStateIQ

import android.text.TextUtils

import com.asim.protobuf.Garderex

import app.resources.Md5Utils
import app.util.NetworkUtils

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import org.jivesoftware.smack.packet.Stanza

class PasscodePresenter private constructor(){

    companion object {
        val instance: PasscodePresenter = Holder.holder
    }

    /**
     * Holder keeps the single instance. The constructor is private, so instance is the only way to
     * get one.
     */
    private object Holder {
        val holder = PasscodePresenter()
    }

    private val disposables = CompositeDisposable()

    private  fun showNetErrorToast(iBase: IBaseActivity, signal: String) {
        iBase.showToast(R.string.security_switch_fail_for_net_err)
    }

    /**
     * Return code 1 is only logged and 3 opens a hint dialog. Code 2 and every other code, 0
     * included, show message as a toast.
     */
    private  fun showCheckResultToast(returnCode: Int, iBase: IBaseActivity, message: String, signal: String) {
        when (returnCode) {
            1 -> {
                Log.w("ASKeyManger","user passcode is not exist in server")
            }
            2 -> {
                iBase.showToast(message)
            }
            3 -> iBase.showHintDialog(message)
            else ->iBase.showToast(message)
        }
    }

    /**
     * Opening stores the MD5 of code with state "on" without a server check. Closing first
     * verifies code through checkASKeyDataIQ, and only on code 0 resets the key to the default
     * passcode with "off". userMe's switch flag changes only when the key update succeeds. If the
     * check fails, s stays empty and an empty string is emitted. Either way exactly one value is
     * emitted and then the stream completes.
     */
    private fun switchPasscodeState(isOpen: Boolean, code: String, iBase: IBaseActivity, emitter: ObservableEmitter<String>) {
        var s = ""
        val akey = AKeyManager.getInstance().workingAKey
        val keyName = akey.name
        val userMe = UserManager.getInstance().getUserMe()
        if(isOpen){
            val op_ret = AKeyManager.getInstance().updateAskey(keyName, Md5Utils.MD5Encode(code), akey.type, "on")
            if(op_ret) {
                if (userMe != null) {
                    userMe.passcodeSwitch = true
                    UserManager.getInstance().setUserMe(userMe)
                }
                s = ResourceUtils.getString(iBase.context, R.string.open_passcode_succ)
            } else {
                s = ResourceUtils.getString(iBase.context, R.string.open_passcode_fail_failedconnection)
            }
        }else {
            val ret = checkASKeyDataIQ(iBase, Garderex.SecurityOperate.CloseSecurity, Md5Utils.MD5Encode(code))
            if(ret == 0){
                val defaultPassword = StringUtils.getDefaultPasscode()
                val op_ret = AKeyManager.getInstance().updateAskey(keyName, defaultPassword, akey.type, "off")
                if(op_ret) {
                    if (userMe != null) {
                        userMe.passcodeSwitch = false
                        UserManager.getInstance().setUserMe(userMe)
                    }
                    s = ResourceUtils.getString(iBase.context, R.string.close_passcode_succ)
                }else {
                    s = ResourceUtils.getString(iBase.context, R.string.close_passcode_network_err)
                }
            }
        }
        emitter.onNext(s)
        emitter.onComplete()
    }

    private fun handleUserStateResponse(initialCode: Int , activity: SecuritySettingActivity?, iBase: IBaseActivity, inputType: Int, it: Stanza) {
        if (it is UserASKeyStateIQ) {
            // Starts from initialCode, which is -1 from queryUserASKeyDataState, so a reply
            // without a result is handled as a failure.
            var returnCode = initialCode
            val userstate = it.mResponse?.userstate
            val response = it.mResponse
            if (response != null) {
                val result = response.result
                if (result != null) {
                    returnCode = result.returnCode
                }
            }
            if (returnCode == 0) {
                // With return code 0 the user state decides. "available" opens passcode input,
                // using the activity's own variant when one is given. "punishment" shows a hint
                // dialog, and any other state shows the description as a toast.
                if (userstate == "available") {
                    if (activity != null) {
                        activity.showPasscodeInputView(42, 256)
                    } else {
                        iBase.showPasscodeInputView(inputType)
                    }
                } else if (userstate == "punishment") {
                    iBase.showHintDialog(response!!.result.description)
                } else {
                    iBase.showToast(it.mResponse?.result?.description)
                }
            } else {
                Log.i("ASKeyManger", "queryUserASKeyDataState return code not equals 0")
                iBase.showToast(it.mResponse?.result?.description)
            }
        } else {
            Log.w("ASKeyManger", "stanza is not UserASKeyStateIQ")
        }
    }

    /**
     * Returns 2 when offline. Returns -1 when sending throws, or when the reply is not a
     * CheckPasscodeIQ with a response. Otherwise it returns the server's return code.
     * sendIQDirectly is waited on, while toasts are posted to the main thread through
     * Observable.just so the caller's thread need not be the main one.
     */
    fun checkASKeyDataIQ(iBase: IBaseActivity, operateType: Garderex.SecurityOperate, codeHash: String): Int {
        if (!NetworkUtils.isNetWorkAvailable()) {
            val disposable = Observable.just("change to main thread")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe() { signal -> showNetErrorToast(iBase, signal) }
            disposables.add(disposable)
            return 2
        }
        val from = UserManager.getIQFromTo()
        val to = UserManager.getMyStrJid()
        val uuidiq = CheckPasscodeIQ.Companion
        val iq = CheckPasscodeIQ(from, to, codeHash, operateType)
        var returnCode = -1

        var stanza: Stanza? = null
        try {
            stanza = XMPPConnectionManager.getInstance().sendIQDirectly(iq)
        } catch (e: Exception) {
            Log.w("ASKeyManger", "send CheckPasscodeIQ failed: " + e.message)
            val errDisposable = Observable.just("change to main thread")
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe() { signal -> showNetErrorToast(iBase, signal) }
            disposables.add(errDisposable)
            return returnCode
        }

        if (stanza !is CheckPasscodeIQ) {
            return returnCode
        }
        val response = stanza.mResponse ?: return returnCode
        returnCode = response.result.returnCode
        // An empty server description falls back to the generic setup-failed text.
        val s = if (TextUtils.isEmpty(response.result.description)) {
            ResourceUtils.getString(iBase.context, R.string.setup_passcode_failed)
        } else {
            response.result.description
        }
        Log.debug("ASKeyManger", "" + response.result.description + "," + response.result.returnCode)
        val sTemp = s
        // returnCode has already been set from the response here, so showCheckResultToast receives
        // the server's code.
        val disposable = Observable.just("change to main thread")
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(){ signal -> showCheckResultToast(returnCode, iBase, sTemp, signal) }
        disposables.add(disposable)

        return returnCode
    }

    /**
     * Clears the subscriptions of every caller, since the instance is shared.
     */
    fun onDestroy(){
        disposables.clear()
    }


    /**
     * 开启或者关闭passcode
     */
     fun openOrClosePassCode(iBase: IBaseActivity, isOpen: Boolean, code: String):Observable<String> {
        val title = ResourceUtils.getString(iBase.context, R.string.akey_status)
        val msg = if(isOpen) ResourceUtils.getString(iBase.context, R.string.waiting_open_passcode) else ResourceUtils.getString(iBase.context, R.string.waiting_close_passcode)
        // The progress dialog appears at once, even if the returned Observable is never
        // subscribed. Nothing in this method dismisses it.
        iBase.showPGDialog(title, msg, false)
        return Observable.create<String> { emitter ->
            switchPasscodeState(isOpen,code,iBase,emitter)
        }
    }

    /**
     * 查询用户PASSCODE 状态
     */
    fun queryUserASKeyDataState(iBase: IBaseActivity, operateType: Garderex.SecurityOperate, inputType: Int, activity: SecuritySettingActivity?) {
        if (!NetworkUtils.isNetWorkAvailable()) {
            // The offline toast text depends on whether a SecuritySettingActivity was passed.
            iBase.showToast(if(activity == null) R.string.security_switch_fail_for_net_err else R.string.close_passcode_network_err)
            return
        }
        val from = UserManager.getIQFromTo()
        val uuiqid = UserASKeyStateIQ.Companion
        val iq = UserASKeyStateIQ(from, operateType)
        // The IQ is sent on io and the reply is handled on the main thread, because
        // handleUserStateResponse shows dialogs and toasts.
        val disposable = XMPPConnectionManager.getInstance().sendIQWithRx(iq).
                subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe{ stanza ->handleUserStateResponse(-1,activity,iBase,inputType,stanza)}
        disposables.add(disposable)
    }
}
