/*
 * Handles the result of saving a new passcode that the passcode text watcher submitted. Every
 * reply closes the progress and full-window dialogs. An OpBaseResult reply is a refusal: its
 * description is toasted and the callback gets false. Any other reply counts as success. In that
 * case the callback gets true and, when biometrics are available, a dialog offers to store the
 * passcode for biometric unlock.
 */
package ak.im.utils;

import app.im.R;
import ak.im.ui.activity.IBaseActivity;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.asim.protobuf.Garderex;

import app.event.ToastEvents;

import rx.RxObserver;

class GardeRexUtils$PasscodeTextWatcher$PasscodeSetObserver extends RxObserver {
    final GardeRexUtils$PasscodeTextWatcher watcher;
    final String passcode;

    GardeRexUtils$PasscodeTextWatcher$PasscodeSetObserver(GardeRexUtils$PasscodeTextWatcher watcher, String passcode) {
        this.watcher = watcher;
        this.passcode = passcode;
    }

    @Override
    public void onError(Throwable e) {
        // On error the callback gets false, after the error toast and after the full-window dialog
        // is closed.
        super.onError(e);
        watcher.baseActivity.dismissPGDialog();
        EventBusUtils.sendEvent(ToastEvents.newNormalErrorToastEvent(watcher.activity));
        watcher.baseActivity.dismissFullWindowDialog();
        if (watcher.callback != null)
            watcher.callback.invoke(false);
    }

    @Override
    public void onNext(Object o) {
        watcher.baseActivity.dismissPGDialog();
        watcher.baseActivity.dismissFullWindowDialog();
        if (o instanceof Garderex.OpBaseResult) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(((Garderex.OpBaseResult) o).getDescription()));
            if (watcher.callback != null)
                watcher.callback.invoke(false);
        } else {
            if (watcher.callback != null)
                watcher.callback.invoke(true);
            if (GardeRexUtils.isBiometricAvailable(watcher.activity)) {
                Dialog dialog = new Dialog(watcher.activity);
                View dialogView = watcher.activity.getLayoutInflater().inflate(R.layout.open_biometric_dialog, null);
                View openButton = dialogView.findViewById(R.id.btn_submit);
                // The click handler captures the passcode that was just saved, so the biometric
                // data is built from the same value the server accepted.
                openButton.setOnClickListener(view -> setupBiometric(watcher.baseActivity, watcher.activity, passcode, dialog, view));
                View cancelButton = dialogView.findViewById(R.id.btn_cancel);
                cancelButton.setOnClickListener(view -> dismissDialog(dialog, view));
                dialog.setContentView(dialogView);
                dialog.show();
                // Clears the dialog window's background, so only the inflated layout is drawn.
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
    }

    /**
     * Passes a null callback to createBiometricData, so enabling biometrics reports no outcome to
     * the watcher. A thrown exception is only logged. The progress dialog and the prompt are
     * closed, and the info line is logged, whether or not creation threw.
     */
    private static void setupBiometric(IBaseActivity baseActivity, Activity activity, String passcode, Dialog dialog, View view) {
        baseActivity.showPGDialog(ResourceUtils.getString(activity, R.string.waiting));
        //设置指纹识别
        try {
            GardeRexUtils.createBiometricData((FragmentActivity) activity, passcode, null);
        } catch (Exception e) {
            GardeRexUtils.logException(e);
        }
        baseActivity.dismissPGDialog();
        dialog.dismiss();
        Log.i(GardeRexUtils.TAG, "set biometric data success");
    }

    /**
     * Handler for the cancel button: closes the offer dialog without touching biometric data.
     */
    private static void dismissDialog(Dialog dialog, View view) {
        dialog.dismiss();
    }
}
