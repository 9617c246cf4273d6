/*
 * Shows a list of organizations in a RecyclerView, with at most one selected at a time. The
 * constructor and setData copy the given list and size a boolean flag array to match it.
 * setSelected rewrites the flags and selectedPosition and refreshes the list, and getSelectedOrg
 * reads the chosen org back through selectedPosition. onBindViewHolder tags each row and checkbox
 * with its org, and the checkbox also with its position, for click listeners the caller sets. Mode
 * 0 rows show the checkbox, while rows in any other mode show a member count instead.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.OrganizationBean;
import ak.im.sdk.manager.EnterpriseManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

public class OrganizationSelectAdapter extends RecyclerView.Adapter<OrganizationSelectAdapter
        .OrgViewHolder> {

    private String logTag = "OrganizationSelectAdapter";
    private ArrayList orgs = new ArrayList();
    /**
     * One entry per org, in the same order as orgs; setSelected keeps at most one of them true.
     */
    private boolean[] selectedFlags;
    private LayoutInflater inflater;
    /**
     * Starts at -1 (no selection), is set when an item is selected and returns to -1 when it is
     * deselected.
     */
    private int selectedPosition = -1;
    private Context context;
    private int mode;
    private View.OnClickListener itemClickListener;
    private View.OnClickListener checkBoxListener;

    /**
     * The orgs are copied into the adapter's own list, so later changes to the caller's list are
     * not seen here.
     */
    public OrganizationSelectAdapter(ArrayList<OrganizationBean> orgs, Context ctx, int mode) {
        this.orgs.addAll(orgs);
        context = ctx;
        inflater = LayoutInflater.from(ctx);
        this.mode = mode;
        selectedFlags = new boolean[orgs.size()];
    }

    @NonNull
    @Override
    public OrgViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        return new OrgViewHolder(inflater.inflate(R.layout.select_org_item, null));
    }

    public OrganizationBean getSelectedOrg() {
        // Returns null when nothing is selected or the index no longer fits the list.
        if (selectedPosition != -1 && orgs != null && orgs.size() > selectedPosition)
            return (OrganizationBean) orgs.get(selectedPosition);

        Log.w(logTag, "illegal p:" + selectedPosition);
        return null;
    }

    public boolean isSelected(int p) {
        if (selectedFlags == null) {
            Log.w(logTag, "ic_user_selected array is null");
            return false;
        }

        // Out-of-range positions log a warning and return false instead of throwing.
        if (p >= selectedFlags.length || p < 0) {
            Log.w(logTag, "out the length of ic_user_selected array:" + p);
            return false;
        }

        return selectedFlags[p];
    }

    @Override
    public void onBindViewHolder(@NonNull OrgViewHolder holder, int position) {
        OrganizationBean org = (OrganizationBean) orgs.get(position);
        holder.itemView.setOnClickListener(itemClickListener);
        holder.itemView.setTag(org);
        holder.departmentText.setText(org.mDepartment);
        holder.checkBox.setTag(org);
        // The keyed tag carries the adapter position, so the checkbox listener can pass it on to
        // setSelected.
        holder.checkBox.setTag(R.id.checkbox_img, position);

        // In mode 0 countText is emptied and kept visible only for orgs that have child orgs;
        // INVISIBLE keeps its space in the row.
        if (mode == 0) {
            holder.countText.setText("");
            holder.checkBox.setVisibility(View.VISIBLE);
            holder.checkBox.setOnClickListener(checkBoxListener);

            // The icon is set on every bind, so a recycled holder matches its new row's flag.
            if (selectedFlags[position])
                holder.checkBox.setImageResource(R.drawable.content_checkbox_focused);
            else
                holder.checkBox.setImageResource(R.drawable.content_checkbox_default);

            if (EnterpriseManager.getInstance().getChildOrgCount(org.getmId()) == 0) {
                holder.countText.setVisibility(View.INVISIBLE);
            } else {
                holder.countText.setVisibility(View.VISIBLE);
            }
        } else {
            // Other modes format the member count into the x_member string and hide the checkbox.
            holder.countText.setText(String.format(ResourceUtils.getString(context,
                    R.string.x_member), org.mCount));
            holder.checkBox.setVisibility(View.GONE);
        }
    }

    public void setCheckBoxListener(View.OnClickListener checkBoxListener) {
        this.checkBoxListener = checkBoxListener;
    }

    @Override
    public int getItemCount() {
        return orgs == null ? 0 : orgs.size();
    }

    /**
     * Resets every flag to unselected; it does not call notifyDataSetChanged itself.
     */
    public void setData(ArrayList<OrganizationBean> orgs) {
        this.orgs.clear();
        selectedFlags = new boolean[orgs.size()];
        this.orgs.addAll(orgs);
    }

    /**
     * Example: flags [false, true, false] with setSelected(2, true) become [false, false, true],
     * with selectedPosition 2. setSelected(2, false) then clears every flag and sets -1. An
     * out-of-range p changes nothing.
     */
    public void setSelected(int p, boolean selected) {
        if (selectedFlags == null) {
            Log.w(logTag, "ic_user_selected array is null");
            return;
        }

        if (p >= selectedFlags.length || p < 0) {
            Log.w(logTag, "out the length of ic_user_selected array:" + p);
            return;
        }

        int len = selectedFlags.length;
        for (int i = 0; i < len; i++) {
            if (i == p) {
                selectedFlags[i] = selected;
                selectedPosition = selected ? i : -1;
            } else
                selectedFlags[i] = false;
        }
        notifyDataSetChanged();
    }

    public void setmItemClickListener(View.OnClickListener mItemClickListener) {
        this.itemClickListener = mItemClickListener;
    }

    /**
     * Looks up the row's child views once, when the holder is built.
     */
    public static class OrgViewHolder extends RecyclerView.ViewHolder {
        TextView departmentText;
        TextView countText;
        ImageView checkBox;
        View itemView;

        public OrgViewHolder(View view) {
            super(view);
            this.itemView = view;
            departmentText = view.findViewById(R.id.name);
            countText = view.findViewById(R.id.count);
            checkBox = view.findViewById(R.id.checkbox_img);
        }
    }
}
