/*
 * Lists the activities that can open a file, each row showing the activity's label and icon, with
 * a check mark on the one that matches the current selection. Icons are cached per adapter, keyed
 * by package and activity name, so each is loaded from the PackageManager once. The selection is
 * set from outside through setSelectedApp. getView compares rows by package and activity name, and
 * on a match it re-points the selection at that row's own ResolveInfo.
 */
package im.ui.view;

import app.im.R;
import ak.im.utils.Log;

import android.content.Context;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.List;

public class OpenFileAdapter extends BaseAdapter {
    String tag = "OpenFileAdapter";
    ResolveInfo selectedApp;
    /**
     * Keys are "packageName_activityName". Entries are never removed, so the cache lives as long
     * as the adapter.
     */
    HashMap iconCache = new HashMap();
    private List apps;
    private LayoutInflater inflater;
    private Context context;

    public OpenFileAdapter(Context context, List<ResolveInfo> apps) {
        this.apps = apps;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return apps.size();
    }

    public ResolveInfo getSelectedApp() {
        return selectedApp;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ResolveInfo resolveInfo = getItem(position);
        View view;
        AppViewHolder holder;
        if (convertView == null) {
            // No parent is given to the inflater. The holder stores the three child views in the
            // row's tag, so recycled rows skip findViewById.
            view = inflater.inflate(R.layout.open_file_item, null, false);
            holder = new AppViewHolder();
            holder.icon = view.findViewById(R.id.ic_app_icon);
            holder.label = view.findViewById(R.id.tv_op_item);
            holder.checkIcon = view.findViewById(R.id.iv_check);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (AppViewHolder) convertView.getTag();
        }
        // The label comes from the PackageManager and is trimmed before it is shown and logged.
        String realName = resolveInfo.loadLabel(context.getPackageManager()).toString().trim();

        Log.i(tag, "check label:"
                + resolveInfo.activityInfo.packageName + "*"
                + resolveInfo.activityInfo.name + "*"
                + realName);
        holder.label.setText(realName);
        Drawable icon = null;
        // Example: package "p" and activity "p.A" give the key "p_p.A". The first bind loads and
        // stores the icon; later binds of that row read it back from the map.
        String key = resolveInfo.activityInfo.packageName + "_" + resolveInfo.activityInfo.name;
        if ((icon = (Drawable) iconCache.get(key)) == null) {
            icon = resolveInfo.loadIcon(context.getPackageManager());
            iconCache.put(key, icon);
        }
        holder.icon.setImageDrawable(icon);
        // A match uses names rather than identity, so a ResolveInfo from another query still marks
        // this row. On a match, getSelectedApp then returns the instance held in apps.
        if (selectedApp != null &&
                resolveInfo.activityInfo.packageName.equals(selectedApp.activityInfo.packageName)
                && resolveInfo.activityInfo.name.equals(selectedApp.activityInfo.name)) {
            setSelectedApp(resolveInfo);
            holder.checkIcon.setImageResource(R.drawable.ic_open_file_selected);
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else
            holder.checkIcon.setVisibility(View.INVISIBLE);

        return view;
    }

    public void setSelectedApp(ResolveInfo resolveInfo) {
        this.selectedApp = resolveInfo;
    }

    @Override
    public ResolveInfo getItem(int position) {
        return (ResolveInfo) apps.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Item ids are plain positions in apps.
        return position;
    }


    public static class AppViewHolder {
        ImageView icon;
        TextView label;
        ImageView checkIcon;
    }

}
