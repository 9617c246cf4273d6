/*
 * Shows one box's interconnection request, decoded with Gson from the JSON in the "server_info"
 * extra, and lets the user clear that request through BoxTalkManagerAPI.clearReq. If the extra is
 * absent, empty or decodes to null, the screen closes before any view is filled. The clear request
 * runs on the io scheduler and reports on the main thread. Its observer is kept in clearing so
 * onDestroy can dispose it.
 */
package ak.im.ui.activity;

import ak.im.module.ServerInfo;
import ak.im.utils.GardeRexUtils;
import ak.im.utils.Log;
import ak.retrofit.BoxTalkManagerAPI;
import api.ApiResponse;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rx.RxObserver;

/**
 * One interconnection with another box: the box's id and introduction, the state of the request
 * and what its users may do, from the "server_info" extra (a ServerInfo as JSON); "isfromdialog"
 * marks a start from the notice banner. The request's record can be cleared on the app server.
 */
public class DealAddBoxActivity extends SwipeBackActivity {
    public static final String TAG = "DealAddBoxActivity";

    /**
     * Non-null whenever the screen has got past onCreate; clearRequest reads its server id.
     */
    private ServerInfo info;
    /**
     * Holds only the latest request's observer. A second tap replaces the reference, so onDestroy
     * disposes only the most recent request.
     */
    private RxObserver<ApiResponse> clearing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_deal_add_box);
        String json = getIntent().getStringExtra("server_info");
        // TextUtils.isEmpty treats null and "" alike, so neither reaches Gson.
        info = TextUtils.isEmpty(json) ? null : new Gson().fromJson(json, ServerInfo.class);
        if (info == null) {
            finish();
            return;
        }
        Log.i(TAG, "box " + info.getServer_id() + ", from dialog:" + getIntent().getBooleanExtra("isfromdialog", false));
        ((TextView) findViewById(app.im.R.id.deal_add_box_title)).setText(getString(app.im.R.string.deal_add_box_title, info.getServer_id()));
        ((TextView) findViewById(app.im.R.id.deal_add_box_description)).setText(info.getDescription());
        ((TextView) findViewById(app.im.R.id.deal_add_box_status)).setText(getString(app.im.R.string.deal_add_box_status, info.getStatus()));
        ((CheckBox) findViewById(app.im.R.id.deal_add_box_allow_self)).setChecked(info.allow_self_add_friend);
        ((CheckBox) findViewById(app.im.R.id.deal_add_box_allow_other)).setChecked(info.allow_other_add_friend);
        findViewById(app.im.R.id.deal_add_box_clear).setOnClickListener(v -> clearRequest());
    }

    private void clearRequest() {
        GardeRexUtils.boxtalkBaseApi().create(BoxTalkManagerAPI.class).clearReq(info.getServer_id())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clearing = new RxObserver<ApiResponse>() {
                    @Override
                    public void onNext(ApiResponse r) {
                        // Return code 0 is the only success. Any other code is logged with its
                        // description, shown as a failure toast, and leaves the screen open.
                        boolean ok = r.getReturnCode() == 0;
                        if (!ok) Log.i(TAG, "clearReq failed,reason is " + r.getDescription() + ",code is " + r.getReturnCode());
                        Toast.makeText(DealAddBoxActivity.this, ok ? app.im.R.string.deal_add_box_cleared
                                : app.im.R.string.deal_add_box_failed, Toast.LENGTH_SHORT).show();
                        if (ok) finish();
                    }

                    @Override
                    public void onError(Throwable e) {
                        // A transport error gets the same failure toast as a non-zero return code,
                        // and the screen stays open.
                        super.onError(e);
                        Toast.makeText(DealAddBoxActivity.this, app.im.R.string.deal_add_box_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Disposing stops an answer that is still pending from showing a toast or finishing a
        // screen that is already gone.
        if (clearing != null) clearing.dispose();
        super.onDestroy();
    }
}
