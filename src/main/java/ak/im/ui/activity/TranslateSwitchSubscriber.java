/*
 * Handles the reply to toggling the first translate switch in BaseChatActivity, and the progress
 * dialog is dismissed in every case. On "success" the translate items refresh. If no
 * receive-translate language was ever set, the current one from AppConfigManager is also sent
 * through changeRcvTranslateLanguage. A failure status or an error sets firstSwitch back to
 * !checked without events and posts a toast.
 */
package ak.im.ui.activity;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.ResourceUtils;

import app.event.ToastEvents;

import rx.RxObserver;

class TranslateSwitchSubscriber extends RxObserver<String> {
    TranslateSwitchSubscriber(BaseChatActivity activity,boolean checked) {
        this.activity = activity;
        this.checked = checked;
    }

    final BaseChatActivity activity;
    final boolean checked;

    @Override
    public void onNext(String status) {
        activity.getIBaseActivity().dismissPGDialog();
        String message;
        if ("success".equals(status)) {
            activity.refreshTranslateStatusItems();
            if (!AppConfigManager.getInstance().hadSetRcvTranslate()){
                //需要改变接收翻译语言设置，当用户进行开关操作时候
                activity.changeRcvTranslateLanguage(AppConfigManager.getInstance().getRcvTranslateLan())
                        .subscribe();
            }
        } else {
            activity.firstSwitch.setCheckedImmediatelyNoEvent(!checked);
            message = status;
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(message));
        }

    }

    @Override
    public void onError(Throwable e) {
        activity.getIBaseActivity().dismissPGDialog();
        activity.firstSwitch.setCheckedImmediatelyNoEvent( !checked);
        // Errors show a fixed failure string, not the exception's message.
        EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(activity, R.string.add_new_user_failure)));
    }
}
