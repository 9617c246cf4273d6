/*
 * Validates a phone number and an ID number, then asks the app server for application records
 * through a Retrofit service built on each call, and shows either the list or a failure state. The
 * request runs on the io scheduler and results arrive on the main thread. The subscription is kept
 * in queryDisposable so that destroy can cancel it. A progress dialog opens only after validation
 * passes and closes on completion or error.
 */
package app.presenter.impl;

import app.im.R;
import ak.im.module.ApplyItem;
import ak.im.module.ApplyResult;
import ak.im.module.Server;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.HttpURLTools;
import ak.retrofit.QueryApplyService;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import iview.ApplyInfoView;

import java.util.ArrayList;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.RxObserver;

import contract.ApplyInfoPresenter;

public class ApplyInfoPresenterImpl implements ApplyInfoPresenter {
    private ApplyInfoView view;
    private Disposable queryDisposable;

    public ApplyInfoPresenterImpl(ApplyInfoView view) {
        this.view = view;
        // The view is initialized as soon as the presenter is built.
        this.view.initView();
    }


    @Override
    public void destroy() {
        if (queryDisposable != null) {
            queryDisposable.dispose();
        }
    }

    @Override
    public void queryApplyInfo(String phoneNo, String idNo) {
        if (TextUtils.isEmpty(phoneNo)) {
            view.getIBaseActivity().showToast(R.string.phone_should_not_be_null);
            return;
        }

        // idNo must not be null; values shorter than 18 characters get their own length message
        // before the format check.
        if (idNo.length() < 18) {
            view.getIBaseActivity().showToast(R.string.illegal_id_no_len);
            return;
        }

        // Requires exactly 17 digits followed by a digit or x/X, which is 18 characters in all;
        // for example 12345678901234567X passes, while a 19-character value passes the length
        // check but fails here.
        String pattern = "(\\d{17}[0-9xX])";
        if (!idNo.matches(pattern)) {
            view.getIBaseActivity().showToast(R.string.illegal_id_no);
            return;
        }
        view.getIBaseActivity().showPGDialog(R.string.querying_pls_wait);
        Server server = AppConfigManager.getInstance().getServer();
        // The base URL uses https with the configured app-server host and port, plus the trailing
        // slash that Retrofit requires for baseUrl.
        StringBuilder sb = new StringBuilder();
        sb.append("https://")
                .append(server.getAppSrvHost())
                .append(":")
                .append(server.getAppSrvPort())
                .append("/");
        OkHttpClient client = HttpURLTools.getOkHttpClientBuilder(sb.toString(), AppConfigManager.getInstance().getAccessToken(), false).build();
        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(sb.toString())
                .client(client)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
        QueryApplyService applyService = retrofit.create(QueryApplyService.class);
        // map unwraps each response to its item list before it reaches the observer.
        Observable<ArrayList<ApplyItem>> observable = applyService.getApplyInfoList(phoneNo, idNo).map(result -> extractApplyItems(result));
        observable.subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnSubscribe(d -> queryDisposable = d)
                .subscribe(new RxObserver<ArrayList<ApplyItem>>() {
                    @Override
                    public void onComplete() {
                        view.getIBaseActivity().dismissPGDialog();
                    }

                    @Override
                    public void onError(Throwable e) {
                        view.getIBaseActivity().dismissPGDialog();
                        e.printStackTrace();
                        view.refreshUIAfterQueryFailed();
                    }

                    @Override
                    public void onNext(ArrayList<ApplyItem> list) {
                        view.refreshUIAfterQuerySuccess(list);
                    }
                });

    }

    private static ArrayList<ApplyItem> extractApplyItems(ApplyResult apiResponse) {
        return apiResponse.getApplyItems();
    }
}
