/*
 * Submits an approval operation for a workflow to the server and updates local state when it
 * succeeds. postOprator first rejects reasons longer than 300 characters, then builds form
 * parameters from the view and posts them through an ApiClient on the io scheduler, observing on
 * the main thread. On success it lowers the cached pending-approval count, posts count and done
 * events on the event bus and closes the page. The subscription is saved so that destory can
 * cancel it.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ApprovalManger;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.EventBusUtils;

import android.text.TextUtils;

import app.event.ApprovalCountEvent;
import app.event.ApprovalDoneEvent;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.HashMap;
import java.util.Map;

import api.ApiClient;
import api.ApiResponse;
import api.ResultObserver;

import presenters.ApprovalPresenter;

import views.ApprovalView;

public class ApprovalPresenterImpl implements ApprovalPresenter {
    private ApprovalView approvalView;
    private Disposable pendingRequest;

    public ApprovalPresenterImpl(ApprovalView approvalView) {
        this.approvalView = approvalView;
    }

    @Override
    public boolean checkReasonOverflow() {
        // Length is counted in Java chars, and exactly 300 is still allowed.
        return approvalView.getReason().length() > 300;
    }


    /**
     * workflowid and operate are always sent; reason is sent only when non-empty, and nextoperator
     * only when the operation is forward and a next operator is set.
     */
    private Map buildParams() {
        Map map = new HashMap();
        map.put("workflowid", approvalView.getWorkFlowId());
        map.put("operate", approvalView.getOperate());
        if (!TextUtils.isEmpty(approvalView.getReason())) {
            map.put("reason", approvalView.getReason());
        }

        if ("forward".equals(approvalView.getOperate()) && !TextUtils.isEmpty(approvalView.getNextoperator())) {
            map.put("nextoperator", approvalView.getNextoperator());
        }
        return map;
    }

    @Override
    public void destory() {
        if (pendingRequest != null && !pendingRequest.isDisposed()) {
            pendingRequest.dispose();
        }
    }

    @Override
    public void postOprator() {
        if (checkReasonOverflow()) {
            approvalView.getIBaseActivity().showToast(R.string.approval_reason_overflow_hint);
            return;
        }

        String url = AppConfigManager.getInstance().getBaseURL();
        // Whether the server certificate is checked depends on the base URL.
        boolean isNeedVerifyCertificate = GardeRexUtils.isNeedVerifyCertificate(url);
        new ApiClient(url, true, isNeedVerifyCertificate)
                .getAKAPI()
                .opeatorProgress(buildParams())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new ResultObserver(approvalView.getIBaseActivity(), true) {
                    @Override
                    public void onSubscribe(Disposable d) {
                        // super runs before d is stored, so ResultObserver's own subscribe
                        // handling still happens.
                        super.onSubscribe(d);
                        pendingRequest = d;
                    }

                    @Override
                    protected void onHandleSuccess(ApiResponse response) {
                        ApprovalManger approvalManager = ApprovalManger.ApprovalManagerHolder.getInstance();
                        // The cached pending count drops by one for each successful operation;
                        // this code sets no lower bound.
                        approvalManager.setListSize(approvalManager.getListSize()-1);

                        EventBusUtils.sendEvent(new ApprovalCountEvent());
                        EventBusUtils.sendEvent(new ApprovalDoneEvent(approvalView.getWorkFlowId()));
                        approvalView.closePage();
                    }

                });
    }
}
