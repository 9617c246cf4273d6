/*
 * Turns the data map of one approval into label and value rows for a RecyclerView. The constructor
 * and refreshData both send the map to buildDisplayItems. That method looks up the workflow
 * definition by the stored workflowId and keeps the fields that the definition lists and the map
 * holds. It skips user fields, the "cc" key and attachments, and formats each remaining value by
 * its field type. The results go into the parallel keys and values lists, which binding reads by
 * position.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.BaseField;
import ak.im.module.BaseWorkflow;
import ak.im.module.OrganizationBean;
import ak.im.module.User;
import ak.im.module.UserField;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.sdk.manager.UserManager;
import ak.im.sdk.manager.WorkflowManager;
import ak.im.utils.DateUtils;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.internal.LinkedTreeMap;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class ApprovalDetailsAdapter extends RecyclerView.Adapter {
    private Context context;
    private LayoutInflater inflater;
    /**
     * keys and values are parallel, so index i in both belongs to the same row. keys holds "name:
     * " labels and values holds display text.
     */
    private List keys = new ArrayList();
    private List values = new ArrayList();
    private LinkedTreeMap detailMap;
    private String workflowId;


    public ApprovalDetailsAdapter(Context context, LinkedTreeMap data, String workflowId) {
        this.context = context;
        this.workflowId = workflowId;
        inflater = LayoutInflater.from(context);
        refreshData(data);
    }


    /**
     * Falls back to an empty string when no user is found, so the row shows its label with a blank
     * value.
     */
    private String getNickNameByName(String name) {
        User user = UserManager.getInstance().getUserInfoByName(name, false, false);
        if (user != null) {
            return user.getNickName();
        }
        return "";
    }

    private void buildDisplayItems(LinkedTreeMap data) {
        BaseWorkflow workflow = WorkflowManager.Companion.getInstance().getBaseWorkflowById(workflowId);
        // temp keeps insertion order, and the workflow's LinkedHashMap is walked in its own order.
        // Rows therefore follow the order of the field definitions, not the order of the data map.
        LinkedTreeMap temp = new LinkedTreeMap();
        // When the workflow or its field map is not found, the method returns before clearing, so
        // the rows already built stay as they were.
        if (workflow == null)
            return;
        LinkedHashMap<String, BaseField> fields = workflow.getFields();
        if (fields == null)
            return;
        for (BaseField field : fields.values()) {
            // Fields that are UserField instances are dropped entirely, even when the data map has
            // a value for them.
            if (field instanceof UserField)
                continue;
            if (data.containsKey(field.getId())) {
                temp.put(field.getId(), data.get(field.getId()));
            }
        }
        keys.clear();
        values.clear();
        for (Object key : temp.keySet()) {
            String value = "";
            Object obj = temp.get(key);
            // Untyped Gson maps hold every JSON number as a Double, so the value is printed as a
            // long to avoid text like "1.7E12". For example, 1.7E12 becomes "1700000000000" and
            // 3.9 stays "3.9".
            if (obj instanceof Double && (Double) obj == Math.rint((Double) obj)) {
                value = Long.toString(((Double) obj).longValue());

            } else if (obj != null) {
                value = obj.toString();
            }

            // When no field definition is found for a key, the label becomes ": " and the empty
            // type matches no case below, so the raw value is shown.
            BaseField field = WorkflowManager.Companion.getInstance().getBaseFieldByWorkflowIdAndFieldId(workflowId, (String) key);
            String keyName = field != null ? field.getName() : "";
            String type = field != null ? field.getType() : "";
            // The "cc" key and attachment fields get no row at all.
            if (TextUtils.equals(key.toString(), "cc") || TextUtils.equals(type, "attachment")) {
                continue;
            }

            // A null type is mapped to "" first, because a switch on a null String throws
            // NullPointerException.
            switch (type != null ? type : "") {
                case "datetime":
                    // The value was already turned into whole-number text above, so 1.7E12 arrives
                    // here as "1700000000000". Text that is not a whole number makes
                    // Long.parseLong throw NumberFormatException.
                    if (!TextUtils.isEmpty(value))
                        value = DateUtils.getDate(Long.parseLong(value), ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm));
                    break;
                case "user":
                    // A user-type value is treated as a user name and replaced by that user's
                    // nickname, or by "" when the user is unknown.
                    value = getNickNameByName(value);
                    break;
                case "department":
                    // A department-type value is treated as an organization id and replaced by the
                    // department name, or by "" when it is not found.
                    OrganizationBean ob = EnterpriseManager.getInstance().getOrganizationById(value);
                    if (ob != null) {
                        value = ob.mDepartment;
                    } else {
                        value = "";
                    }
                    break;
            }
            keys.add(keyName + ": ");
            values.add(value);
        }
    }

    @Override
    public int getItemCount() {
        return keys.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DetailViewHolder viewHolder = (DetailViewHolder) holder;
        viewHolder.keyView.setText((String) keys.get(position));
        viewHolder.valueView.setText((String) values.get(position));
        viewHolder.rootView.setTag(keys);

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_approval_in_details, parent, false);
        return new DetailViewHolder(view);
    }

    /**
     * A null map is ignored and the current rows are kept. Otherwise a previously held map that
     * differs from the new one is cleared, so callers must not keep using it. Nothing is notified here; the caller triggers
     * the redraw.
     */
    public void refreshData(LinkedTreeMap detailMap) {
        if (detailMap == null) {
            Log.w("ApprovalListDetailsAdapter", "ApprovalDetails is null cancel update");
            return;
        }
        if (this.detailMap == null) {
            this.detailMap = detailMap;
        } else if (this.detailMap != detailMap) {
            this.detailMap.clear();
            this.detailMap = detailMap;
        }
        // The rows are rebuilt from the argument, which is now also the held map.
        buildDisplayItems(detailMap);
    }

    public static class DetailViewHolder extends RecyclerView.ViewHolder {
        TextView keyView;
        TextView valueView;
        View rootView;

        DetailViewHolder(@NonNull View itemView) {
            super(itemView);
            rootView = itemView;
            keyView = (TextView) itemView.findViewById(R.id.tv_approval_key);
            valueView = (TextView) itemView.findViewById(R.id.tv_approval_value);

        }
    }
}
