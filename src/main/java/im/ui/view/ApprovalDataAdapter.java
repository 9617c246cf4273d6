/*
 * Builds the summary rows of one approval once, in the constructor. Its workflow, found by id
 * through WorkflowManager, chooses which fields are listed and how each is shown. The approval's
 * parsed data supplies the values. Labels and values are kept in two lists that share indices, and
 * binding only copies them into the rows.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.List;

/**
 * The summary rows of an approval in the approval list: the fields its workflow marks to be listed,
 * as "name: value", in the workflow's order. A tap on a row goes to the click listener.
 */
public class ApprovalDataAdapter extends RecyclerView.Adapter<ApprovalDetailsAdapter.DetailViewHolder> {
    private final Context context;
    private final LayoutInflater inflater;
    /**
     * Kept in step with values: entry i of each list is the same row.
     */
    private final List<String> keys = new ArrayList<>();
    private final List<String> values = new ArrayList<>();
    private View.OnClickListener clickListener;

    public ApprovalDataAdapter(Context context, LinkedTreeMap data, String workflowDefineId) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        buildRows(data, workflowDefineId);
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * If the data, the workflow or its fields are missing, there are no rows. Nothing rebuilds
     * them later.
     */
    private void buildRows(LinkedTreeMap data, String workflowDefineId) {
        BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(workflowDefineId);
        if (data == null || workflow == null || workflow.getFields() == null) {
            return;
        }
        for (BaseField field : workflow.getFields().values()) {
            // A field is listed only if the workflow marks it for the list and the data holds a
            // value under its id. Rows follow the order of the workflow's field map.
            if (!field.getInList() || !data.containsKey(field.getId())) {
                continue;
            }
            keys.add(field.getName() + ": ");
            values.add(displayValue(field.getType(), data.get(field.getId())));
        }
    }

    /** The value as shown: dates formatted, users and departments by name, whole numbers without a fraction. */
    private String displayValue(String type, Object obj) {
        if (obj == null) {
            return "";
        }
        // Gson reads JSON numbers into a LinkedTreeMap as Double. A whole number such as 1.6E12
        // therefore becomes "1600000000000", while 2.5 stays "2.5".
        String value = obj instanceof Double && (Double) obj == Math.rint((Double) obj)
                ? Long.toString(((Double) obj).longValue()) : obj.toString();
        if ("datetime".equals(type)) {
            // The value is taken as milliseconds. Text that is not a whole number, such as "2.5",
            // throws and is shown unformatted.
            try {
                return DateUtils.getDate(Long.parseLong(value), ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm));
            } catch (NumberFormatException e) {
                return value;
            }
        } else if ("user".equals(type)) {
            // A user who cannot be found, or a department that cannot be found, shows as empty
            // text rather than as the raw id.
            User user = UserManager.getInstance().getUserInfoByName(value, false, false);
            return user != null ? user.getNickName() : "";
        } else if ("department".equals(type)) {
            OrganizationBean ob = EnterpriseManager.getInstance().getOrganizationById(value);
            return ob != null ? ob.mDepartment : "";
        }
        return value;
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @NonNull
    @Override
    public ApprovalDetailsAdapter.DetailViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Reuses ApprovalDetailsAdapter's holder and the layout of the details rows.
        return new ApprovalDetailsAdapter.DetailViewHolder(inflater.inflate(R.layout.item_approval_in_details, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ApprovalDetailsAdapter.DetailViewHolder holder, int position) {
        holder.keyView.setText(keys.get(position));
        holder.valueView.setText(values.get(position));
        // Every row gets the same listener, read at bind time. A listener set later reaches only
        // rows bound after it.
        holder.rootView.setOnClickListener(clickListener);
    }
}
