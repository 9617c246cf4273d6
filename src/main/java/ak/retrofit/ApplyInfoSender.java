package ak.retrofit;

import ak.im.module.RestfulResult;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.utils.EventBusUtils;
import ak.im.utils.Log;
import app.event.SubmitFailedEvent;
import app.event.SubmitSucceededEvent;

import android.app.Activity;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Sends the user's feedback (the description and the link of the uploaded logs) to the app
 * server. The screen hears the outcome on the event bus: an empty {@link SubmitSucceededEvent} when the
 * feedback was taken, a {@link SubmitFailedEvent} when not.
 */
public class ApplyInfoSender {
    private static final String TAG = "ApplyInfoSender";
    private final Activity activity;

    /** The app server's feedback form. */
    interface FeedbackService {
        @FormUrlEncoded
        @POST("app/feedback")
        Observable<RestfulResult> send(@Field("username") String user, @Field("describe") String describe,
                                       @Field("fileurl") String fileUrl);
    }

    public ApplyInfoSender(Activity activity) {
        this.activity = activity;
    }

    /** Sends the feedback in the background. */
    public void queryApplyInfo(String describe, String fileUrl) {
        AppConfigManager config = AppConfigManager.getInstance();
        String base = "http://" + config.getServerHost() + ":" + config.getHttpPort() + "/";
        RetrofitUtil.retrofit(base, true, true, 30).create(FeedbackService.class)
                .send(config.getUsername(), describe == null ? "" : describe, fileUrl == null ? "" : fileUrl)
                .subscribeOn(Schedulers.io())
                .subscribe(result -> {
                    if (result != null && result.getReturnCode() == 0) {
                        EventBusUtils.sendEvent(new SubmitSucceededEvent(""));
                    } else {
                        Log.w(TAG, "feedback refused by " + activity.getLocalClassName() + "'s server");
                        EventBusUtils.sendEvent(new SubmitFailedEvent());
                    }
                }, e -> {
                    Log.w(TAG, "feedback failed: " + e.getMessage());
                    EventBusUtils.sendEvent(new SubmitFailedEvent());
                });
    }
}
