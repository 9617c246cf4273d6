/*
 * Watches the MFA code field and checks the code once it reaches four characters. The view's tag
 * must hold the MFA request id. The code and that id are sent in an IQ on an IO thread, and the
 * result is observed on the main thread. A verified reply supplies a token that is used to save
 * the user's night clock setting (enabled, clockTime), whose result goes to a NightLockObserver.
 * Both subscriptions are tied to the activity's lifecycle through AutoDispose.
 */
package ak.im.utils;

import app.im.R;
import ak.im.module.IQException;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.XMPPConnectionManager;
import ak.im.ui.activity.ActivitySupport;
import ak.im.ui.activity.IBaseActivity;
import ak.im.ui.activity.OldActivity;
import im.ui.view.EditableTextView;
import ak.smack.MfaVerifyIQ;
import app.event.ToastEvents;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;

import com.asim.protobuf.Garderex;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import org.jivesoftware.smack.packet.Stanza;

import kotlin.jvm.functions.Function1;

import rx.RxObserver;

import com.uber.autodispose.ObservableSubscribeProxy;

/**
 * 输入mfa验证码的watcher
 */
class MfaCodeWatcher implements TextWatcher {
    final EditableTextView view;
    final IBaseActivity baseActivity;
    final Activity activity;
    final boolean enabled;
    final String clockTime;
    final Function1 callback;

    MfaCodeWatcher(EditableTextView view, IBaseActivity baseActivity, Activity activity, boolean enabled, String clockTime, Function1 callback) {
        this.view = view;
        this.baseActivity = baseActivity;
        this.activity = activity;
        this.enabled = enabled;
        this.clockTime = clockTime;
        this.callback = callback;
    }

    /**
     * Sends the IQ synchronously on the calling thread. Any reply that is not an MfaVerifyIQ,
     * including null, throws IQException SERVER_INTERNAL_ERR, which reaches the subscriber's
     * onError.
     */
    private static Garderex.MFAVerifyCodeResponse verifyMfaCode(String mfaReq, String authCode) {
        MfaVerifyIQ iq = new MfaVerifyIQ(mfaReq, authCode);
        Stanza resp = XMPPConnectionManager.ConnectionHolder.getInstance().sendIQDirectly(iq);
        if (!(resp instanceof MfaVerifyIQ)) {
            Log.w(GardeRexUtils.TAG, "illegal pack");
            throw new IQException(IQException.SERVER_INTERNAL_ERR);
        }
        //得到的内容正确。
        return ((MfaVerifyIQ) resp).getMResponse();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The text is read from the view itself rather than from the Editable argument.
        String authCode = view.getText().toString();
        Object tag = view.getTag();
        // Without a String tag there is no request id to verify against, so the edit is ignored.
        if (tag instanceof String) {
            String mfaReq = (String) tag;
            Log.i(GardeRexUtils.TAG, "afterTextChanged code length is " + authCode.length() + ",mfaReq:" + mfaReq);
            // Only a length of exactly 4 starts a check: typing "1234" triggers it, while a fifth
            // digit does not. Each later edit that brings the length back to 4 sends another
            // request.
            if (authCode.length() == 4) {
                baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
                Observable observable = Observable
                        .just(authCode).
                                map(code -> verifyMfaCode(mfaReq, code)).
                                subscribeOn(Schedulers.io()).
                                observeOn(AndroidSchedulers.mainThread());
                // Any activity that is not an ActivitySupport is cast to OldActivity, so the
                // activity passed in must be one of these two types.
                ObservableSubscribeProxy observable1 = activity instanceof ActivitySupport ? (ObservableSubscribeProxy) observable.as(((ActivitySupport) activity).bindAutoDispose()) : (ObservableSubscribeProxy) observable.as(((OldActivity) activity).bindAutoDispose());
                observable1.subscribe(new RxObserver<Garderex.MFAVerifyCodeResponse>() {
                    @Override
                    public void onError(Throwable e) {
                        // Errors, including the IQException from verifyMfaCode, close the dialog
                        // and show a generic error toast.
                        baseActivity.dismissPGDialog();
                        Log.e(GardeRexUtils.TAG, "CheckMfaCodeIQ error is " + e.getMessage());
                        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
                    }

                    @Override
                    public void onNext(Garderex.MFAVerifyCodeResponse response) {
                        // A return code of 0 means the code was accepted; the response token
                        // authorizes the night clock change.
                        if (response.getResult().getReturnCode()==0) {
                            Observable observable1 =
                                    UserManager.getInstance().setUserNightClock(enabled, clockTime, response.getToken()).
                                            subscribeOn(Schedulers.io()).
                                            observeOn(AndroidSchedulers.mainThread());
                            ObservableSubscribeProxy observable2 = (activity instanceof ActivitySupport) ?  (ObservableSubscribeProxy) observable1.as(((ActivitySupport) activity).bindAutoDispose()) : (ObservableSubscribeProxy) observable1.as(((OldActivity) activity).bindAutoDispose());
                            // The progress dialog is not closed on this path. NightLockObserver
                            // receives this watcher and so has access to its fields.
                            observable2.subscribe(new NightLockObserver(MfaCodeWatcher.this));
                        } else {
                            // A rejected code closes the dialog and shows the server's
                            // description.
                            baseActivity.dismissPGDialog();
                            EventBusUtils.sendEvent(ToastEvents.newToastEvent(response.getResult().getDescription()));
                        }
                    }
                });
            }
        }
    }
}
