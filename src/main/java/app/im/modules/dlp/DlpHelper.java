package app.im.modules.dlp;

import android.view.View;

import callback.Callback;

/**
 * The dialog that asks how files go out under data-loss-prevention limits.
 */
public interface DlpHelper {
    void dismiss();

    /** Runs once limits have been set for the files. */
    void setConfirmSendListener(Callback confirmToSend);

    /** Runs when the files are to go without limits. */
    void setSendDirectlyListener(View.OnClickListener sendDirectlyListener);
}
