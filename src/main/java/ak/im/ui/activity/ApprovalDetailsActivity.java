package ak.im.ui.activity;

import ak.im.module.ChatMessage;
import ak.im.module.IMMessage;
import ak.im.sdk.manager.ApprovalNotificationManger;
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
 * One approval, from the newest stored notice of the workflow in "workflowidBundleKey": its
 * fields as the notice carries them. "EXTRA_APPROVAL_TYPE" says how the user stands to it
 * ("processing", "created" or "cced").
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
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(loader = new RxObserver<Object[]>() {
                    @Override
                    public void onNext(Object[] found) {
                        show(list, (IMMessage.ApprovalNoticeInfo<?>) found[0]);
                    }
                });
    }

    @Override
    protected void onDestroy() {
        if (loader != null) loader.dispose();
        super.onDestroy();
    }

    /** The info of the newest notice of the workflow, in a one-element array (null inside when none). */
    private Object[] findNotice(List<ChatMessage> notices) {
        for (ChatMessage m : notices) {
            IMMessage.ApprovalNoticeInfo<Object> info = m.getApprovalNoticeInfo();
            if (info != null && workflowId != null && workflowId.equals(info.getWorkflowid())) {
                return new Object[]{info};
            }
        }
        return new Object[]{null};
    }

    private void show(RecyclerView list, IMMessage.ApprovalNoticeInfo<?> info) {
        TextView hint = findViewById(app.im.R.id.approval_details_hint);
        if (info == null || !(info.getData() instanceof LinkedTreeMap)) {
            hint.setText(app.im.R.string.approval_details_missing);
            return;
        }
        hint.setVisibility(View.GONE);
        if (approvalType != null) {
            ((TextView) findViewById(app.im.R.id.approval_details_title)).append(" (" + approvalType + ")");
        }
        list.setAdapter(new ApprovalDetailsAdapter(this, (LinkedTreeMap) info.getData(), workflowId));
    }
}
