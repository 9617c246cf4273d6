/*
 * Receives the server reply to a block-user change made for a list of user ids. Both paths close
 * the progress dialog first. On return code 0, the first id is added to the locally cached block
 * list when the reply's user version is newer than the cached small version, and the callback then
 * gets the dialog's checked state. Any other code shows the server description as a toast.
 * Transport errors are logged and shown as a generic add-user failure toast.
 */
package ak.im.utils;

import app.im.R;
import ak.im.module.BlockData;
import ak.im.sdk.manager.UserManager;
import ak.im.ui.activity.IBaseActivity;
import ak.view.AKeyDialog;

import android.content.Context;

import app.event.ToastEvents;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

import kotlin.jvm.functions.Function1;

import java.util.ArrayList;

class GardeRexUtils$BlockUserObserver extends RxObserver<Garderex.ChangeBlockUserResponse> {
    final IBaseActivity activity;
    final ArrayList userIds;
    final Function1 callback;
    final AKeyDialog dialog;
    final Context context;

    GardeRexUtils$BlockUserObserver(IBaseActivity iBaseActivity, ArrayList arrayList, Function1 function1, AKeyDialog aKeyDialog, Context context) {
        this.activity = iBaseActivity;
        this.userIds = arrayList;
        this.callback = function1;
        this.dialog = aKeyDialog;
        this.context = context;
    }

    @Override
    public void onError(Throwable throwable) {
        activity.dismissPGDialog();
        GardeRexUtils.logException(throwable);
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.add_new_user_failure)));
    }

    @Override
    public void onNext(Garderex.ChangeBlockUserResponse o) {
        activity.dismissPGDialog();
        if (o.getResult().getReturnCode() == 0) {
            long userVersionCode = o.getUserVersionCode();
            BlockData blockData = UserManager.getInstance().getBlockData();
            // Example: with a cached small version of 5, a reply version of 6 adds the id and a
            // reply version of 5 leaves the list as it is. Only index 0 is read, so userIds must
            // hold at least one element.
            if (blockData.getSmallVersion() < userVersionCode) {
                blockData.getData().add((String) userIds.get(0));
            }
            callback.invoke(dialog.getChecked());
        } else {
            activity.showToast(o.getResult().getDescription());
        }
    }
}
