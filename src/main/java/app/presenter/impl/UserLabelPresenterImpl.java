/*
 * Saves the current user's profile labels on the server. When the network is down, updateLabel
 * stops with a toast. Otherwise it shows a progress dialog and sends the labels as JSON text under
 * parameter key 23 through updateUserPublicInfoWithRX on the io scheduler, handling the reply on
 * the main thread. On return code 0 the local user's labels are replaced, a LastSeenRefreshEvent
 * is posted and the view is told. Otherwise the server's description or a generic failure message
 * is shown.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.AKStrException;
import ak.im.module.User;
import ak.im.sdk.manager.UserManager;
import ak.im.utils.EventBusUtils;
import app.event.LastSeenRefreshEvent;
import app.util.NetworkUtils;
import rx.RxObserver;
import presenter.UserLabelPresenter;
import views.UserLabelView;

import com.alibaba.fastjson.JSONArray;
import com.asim.protobuf.Garderex;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

public class UserLabelPresenterImpl implements UserLabelPresenter {

    private UserLabelView view;
    public UserLabelPresenterImpl(UserLabelView view) {
        // A null view is rejected with AKStrException, so every later view call has a target.
        if (view == null) {
            throw new AKStrException("null params");
        }
        this.view = view;
    }

    @Override
    public void updateLabel(JSONArray jsonArray) {
        if (!NetworkUtils.isNetWorkAvailable()) {
            this.view.getIBase().showToast(R.string.check_connection);
            return;
        }
        Map<Integer, Object> paramsMap = new HashMap<>();
        JSONArray array = new JSONArray(jsonArray);
        this.view.getIBase().showPGDialog(R.string.waiting_pls);
        paramsMap.put(23, array.toJSONString());
        UserManager.getInstance().updateUserPublicInfoWithRX(paramsMap)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new RxObserver<Garderex.UserPublicSetResponse>(){
                    @Override
                    public void onError(Throwable e) {
                        // onError, onNext and onComplete each dismiss the progress dialog, so it
                        // closes whichever of them arrives.
                        view.getIBase().dismissPGDialog();
                        view.handleUpdateFailed(e);
                        view.getIBase().showToast(R.string.modify_failed);
                    }

                    @Override
                    public void onNext(Garderex.UserPublicSetResponse value) {
                        view.getIBase().dismissPGDialog();
                        // A null response only closes the dialog, with no toast or view callback.
                        if (null != value) {
                            if (value.getResult().getReturnCode() == 0) {
                                //保存数据
                                User user = UserManager.getInstance().getUserMe();
                                // The caller's jsonArray is stored on the in-memory user only
                                // after the server returns 0, so a rejected update leaves the
                                // local labels unchanged.
                                user.setLabelArray(jsonArray);
                                EventBusUtils.sendEvent(new LastSeenRefreshEvent(user));
                                view.handleUpdateSuccess();
                            } else {
                                if (value.getResult().hasDescription()) {
                                    view.getIBase().showToast(value.getResult().getDescription());
                                } else {
                                    view.getIBase().showToast(R.string.modify_failed);
                                }
                            }
                        }
                    }

                    @Override
                    public void onComplete() {
                        view.getIBase().dismissPGDialog();
                    }
                });
    }
}
