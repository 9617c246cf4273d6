/*
 * Runs on the UI thread when NoticeDialogTask finds box interconnection turned off. It shows a
 * dialog whose message includes the M5M base address. The positive button opens that address with
 * an ACTION_VIEW intent, and the negative button closes the dialog.
 */
package ak.im.utils;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.view.AKeyDialog;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

class OpenM5mBaseDialogTask implements Runnable {
    final NoticeDialogTask outer;
    final Activity activity;

    OpenM5mBaseDialogTask(NoticeDialogTask outer, Activity activity) {
        this.outer = outer;
        this.activity = activity;
    }

    @Override
    public void run() {
        final AKeyDialog dialog = new AKeyDialog(activity);
        dialog.setTitle(ResourceUtils.getString(activity, R.string.box_content_42));
        dialog.setMessage(ResourceUtils.getString(activity, R.string.box_content_43, AppConfigManager.getInstance().getM5MBase()));
        dialog.setPositiveButton(ResourceUtils.getString(activity, R.string.box_content_19), (view1) -> {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            // The address is read again when the button is clicked, so the link uses the value
            // current at that moment.
            Uri content_url = Uri.parse(AppConfigManager.getInstance().getM5MBase());
            intent.setData(content_url);
            activity.startActivity(intent);
        });
        dialog.setNegativeButton(ResourceUtils.getString(activity, R.string.cancel), (view1) -> dialog.dismiss());
        dialog.show();
    }
}
