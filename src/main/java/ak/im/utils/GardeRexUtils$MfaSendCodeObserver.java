/*
 * Handles the reply to a request that sends a multi-factor verification code. On return code 0 it
 * shows where the code was sent and stores the request id on the code input. It then hides the
 * send step, shows the verify step and starts the countdown view. A non-zero code toasts the
 * server description. An error closes the progress dialog, logs the message and shows a generic
 * error toast.
 */
package ak.im.utils;

import ak.im.ui.activity.IBaseActivity;
import im.ui.view.CountDownTextView;
import im.ui.view.EditableTextView;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.asim.protobuf.Garderex;

import app.event.ToastEvents;

import rx.RxObserver;

class GardeRexUtils$MfaSendCodeObserver extends RxObserver<Garderex.MFASendCodeResponse> {
    final IBaseActivity baseActivity;
    final TextView targetView;
    final Garderex.MFAInfo mfaInfo;
    final EditableTextView codeInput;
    final View sendStep;
    final View verifyStep;
    final CountDownTextView countDownView;
    final Activity activity;

    GardeRexUtils$MfaSendCodeObserver(IBaseActivity iBaseActivity, TextView textView, Garderex.MFAInfo mFAInfo, EditableTextView editableTextView, View view, View view2, CountDownTextView countDownTextView, Activity activity) {
        this.baseActivity = iBaseActivity;
        this.targetView = textView;
        this.mfaInfo = mFAInfo;
        this.codeInput = editableTextView;
        this.sendStep = view;
        this.verifyStep = view2;
        this.countDownView = countDownTextView;
        this.activity = activity;
    }

    @Override
    public void onError(Throwable throwable) {
        baseActivity.dismissPGDialog();
        Log.e(GardeRexUtils.TAG, "SendMfaCodeIQ error is " + throwable.getMessage());
        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(activity));
    }

    @Override
    public void onNext(Garderex.MFASendCodeResponse response) {
        baseActivity.dismissPGDialog();
        if (response.getResult().getReturnCode() == 0) {
            // MFA type number 1 shows the email address. Any other type shows the phone as "+",
            // the country code, a space and the number, for example "+1 5550100".
            targetView.setText(mfaInfo.getMfaType().getNumber() == 1 ? mfaInfo.getEmail() : "+" + mfaInfo.getCcc() + " " + mfaInfo.getNn());
            // The request id is kept as the input's view tag, so the verify step can read it back
            // from the same view.
            codeInput.setTag(response.getReqid());
            sendStep.setVisibility(View.GONE);
            verifyStep.setVisibility(View.VISIBLE);
            countDownView.startCountDown();
        } else
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(response.getResult().getDescription()));
    }
}
