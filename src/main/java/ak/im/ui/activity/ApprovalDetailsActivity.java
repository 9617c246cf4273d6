package ak.im.ui.activity;

import ak.im.module.ApprovalDetailsBean;
import ak.im.module.ApprovalListBean;
import ak.im.module.BaseWorkflow;
import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.module.User;
import ak.im.sdk.manager.AppConfigManager;
import ak.im.sdk.manager.ApprovalNotificationManger;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.utils.GardeRexUtils;
import api.ApiClient;
import im.ui.view.ApprovalDetailsAdapter;
import im.ui.view.ApprovalOperateAdapter;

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
 * One approval, from the server's lists of those the user started, waits for or decided, else
 * from the newest stored notice of the workflow in "workflowidBundleKey": titled by its author and
 * form, its fields as they are carried, and its operations as the server keeps them (who approved
 * or rejected it, and whose turn it is).
 */
public class ApprovalDetailsActivity extends SwipeBackActivity {
    private String workflowId;
    private RxObserver<Object[]> loader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(app.im.R.layout.activity_approval_details);
        workflowId = getIntent().getStringExtra("workflowidBundleKey");
        RecyclerView list = findViewById(app.im.R.id.approval_details_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        ApprovalNotificationManger.getInstance().queryApprovalNotificationListWithRx(0, Integer.MAX_VALUE)
                .map(notices -> {
                    Object[] listed;
                    try {
                        listed = findListed();
                    } catch (RuntimeException e) {
                        listed = new Object[]{null};
                    }
                    return listed[0] != null ? listed : findNotice(notices);
                })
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

    /** The data, the form (definition id) and the author of the newest notice of the workflow; the data is null when none. */
    private Object[] findNotice(List<ChatMessage> notices) {
        for (ChatMessage m : notices) {
            IMMessage.ApprovalNoticeInfo<Object> info = m.getApprovalNoticeInfo();
            if (info != null && workflowId != null && workflowId.equals(info.getWorkflowid())) {
                return new Object[]{info.getData(), info.getWorkflowdefineid(), info.getAuthor(), null};
            }
        }
        return new Object[]{null};
    }

    /**
     * The same, and the operations, from the server's lists of those the user started, waits for
     * or decided (the author has no notice until a decision).
     */
    private Object[] findListed() {
        String baseURL = AppConfigManager.getInstance().getBaseURL();
        for (String type : new String[]{"created", "processing", "processed"}) {
            List<ApprovalListBean.WorkflowlistBean> listed = new ApiClient(baseURL, true, GardeRexUtils.isNeedVerifyCertificate(baseURL))
                    .getAKAPI().queryWorkflowList(type, 0, Integer.MAX_VALUE).blockingFirst().getWorkflowlist();
            if (listed != null) for (ApprovalListBean.WorkflowlistBean<?> item : listed) {
                if (item.getWorkflowid().equals(workflowId)) {
                    return new Object[]{item.getData(), item.getWorkflowdefineid(), item.getAuthor(), item.getOprecord()};
                }
            }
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
        // as the list of approvals names it: the author's and the form's names
        BaseWorkflow form = WorkflowManager.Companion.getInstance().getBaseWorkflowById((String) found[1]);
        User author = UserManager.getInstance().getUserInfoByName((String) found[2], false, false);
        ((TextView) findViewById(app.im.R.id.approval_details_title)).setText(String.format(getString(app.im.R.string.workflow_list_title),
                author != null ? author.getNickName() : "", form != null ? form.getName() : ""));
        list.setAdapter(new ApprovalDetailsAdapter(this, (LinkedTreeMap) found[0], (String) found[1]));
        if (found[3] != null) {
            RecyclerView steps = findViewById(app.im.R.id.approval_details_steps);
            steps.setLayoutManager(new LinearLayoutManager(this));
            steps.setAdapter(new ApprovalOperateAdapter(this, (List<ApprovalDetailsBean.WorkflowBean.OpRecordBean>) found[3], false));
        }
    }
}
