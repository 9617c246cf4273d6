/*
 * Binds OnlineSession entries to list rows showing a device icon, app version, platform name, IP
 * and last login time. Rows are recycled through a SessionViewHolder in each view's tag. Each row
 * also carries its session under a second tag key, so code holding the view can look the session
 * up.
 */
package im.ui.view;

import ak.im.module.OnlineSession;
import ak.im.utils.ResourceUtils;
import ak.im.utils.DateUtils;
import app.im.R;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class OnlineSessionAdapter extends BaseAdapter {
    private List sessions;
    private Context context;
    private LayoutInflater inflater;
    /**
     * The hashCode of this string is used as the tag key for a row's session; readers must use the
     * same hash.
     */
    public static String VIEW_TAG_KEY = "view_tag_key";

    public OnlineSessionAdapter(Context context, List<OnlineSession> sessions) {
        this.context = context;
        this.sessions = sessions;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        return sessions == null ? 0 : sessions.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return sessions.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        SessionViewHolder viewHolder = null;
        OnlineSession onlineSession = (OnlineSession) sessions.get(position);
        if (convertView == null) {
            viewHolder = new SessionViewHolder();
            view = inflater.inflate(R.layout.online_sessions_item, null);
            viewHolder.iconImage = (ImageView) view.findViewById(R.id.session_icon_img);
            // The drawable the layout starts with is saved once per inflated row, so a recycled
            // row that showed the desktop icon can be reset.
            viewHolder.defaultIcon = viewHolder.iconImage.getDrawable();
            viewHolder.appVersionText = (TextView) view.findViewById(R.id.session_appversion);
            viewHolder.platformText = (TextView) view.findViewById(R.id.session_platform);
            viewHolder.ipText = (TextView) view.findViewById(R.id.session_ip);
            viewHolder.lastTimeText = (TextView) view.findViewById(R.id.session_last_time);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (SessionViewHolder) view.getTag();
        }

        // A null session leaves the row's views as they were from any earlier binding.
        if (onlineSession != null) {
            // Exact, case-sensitive match; other devices get the layout's original icon back.
            if ("Desktop".equals(onlineSession.getDevicename())) {
                viewHolder.iconImage.setImageResource(R.drawable.session_icon_destop);
            } else {
                viewHolder.iconImage.setImageDrawable(viewHolder.defaultIcon);
            }
            viewHolder.appVersionText.setText("V" + onlineSession.getAppversion());
            // Desktop resources are matched by substring in a fixed order. Any other resource
            // shows its text up to the last dot, so "phone.abc" shows "phone". A resource without
            // a dot makes substring throw.
            if (onlineSession.getResource().contains("desktop.osx")) {
                viewHolder.platformText.setText(ResourceUtils.getString(context, R.string.resource_OSX));
            } else if (onlineSession.getResource().contains("desktop.lnx")) {
                viewHolder.platformText.setText(ResourceUtils.getString(context, R.string.resource_Linux));
            } else if (onlineSession.getResource().contains("desktop.win")) {
                viewHolder.platformText.setText(ResourceUtils.getString(context, R.string.resource_windows));
            } else {
                String platform = onlineSession.getResource().substring(0, onlineSession.getResource().lastIndexOf("."));
                viewHolder.platformText.setText(platform);
            }
            viewHolder.ipText.setText("IP:" + onlineSession.getIp());
            // The last login time must be a numeric string for Long.parseLong.
            viewHolder.lastTimeText.setText(DateUtils.getMDHM(Long.parseLong(onlineSession.getLastlogintime())));
        }
        // The tag is set even when the session is null, so a reader of this key can get null back.
        view.setTag(VIEW_TAG_KEY.hashCode(), onlineSession);
        return view;
    }

    public class SessionViewHolder {
        ImageView iconImage;
        Drawable defaultIcon;
        TextView appVersionText;
        TextView platformText;
        TextView ipText;
        TextView lastTimeText;

    }
}
