/*
 * Feeds a list of image paths to an AdapterView on the complaint submit screen, drawing any entry
 * equal to ComplainSubmitActivity.ADD as an add button. Tapping add opens an image picker with a
 * limit derived from the list size, and tapping a photo's delete view passes its position to
 * activity.deleteChoosedImg.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import app.im.BroadcastActions
import app.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.ComplainSubmitActivity
import ak.im.utils.GardeRexUtils
import views.ViewUtils

/**
 * @explain 投诉:举证图片适配器
 */
class ComplainImageAdapter(val activity: ComplainSubmitActivity, var list: ArrayList<String>, var context: Context) : BaseAdapter() {
    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        var viewTmp: View
        val viewHolder: ComplainViewHolder
        val path = list[position]

        // A recycled row keeps its holder in the tag, so the views are looked up only when a new
        // row is inflated.
        if (convertView == null) {
            viewTmp = LayoutInflater.from(context).inflate(R.layout.complain_adapter_layout, parent, false)
            viewHolder = ComplainViewHolder(viewTmp)
            viewTmp.tag = viewHolder
        } else {
            viewTmp = convertView
            viewHolder = convertView.tag as ComplainViewHolder
        }
        // The path in the tag lets other code tell which entry a given image view shows.
        viewHolder.img.tag = path
        if (ComplainSubmitActivity.ADD.equals(path)) {
            viewHolder.img.setImageResource(R.drawable.emoticon_add)
            viewHolder.img.setOnClickListener {
                // The limit is 8 minus (size − 1): with 3 entries the picker is given 6.
                GardeRexUtils.startSelectImageActivity(activity.iBaseActivity, BroadcastActions.SELECT_COMPLAIN_IMAGE, 8 - (list.size - 1))
            }
            // Listeners are cleared or replaced in both branches, because a recycled row may still
            // hold the other kind.
            viewHolder.check.setOnClickListener(null)
            ViewUtils.gone(viewHolder.check)
        } else {
            GlideImageManager.getInstance().displayImage(path, viewHolder.img)
            ViewUtils.visible(viewHolder.check)
            viewHolder.img.setOnClickListener(null)
            viewHolder.check.setOnClickListener {
                // The position is captured at bind time, so it is only correct until the list
                // changes and the view is refreshed.
                activity.deleteChoosedImg(position)
            }
        }
        return viewTmp
    }


    class ComplainViewHolder(var view: View) {
        val img: ImageView = view.findViewById(R.id.img)
        val check: View = view.findViewById(R.id.delete)

    }
}
