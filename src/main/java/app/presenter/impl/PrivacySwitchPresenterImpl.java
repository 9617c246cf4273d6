/*
 * Turns the public privacy switch on for the user and reports the outcome to PrivacySwitchView.
 * openPrivatePrivacySwitch runs syncPublicSwitch on the io scheduler and handles its single string
 * result on the main thread. The observer is kept in a field so that a new request, or destroy,
 * can dispose the previous one.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.BiometricManager;
import ak.im.utils.Log;
import ak.im.utils.StringUtils;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import contract.PrivacySwitchView;

import presenter.PrivacySwitchPresenter;

import rx.RxObserver;

public class PrivacySwitchPresenterImpl implements PrivacySwitchPresenter {
    private PrivacySwitchView view;
    /**
     * The observer of the latest request, or null before the first one.
     */
    private RxObserver subscriber;

    public PrivacySwitchPresenterImpl(PrivacySwitchView view) {
        this.view = view;
    }

    @Override
    public void destroy() {
        view.dimissHintDialog();
        unSubscriber();
    }
    @Override
    public void openPrivatePrivacySwitch(final String hintMsg) {
        // Disposes any request still running, so that only the latest one can reach the view.
        unSubscriber();
        subscriber = new RxObserver<String>(){

            @Override
            public void onError(Throwable e) {
                Log.w("IAddressBookActivityPresenterImpl", "");
            }

            @Override
            public void onComplete() {
            }

            @Override
            public void onNext(String result) {
                // "success" flips the switch in the view. A null or empty result shows a generic
                // failure message, and any other string is shown as the error text.
                if("success".equals(result))
                    view.switchView();
                else if(TextUtils.isEmpty(result))
                    view.showToastMessage(StringUtils.getStrByResId(R.string.unknow_error_open_failed));
                else view.showToastMessage(result);
            }
        };
        Observable.create((ObservableOnSubscribe<String>)emitter -> syncPublicSwitch(hintMsg, emitter)).subscribeOn(Schedulers.io()).observeOn(
                AndroidSchedulers.mainThread()).subscribe(subscriber);
    }

    @Override
    public void unSubscriber() {
        if (subscriber != null && !subscriber.isDisposed()) subscriber.dispose();
    }

    private static void syncPublicSwitch(String privacyManagementHintMessage, ObservableEmitter<String> emitter) {
        // When the switch is already on, success is emitted without a server call.
        if (AppConfigManager.getInstance().getPublicSwitch()) {
            emitter.onNext("success");
            emitter.onComplete();
        }
        else {
            // Switch on locally first and roll back if the server rejects it
            AppConfigManager.getInstance().setPublicSwitch(true);
            // The hint message goes to the server with the user's properties. Only a "success"
            // reply also turns on the biometric privacy switch with "public_switch", and the raw
            // reply is emitted either way.
            String result = UserManager.getInstance().setMyPropertiesToServer(privacyManagementHintMessage);
            if("success".equals(result)){
                BiometricManager.Companion.getInstance().setPrivacySwitch(true, "public_switch");
            }else AppConfigManager.getInstance().setPublicSwitch(false);
            emitter.onNext(result);
            emitter.onComplete();
        }
    }

}
