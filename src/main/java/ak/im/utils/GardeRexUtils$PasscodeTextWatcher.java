/*
 * Drives a six-digit passcode screen. Each text change is ignored until the field holds exactly
 * six characters; then the Integer tag under security_purpose picks the step. Purpose 1 keeps the
 * first entry and switches to a confirm step, and purpose 2 compares the two entries and saves the
 * passcode. Purposes 3 to 6 verify the passcode on the server for the change, delete, night-lock
 * and BR scenes. Server calls run on the io scheduler, report on the main thread and are bound to
 * the activity's auto-dispose, so the activity must implement AutoDisposeViewContract.
 */
package ak.im.utils;

import app.im.R;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import im.ui.view.AutoDisposeViewContract;
import im.ui.view.EditableTextView;

import android.app.Activity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Pair;
import android.view.View;
import android.widget.TextView;

import app.event.ToastEvents;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

class GardeRexUtils$PasscodeTextWatcher implements TextWatcher {
    final EditableTextView passcodeView;
    final TextView tipView;
    final Activity activity;
    final View firstStep;
    final View secondStep;
    final IBaseActivity baseActivity;
    /**
     * Mode 1 passes false as the third argument of setSecurityCode; any other value passes true.
     */
    final int mode;
    /**
     * Receives a Boolean outcome from the flows that use it. It may be null, so each call is
     * guarded.
     */
    final Function1 callback;
    /**
     * Called without a null check, with 1 and the verify token, when a purpose-3 check passes, so
     * it must be set for that purpose.
     */
    final Function2 resultCallback;
    /**
     * first is the night-lock switch, read as a boolean, and second is the text passed as the
     * second argument of setUserNightClock. Only purpose 5 reads it.
     */
    final Pair nightClock;

