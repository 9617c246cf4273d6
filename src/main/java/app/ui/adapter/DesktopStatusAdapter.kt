/*
 * Shows a list of desktop status entries as stacked rows, choosing each row's background by where
 * the row sits so that the rows read as one block. Tapping a row hands its entry to the activity's
 * showDealDialog. The other_device view is shown only on the final row, and only when
 * AppConfigManager's showOtherDevice flag is set; tapping it calls the activity's toManager. The
 * adapter keeps the list it was given and reads it on every bind.
 */
package app.ui.adapter

import ak.application.AKApplication
import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.ui.activity.DeskTopListActivity
import ak.im.utils.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Garderex
import views.ViewUtils

/**
 * The activity does two jobs here: it is the Context for inflating layouts and loading drawables,
 * and it is the target of row clicks and manager clicks.
 */
class DesktopStatusAdapter(private val activity: DeskTopListActivity, private val list: List<Garderex.DesktopStatusInfo>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Looks up each view once per inflated row, so later binds can reuse these references without
     * searching the view tree again.
     */
    inner class DesktopItemHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nameView: TextView
        val typeView: TextView
        val layout: LinearLayout
        val icon: ImageView
        val other_device: TextView

        init {
            nameView = itemView.findViewById(R.id.name)
            typeView = itemView.findViewById(R.id.type)
            layout = itemView.findViewById(R.id.root)
            icon = itemView.findViewById(R.id.icon)
            other_device = itemView.findViewById(R.id.other_device)
        }
    }


    /**
     * Returning the position gives every row its own view type, so RecyclerView never reuses a
     * holder built for one position at another position. onCreateViewHolder ignores the type and
     * inflates the same layout every time.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    override fun getItemCount(): Int {
        return list.size
    }

    private fun onItemClick(item: Garderex.DesktopStatusInfo, view: View) {
        activity.showDealDialog(item)
    }

    private fun onManagerClick(view: View) {
        activity.toManager()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = list[position]
        val itemHolder: DesktopItemHolder = holder as DesktopItemHolder
        Log.d("devlog", item.toString())
        // With a single entry, the row gets the fully rounded drawable. Otherwise position 0 gets
        // the _top drawable, the last position gets the _bottom drawable, and every row between
        // them gets the _no drawable. For three entries, that gives top, no, bottom.
        if (list.size == 1) {
            //only one device
            if (AppConfigManager.getInstance().showOtherDevice) {
                ViewUtils.visible(itemHolder.other_device)
            } else {
                ViewUtils.gone(itemHolder.other_device)
            }
            itemHolder.layout.background = AppCompatResources.getDrawable(activity, R.drawable.bg_white_12)
        } else if (position == 0) {
            ViewUtils.gone(itemHolder.other_device)
            itemHolder.layout.background = AppCompatResources.getDrawable(activity, R.drawable.bg_white_12_top)
        } else if (position == list.size - 1) {
            //last
            if (AppConfigManager.getInstance().showOtherDevice) {
                ViewUtils.visible(itemHolder.other_device)
            } else {
                ViewUtils.gone(itemHolder.other_device)
            }
            itemHolder.layout.background = AppCompatResources.getDrawable(activity, R.drawable.bg_white_12_bottom)
        } else {
            ViewUtils.gone(itemHolder.other_device)
            itemHolder.layout.background = AppCompatResources.getDrawable(activity, R.drawable.bg_white_12_no)
        }
        itemHolder.nameView.text = item.appDeviceName
        itemHolder.typeView.text = item.platformVersion
        itemHolder.layout.setOnClickListener { view: View -> onItemClick(item, view) }
        itemHolder.other_device.setOnClickListener { view: View -> onManagerClick(view) }
        // Uses desktop_icon in light mode and desktop_icon_sv when AKApplication reports dark
        // mode. The check runs again on every bind.
        itemHolder.icon.setImageDrawable(AppCompatResources.getDrawable(activity, if (!AKApplication.isDarkModel()) R.drawable.desktop_icon else R.drawable.desktop_icon_sv))
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val content: View = LayoutInflater.from(activity).inflate(R.layout.desktop_list_layout, parent, false)
        return DesktopItemHolder(content)
    }
}
