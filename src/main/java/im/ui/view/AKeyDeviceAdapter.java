/*
 * Binds a list of ABKey entries to list rows that show a signal-strength icon, the key's name, an
 * optional address line and a binding icon. Rows are recycled through a DeviceViewHolder kept in
 * each row's tag. refreshList swaps in and sorts a new list, and clear empties the current one.
 * Both are synchronized on the adapter, and the list is held by reference, so sorting and clearing
 * act on the caller's own list object.
 */
package im.ui.view;

import ak.im.module.ABKey;
import ak.im.sdk.manager.AKeyManager;
import ak.im.utils.Log;
import ak.im.utils.ResourceUtils;
import app.im.R;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;

public class AKeyDeviceAdapter extends BaseAdapter {
    private List keys;
    private Context context;
    private LayoutInflater inflater;

    public AKeyDeviceAdapter(Context context, List<ABKey> keys) {
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.keys = keys;
    }

    /**
     * notify chooses between invalidating the views now and leaving the redraw to a later call
     * such as refreshList.
     */
    public synchronized void clear(boolean notify) {
        Log.i("AKeyDeviceAdapter", "refresh device list clear");
        keys.clear();
        if (notify) {
            notifyDataSetInvalidated();
        }
    }

    @Override
    public int getCount() {
        return keys == null ? 0 : keys.size();
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object getItem(int position) {
        return keys.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DeviceViewHolder viewHolder = null;
        ABKey itemKey = (ABKey) keys.get(position);
        View view;
        // A null convertView means there is no recycled row. The holder built here is stored in
        // the view's tag, so later calls for a recycled row skip the findViewById lookups.
        if (convertView == null) {
            view = inflater.inflate(R.layout.abkey_device_item, null);
            viewHolder = new DeviceViewHolder();
            viewHolder.rssiIcon = (ImageView) view.findViewById(R.id.device_rssi_img);
            viewHolder.nameText = (TextView) view.findViewById(R.id.device_name_txt);
            viewHolder.addressText = (TextView) view.findViewById(R.id.abkey_device_address_tv);
            viewHolder.bindingIcon = (ImageView) view.findViewById(R.id.binding_img);
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (DeviceViewHolder) view.getTag();
        }
        int rssi = getRssiIconRes(itemKey);
        viewHolder.rssiIcon.setImageResource(rssi);
        viewHolder.nameText.setText(itemKey.getName());
        viewHolder.addressText.setText(getAddressText(itemKey));
        if (AKeyManager.getInstance().judgeAKeyBinding(itemKey) == 1) {
            //绑定了蓝牙  再看是否绑定了当前AKEY
            if (AKeyManager.getInstance().judgeABKeyBinding(itemKey)) {
                viewHolder.bindingIcon.setVisibility(View.GONE);
            } else {
                viewHolder.bindingIcon.setVisibility(View.GONE);
            }
        } else {
            viewHolder.bindingIcon.setVisibility(View.GONE);
        }
        // The row's ABKey is kept on the name view, so code holding that view can get the key
        // back.
        viewHolder.nameText.setTag(itemKey);
        return view;
    }

    /**
     * Buckets the key's RSSI by lower bounds, checked from the strongest down. For example, -75
     * fails >= -60 but passes >= -90, giving abkey_rssi3. Anything below -120 gets abkey_rssi1.
     */
    private int getRssiIconRes(ABKey key) {
        int rssi = key.getRssi();
        if (rssi >= -60) {
            return R.drawable.abkey_rssi4;
        } else if (rssi >= -90) {
            return R.drawable.abkey_rssi3;
        } else if (rssi >= -120) {
            return R.drawable.abkey_rssi2;
        } else {
            return R.drawable.abkey_rssi1;
        }
    }

    /**
     * Returns an empty string for a null or empty path. Otherwise it returns the path substituted
     * into the abkey_address format string.
     */
    private String getAddressText(ABKey itemKey) {
        String addressText;

        Resources res = context.getResources();
        String path = itemKey.getPath();
        if (path != null && path.length() != 0) {
            addressText = String.format(ResourceUtils.getString(res, R.string.abkey_address), itemKey.getPath());
        } else {
            addressText = "";
        }

        return addressText;
    }

    private class DeviceViewHolder {
        public ImageView rssiIcon;
        public TextView nameText;
        public TextView addressText;
        public ImageView bindingIcon;
    }

    /**
     * The new list is sorted in place by ABKey's natural ordering before the change is announced.
     * It must therefore be non-null with comparable elements, and the caller's list is reordered
     * as well.
     */
    public synchronized void refreshList(List<ABKey> keys) {
        this.keys = keys;
        Collections.sort(keys);
        notifyDataSetChanged();
    }


}
