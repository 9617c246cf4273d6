package ak.im.ui.activity;

import ak.im.module.ApprovalListBean;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.utils.GardeRexUtils;
import api.ApiClient;
import im.ui.view.ApprovalDetailsAdapter;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import rx.RxObserver;

import java.util.List;

/**
 * One approval, from the newest stored notice of the workflow in "workflowidBundleKey", else (for
 * its author) from the server's list of those the user started: its fields as they are carried.
 * "EXTRA_APPROVAL_TYPE" says how the user stands to it ("processing", "created" or "cced").
 */
public class ApprovalDetailsActivity extends SwipeBackActivity {
    private String workflowId;
    private String approvalType;
    private RxObserver<Object[]> loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_approval_details);
        workflowId = getIntent().getStringExtra("workflowidBundleKey");
        approvalType = getIntent().getStringExtra("EXTRA_APPROVAL_TYPE");
        RecyclerView list = findViewById(app.im.R.id.approval_details_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        ApprovalNotificationManger.getInstance().queryApprovalNotificationListWithRx(0, Integer.MAX_VALUE)
                .map(this::findNotice)
                .map(found -> found[0] != null ? found : findStarted())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loader = new RxObserver<Object[]>() {
                    @Override
                    public void onNext(Object[] found) {
                        show(list, found);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (loader != null) loader.dispose();
        super.onDestroy();
    }

    /** The data and the form (definition id) of the newest notice of the workflow; the data is null when none. */
    private Object[] findNotice(List<ChatMessage> notices) {
        for (ChatMessage m : notices) {
            IMMessage.ApprovalNoticeInfo<Object> info = m.getApprovalNoticeInfo();
            if (info != null && workflowId != null && workflowId.equals(info.getWorkflowid())) {
                return new Object[]{info.getData(), info.getWorkflowdefineid()};
            }
        }
        return new Object[]{null};
    }

    /** The same from the author's "started by me" list: the author has no notice until a decision. */
    private Object[] findStarted() {
        String baseURL = AppConfigManager.getInstance().getBaseURL();
        List<ApprovalListBean.WorkflowlistBean> started = new ApiClient(baseURL, true, GardeRexUtils.isNeedVerifyCertificate(baseURL))
                .getAKAPI().queryWorkflowList("created", 0, Integer.MAX_VALUE).blockingFirst().getWorkflowlist();
        if (started != null) for (ApprovalListBean.WorkflowlistBean<?> item : started) {
            if (item.getWorkflowid().equals(workflowId)) return new Object[]{item.getData(), item.getWorkflowdefineid()};
        }
        return new Object[]{null};
    }

    private void show(RecyclerView list, Object[] found) {
        TextView hint = findViewById(app.im.R.id.approval_details_hint);
        if (!(found[0] instanceof LinkedTreeMap)) {
            hint.setText(app.im.R.string.approval_details_missing);
            return;
        }
        hint.setVisibility(View.GONE);
        if (approvalType != null) {
            ((TextView) findViewById(app.im.R.id.approval_details_title)).append(" (" + approvalType + ")");
        }
        list.setAdapter(new ApprovalDetailsAdapter(this, (LinkedTreeMap) found[0], (String) found[1]));
    }
}
