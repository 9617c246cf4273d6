/*
 * A ListView adapter for OnlineSession entries that shows at most the first two. Each row shows a
 * device label followed by the logged-in text, plus a formatted last-login time. getView reuses
 * rows through a DeviceViewHolder kept in the view's tag. It also stores the session under a
 * separate tag whose key comes from viewTagKey.hashCode().
 */
package im.ui.view;

import app.im.R;
import ak.im.module.OnlineSession;
import ak.im.utils.DateUtils;
import ak.im.utils.ResourceUtils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class OnlineDeviceAdapter extends BaseAdapter {

	private List sessions;

	private Context context;

	private LayoutInflater inflater;

	/**
	 * Only its hashCode is used, as the key for setTag(int, Object); code that reads the session
	 * back must use the same key.
	 */
	public static String viewTagKey = "view_tag_key";

	public class DeviceViewHolder {
		TextView deviceView;
		TextView timeView;
	}

	public OnlineDeviceAdapter(Context context, List<OnlineSession> sessions) {
		this.context = context;
		this.sessions = sessions;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		// A null list gives zero rows, and at most two rows are shown; for example, four sessions
		// show only positions 0 and 1.
		return null == sessions ? 0 : Math.min(2, sessions.size());
	}

	@Override
	public Object getItem(int position) {
		return sessions.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		DeviceViewHolder holder = null;
		// The session is read before the row is set up; a null entry leaves the recycled row's
		// texts unchanged.
		OnlineSession onlineSession = (OnlineSession) sessions.get(position);

		if (convertView == null) {
			holder = new DeviceViewHolder();
			convertView = inflater.inflate(R.layout.online_device_item, null);
			holder.deviceView = (TextView) convertView.findViewById(R.id.tv_device);
			holder.timeView = (TextView) convertView.findViewById(R.id.tv_last_time);
			convertView.setTag(holder);

		} else {
			holder = (DeviceViewHolder) convertView.getTag();
		}

		if (onlineSession != null) {
			// Resources containing desktop.osx, desktop.lnx or desktop.win map to localized
			// platform names, checked in that order.
			if (onlineSession.getResource().contains("desktop.osx")) {
				holder.deviceView.setText(ResourceUtils.getString(context, R.string.resource_OSX) + ResourceUtils.getString(context, R.string.logged_in));
			} else if (onlineSession.getResource().contains("desktop.lnx")) {
				holder.deviceView.setText(ResourceUtils.getString(context, R.string.resource_Linux) + ResourceUtils.getString(context, R.string.logged_in));
			} else if (onlineSession.getResource().contains("desktop.win")) {
				holder.deviceView.setText(ResourceUtils.getString(context, R.string.resource_windows) + ResourceUtils.getString(context, R.string.logged_in));
			} else {
				// Any other resource is cut at its last dot; for example, "phone.x1" shows "phone"
				// followed by the logged-in text.
				holder.deviceView.setText(onlineSession.getResource().substring(0, onlineSession.getResource().lastIndexOf(".")) + ResourceUtils.getString(context, R.string.logged_in));
			}
			// The stored time string is parsed as a long and formatted by DateUtils.getMDHM; a
			// non-numeric value throws NumberFormatException.
			holder.timeView.setText(DateUtils.getMDHM(Long.parseLong(onlineSession.getLastlogintime())));
		}

		// This tag is set even when the session is null, so a recycled row never keeps the
		// previous row's session.
		convertView.setTag(viewTagKey.hashCode(), onlineSession);

		return convertView;
	}

}
