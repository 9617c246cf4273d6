/*
 * Lays out devices in two titled sections: the first device sits under the master-device heading
 * and the rest sit under the authorized-device heading. getItemViewType, getItemCount and
 * onBindViewHolder share one position scheme: rows 0 and 2 are titles, and every other row maps
 * back to an index in devices. Tapping a device row calls the caller's onClickListener, with that
 * index stored in the view's tag. Tapping the row's arrow opens DeviceDetailActivity for that
 * bean.
 */
package app.ui.adapter

import app.im.DeviceDetailActivity
import app.im.R
import ak.im.module.DeviceBean
import ak.im.utils.ResourceUtils
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils
import ak.im.utils.Log
import java.util.ArrayList

class DeviceListAdapter(private val context: Context, private val devices: ArrayList<DeviceBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * All device rows share this listener. onBindViewHolder attaches whatever value it holds at
     * bind time, so it has to be set before rows are bound; while it is null, rows get no click
     * handler.
     */
    var onClickListener: View.OnClickListener? = null
    override fun getItemViewType(position: Int): Int {
        // Positions 0 and 2 are always the titles. Row 2 exists only when getItemCount is at least
        // 3; with a single device there are only rows 0 and 1.
        return if (position == 0 || position == 2) {
            0
        } else {
            1
        }
    }

    fun setOnItemClickListener(listener: View.OnClickListener) {
        onClickListener = listener
    }

    private fun openDeviceDetail(deviceBean: DeviceBean, view: View) {
        val intent = Intent(context, DeviceDetailActivity::class.java)
        // The bean is passed under the key deviceBean, so DeviceBean must be a type that putExtra
        // accepts.
        intent.putExtra("deviceBean", deviceBean)
        context.startActivity(intent)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (getItemViewType(position) == 1) {
            // Removes the title offset. Row 1 is devices[0], with one title above it. Rows from 3
            // onward sit below two titles, so row 3 is devices[1] and row 4 is devices[2].
            val realPosition = if (position >= 3) {
                position - 2
            } else {
                position - 1
            }
            val bean = devices[realPosition]
            val itemHolder = holder as DeviceItemHolder
            itemHolder.bindData(bean)
            // The tag holds the index into devices, not the adapter position, so the shared
            // onClickListener can tell which device was tapped.
            itemHolder.itemView.tag = realPosition
            itemHolder.itemView.setOnClickListener(onClickListener)
            itemHolder.arrow.setOnClickListener { view: View -> openDeviceDetail(bean, view) }
        } else {
            val titleHolder = holder as DeviceTitleHolder
            titleHolder.title.text = if (position == 0) {
                ResourceUtils.getString(context, R.string.master_device)
            } else {
                ResourceUtils.getString(context, R.string.authorized_device)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if (viewType == 1) {
            val view = LayoutInflater.from(context).inflate(R.layout.device_list, parent, false)
            holder = DeviceItemHolder(view)
        } else {
            val view = LayoutInflater.from(context).inflate(R.layout.device_list_title, parent, false)
            holder = DeviceTitleHolder(view)
        }
        return holder
    }

    override fun getItemCount(): Int {
        // Adds one title row for each section that exists. Three devices give 5 rows, one device
        // gives 2 (a title plus the device), and an empty list gives no rows at all, not even a
        // title.
        return if (devices.size > 1) {
            devices.size + 2
        } else if (devices.size > 0) {
            devices.size + 1
        } else {
            0
        }
    }

    inner class DeviceItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var time: TextView
        var ip: TextView
        var name: TextView
        var arrow: ImageView
        var version: TextView
        var online: TextView
        fun bindData(bean: DeviceBean) {
            time.text = bean.deviceTime
            ip.text = bean.deviceIp
            name.text = bean.deviceName
            Log.i("DeviceListAdapter", "version is " + bean.appVersion)
            val tagVersion = if (bean.appVersion.length > 0 && bean.appVersion.contains(".")) {
                val v = bean.appVersion.split(".")
                if (v.size > 2) {
                    v[0] + "." + v[1] + "." + v[2]
                } else bean.appVersion
            } else {
                bean.appVersion
            }
            version.text = tagVersion
            if (bean.isOnline) {
                ViewUtils.visible(online)
            } else {
                ViewUtils.gone(online)
            }
        }

        init {
            time = itemView.findViewById(R.id.time)
            ip = itemView.findViewById(R.id.ip)
            name = itemView.findViewById(R.id.name)
            arrow = itemView.findViewById(R.id.arrow)
            version = itemView.findViewById(R.id.version)
            online = itemView.findViewById(R.id.online)
        }
    }

    inner class DeviceTitleHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView

        init {
            title = itemView.findViewById(R.id.title)
        }
    }
}