    GardeRexUtils$PasscodeTextWatcher(EditableTextView editableTextView, TextView textView, Activity activity, View view, View view2, IBaseActivity iBaseActivity, int i, Function1 function1, Function2 resultCallback, Pair pair) {
        this.passcodeView = editableTextView;
        this.tipView = textView;
        this.activity = activity;
        this.firstStep = view;
        this.secondStep = view2;
        this.baseActivity = iBaseActivity;
        this.mode = i;
        this.callback = function1;
        this.resultCallback = resultCallback;
        this.nightClock = pair;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // Reads the view rather than the Editable argument. Clearing the field below calls this
        // method again with an empty string, and the length check ignores it.
        String passcode = passcodeView.getText().toString();
        if (passcode.length() == 6) {
            // The purpose tag must be set before any input; if it is missing, unboxing null in the
            // comparisons throws.
            Integer purpose = (Integer) passcodeView.getTag(R.id.security_purpose);
            String token = "";
            if (purpose == 1) {
                //进行第一次密码输入
                UserManager.getInstance().playing = passcode;
                tipView.setText(ResourceUtils.getString(activity, R.string.lng_security_passcode_set_tip4));
                firstStep.setVisibility(View.GONE);
                secondStep.setVisibility(View.VISIBLE);
                // Clearing the field and setting the tag to 2 send the next six digits to the
                // confirm branch.
                passcodeView.setText("");
                passcodeView.setTag(R.id.security_purpose, 2);
            } else if (purpose == 2) {
                //验证两次密码是否相同
                if (UserManager.getInstance().playing.equals(passcode)) {
                    baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
                    // The security_token tag is optional; when it is absent, the empty token set
                    // above is sent.
                    String tag = (String) passcodeView.getTag(R.id.security_token);
                    if (tag != null)
                        token = tag;
                    // The third argument comes from mode. The save observer handles the server
                    // reply and also the offer to enable biometrics.
                    UserManager.getInstance().setSecurityCode(passcode, token, mode != 1).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                            .as(((AutoDisposeViewContract) activity).bindAutoDispose()).subscribe(new GardeRexUtils$PasscodeTextWatcher$PasscodeSetObserver(this, passcode));
                    // The full-window dialog is closed right after subscribing, without waiting
                    // for the reply; the observer closes it again when the reply arrives.
                    baseActivity.dismissFullWindowDialog();
                } else {
                    // On a mismatch only the field is cleared and the tag stays 2, so the user
                    // tries the confirmation again against the same first entry.
                    passcodeView.setText("");
                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(activity, R.string.please_input_passcode_error)));
                }
            } else if (purpose == 3) {
                //验证密码，开始参与修改安全码流程
                baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
                // A verify reply is either an OpBaseResult, meaning a refusal, or a value that is
                // cast to String and used as the token for the next step.
                UserManager.getInstance().verifySecurityCode(passcode, Garderex.MFAScene.MFA_CHANGE_PASSCODE)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .as(((AutoDisposeViewContract) activity).bindAutoDispose())
                        .subscribe(new RxObserver() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                baseActivity.dismissPGDialog();
                                EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
                                baseActivity.dismissFullWindowDialog();
                                if (callback != null)
                                    callback.invoke(false);
                            }

                            @Override
                            public void onNext(Object object) {
                                // Unlike purposes 4 to 6, success here leaves the full-window
                                // dialog open and gives 1 and the token to resultCallback, so the
                                // change flow can go on.
                                baseActivity.dismissPGDialog();
                                if (object instanceof Garderex.OpBaseResult) {
                                    baseActivity.dismissFullWindowDialog();
                                    if (callback != null) {
                                        callback.invoke(false);
                                    }
                                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(((Garderex.OpBaseResult) object).getDescription()));
                                } else
                                    resultCallback.invoke(1, (String) object);
                            }
                        });
            } else if (purpose == 4) {
                //验证密码，开始参与删除密码流程
                baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
                // Same verify pattern as purpose 3, but here success ends the screen instead of
                // handing a token on.
                UserManager.getInstance().verifySecurityCode(passcode, Garderex.MFAScene.MFA_DELETE_PASSCODE)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .as(((AutoDisposeViewContract) activity).bindAutoDispose())
                        .subscribe(new RxObserver() {
                            @Override
                            public void onError(Throwable e) {
                                baseActivity.dismissPGDialog();
                                super.onError(e);
                                EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
                                baseActivity.dismissFullWindowDialog();
                                if (callback != null)
                                    callback.invoke(false);
                            }

                            @Override
                            public void onNext(Object object) {
                                baseActivity.dismissPGDialog();
                                baseActivity.dismissFullWindowDialog();
                                if (object instanceof Garderex.OpBaseResult) {
                                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(((Garderex.OpBaseResult) object).getDescription()));
                                    if (callback != null)
                                        callback.invoke(false);
                                } else {
                                    // Any reply that is not an OpBaseResult counts as success: the
                                    // activity is finished before true is reported.
                                    activity.finish();
                                    if (callback != null)
                                        callback.invoke(true);
                                }
                            }
                        });
            } else if (purpose == 5) {
                //验证密码，进行夜晚锁屏流程
                baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
                // Two steps: verifying the passcode returns a token, and the token then authorises
                // switching the night lock.
                UserManager.getInstance().verifySecurityCode(passcode, Garderex.MFAScene.MFA_NIGHT_LOCK_OFF)
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .as(((AutoDisposeViewContract) activity).bindAutoDispose())
                        .subscribe(new RxObserver() {
                            @Override
                            public void onError(Throwable e) {
                                super.onError(e);
                                baseActivity.dismissFullWindowDialog();
                                baseActivity.dismissPGDialog();
                                EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
                                if (callback != null)
                                    callback.invoke(false);
                            }

                            @Override
                            public void onNext(Object object) {
                                // The full-window dialog closes before the reply is checked. On
                                // success the progress dialog stays up until the night-lock
                                // request below finishes.
                                baseActivity.dismissFullWindowDialog();
                                if (object instanceof Garderex.OpBaseResult) {
                                    baseActivity.dismissPGDialog();
                                    EventBusUtils.sendEvent(ToastEvents.newToastEvent(((Garderex.OpBaseResult) object).getDescription()));
                                    if (callback != null)
                                        callback.invoke(false);
                                } else {
                                    // The verify reply is cast to String and sent as the token,
                                    // together with the switch and text held in nightClock.
                                    UserManager.getInstance().setUserNightClock((boolean) nightClock.first,
                                            (String) nightClock.second, (String) object).subscribeOn(Schedulers.io())//在io线程上执行
                                            .observeOn(AndroidSchedulers.mainThread())//在主线程上调用
                                            .as(((AutoDisposeViewContract) activity).bindAutoDispose()) //自动绑定声明周期
                                            .subscribe(new RxObserver<Garderex.UserNightLockSetResponse>() {
                                                @Override
                                                public void onError(Throwable e) {
                                                    // A failed night-lock request reports false, so the
                                                    // caller learns the lock was not changed even though
                                                    // the passcode check passed.
                                                    baseActivity.dismissPGDialog();
                                                    Log.e(GardeRexUtils.TAG, "setUserNightClock error is " + e.getMessage());
                                                    EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
                                                    if (callback != null)
                                                        callback.invoke(false);
                                                }

                                                @Override
                                                public void onNext(Garderex.UserNightLockSetResponse response) {
                                                    baseActivity.dismissPGDialog();
                                                    boolean successResult = false;
                                                    // Only return code 0 counts as success. Any other
                                                    // code toasts the server description and reports
                                                    // false.
                                                    if (response.getResult().getReturnCode() == 0) {
                                                        successResult = true;
                                                    } else {
                                                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(response.getResult().getDescription()));
                                                    }
                                                    if (callback != null)
                                                        callback.invoke(successResult);
                                                }
                                            });
                                }
                            }
                        });

            } else if (purpose == 6) {
                //验证密码，开始启动BR流程
                baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
                // The identity map passes each reply through unchanged. The verify observer turns
                // a String reply into biometric enrollment with this passcode.
                UserManager.getInstance().verifySecurityCode(passcode, Garderex.MFAScene.MFA_ENABLE_BR)
                        .map(input -> {
                            return input;
                        })
                        .subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                        .as(((AutoDisposeViewContract) activity).bindAutoDispose())
                        .subscribe(new GardeRexUtils$PasscodeTextWatcher$PasscodeVerifyObserver(this, passcode));
            }
        }
    }
}
