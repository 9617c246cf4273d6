/*
 * Holds a view and an optional RxObserver subscription; destroy delegates to unSubscriber, which
 * disposes the observer only when it is set and not yet disposed.
 */
package app.presenter.impl;

import contract.Presenter;

import rx.RxObserver;

import j0.ApprovalManagerView;

public class SubscriptionPresenterImpl implements Presenter {
    private ApprovalManagerView view;
    private RxObserver subscription;

    public SubscriptionPresenterImpl(ApprovalManagerView view) {
        this.view = view;
    }

    @Override
    public void unSubscriber() {
        if (subscription != null && !subscription.isDisposed()) subscription.dispose();
    }

    @Override
    public void destroy() {
        unSubscriber();
    }
}
