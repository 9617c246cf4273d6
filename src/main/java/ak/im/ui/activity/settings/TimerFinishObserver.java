/*
 * Handles the one-second timer that SystemSettingActivity starts after saving a language: it
 * closes the progress dialog, posts LanguageChangedEvent and finishes that activity.
 */
package ak.im.ui.activity.settings;

import ak.im.utils.EventBusUtils;

import app.event.LanguageChangedEvent;

import rx.RxObserver;

class TimerFinishObserver extends RxObserver<Long> {
    final
    SystemSettingActivity activity;

    TimerFinishObserver(SystemSettingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onNext(Long aLong) {
        activity.getIBaseActivity().dismissPGDialog();
        EventBusUtils.sendEvent(new LanguageChangedEvent());
        activity.finish();
    }
}
