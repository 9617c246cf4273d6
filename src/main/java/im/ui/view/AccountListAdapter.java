/*
 * Shows a list of saved accounts, one row per account with its phone number and a delete icon.
 * Tapping the icon passes this adapter and the row's position to the launcher activity's
 * showDialog. Rows are recycled through a view holder kept in each view's tag.
 */
package im.ui.view;

import app.im.R;
import ak.im.module.AccountInfo;
import ak.im.ui.activity.AKeyLauncherActivity;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * 显示账号列表界面
 * Display account list interface
 *
 */

public class AccountListAdapter extends BaseAdapter {
    /**
     * The list is held by reference, not copied, so changes made to it by the activity show after
     * notifyDataSetChanged.
     */
    List<AccountInfo> accounts;
    AKeyLauncherActivity activity;

    public AccountListAdapter(List<AccountInfo> list, AKeyLauncherActivity activity) {
        this.accounts = list;
        this.activity = activity;
    }

    @Override
    public int getCount() {
        return accounts.size();
    }

    @Override
    public Object getItem(int position) {
        return accounts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        AccountViewHolder holder;
        View view;
        // A row is inflated only when no recycled view is offered. A recycled row already carries
        // its holder in its tag, set at the end of an earlier call.
        if (convertView == null) {
            view = LayoutInflater.from(activity).inflate(R.layout.popu_account_list, parent, false);
            holder = new AccountViewHolder(view);

        } else {
            view = convertView;
            holder = (AccountViewHolder) convertView.getTag();
        }
        holder.phoneView.setText(accounts.get(position).getPhone());
        // The listener is replaced on every bind, so a recycled row reports the position it shows
        // now, not the one it was built for.
        holder.deleteView.setOnClickListener(v -> showDeleteDialog(position, v));
        view.setTag(holder);
        return view;
    }

    private void showDeleteDialog(int position, View v) {
        activity.showDialog(this, position);
    }

    static final class AccountViewHolder {

        TextView phoneView;
        ImageView deleteView;

        public AccountViewHolder(View v) {
            phoneView = (TextView) v.findViewById(R.id.phone);
            deleteView = (ImageView) v.findViewById(R.id.delete);
        }
    }


}
