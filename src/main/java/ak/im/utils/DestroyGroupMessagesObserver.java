/*
 * Handles the server's reply to a request that destroys all messages of one group. A return code
 * of 0 clears that group's message notification, deletes the group's local session messages and
 * toasts success. A nonzero code toasts the server's description. On error, an IQException goes to
 * GardeRexUtils.handleIQException and any other failure toasts its message.
 */
package ak.im.utils;

import app.im.R;
import ak.im.module.Group;
import ak.im.module.IQException;
import ak.im.sdk.manager.MessageManager;
import ak.im.sdk.manager.NoticeManager;
import app.event.ToastEvents;

import com.asim.protobuf.Garderex;

import rx.RxObserver;

class DestroyGroupMessagesObserver extends RxObserver<Garderex.OpBaseResult> {
    final Group group;

    DestroyGroupMessagesObserver(Group group) {
        this.group = group;
    }

    @Override
    public void onError(Throwable e) {
        if (e instanceof IQException) {
            GardeRexUtils.handleIQException((IQException) e);
        } else {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(e.getMessage()));
        }
    }

    @Override
    public void onNext(Garderex.OpBaseResult result) {
        if (result.getReturnCode() != 0) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(result.getDescription()));
        } else {
            // Both the notification and the session are looked up by the group's name.
            NoticeManager.getInstance().clearIMMessageNotify(group.getName());
            MessageManager.getInstance().deleteSessionMessage(group.getName(), true);
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(R.string.destroy_group_all_messages_success));
        }
    }

    @Override
    public void onComplete() {}
}
