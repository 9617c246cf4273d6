/*
 * Shows a list of emoticons through a BaseAdapter, inflating emoticon_list_layout once per
 * recycled view and keeping its image and checkbox in a holder stored as the view tag. An item
 * with a null or empty id is a placeholder: position 0 shows an add icon, other positions a
 * placeholder icon, and neither shows a checkbox. Real emoticons load through GlideImageManager
 * and show a checkbox only while isChoose is true. changeStatus flips that mode and forces one
 * rebind that clears the visible checkboxes.
 */
package app.ui.adapter

import app.im.R
import ak.im.module.Emoticon
import ak.im.sdk.manager.GlideImageManager
import views.ViewUtils

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView

class EmoticonAdapter(var list: ArrayList<Emoticon>, var context: Context, var isChoose: Boolean) : BaseAdapter() {
    var restoreCheck: Boolean = false

    /**
     * Setting restoreCheck before notifyDataSetChanged makes the next rebind uncheck every bound
     * checkbox, so checks made in one mode don't carry into the other.
     */
    fun changeStatus() {
        restoreCheck=true
        isChoose = !isChoose
        notifyDataSetChanged()
    }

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
        val emoticon = list[position]
        val view: View
        val viewHolder: EmoticonViewHolder
        if (convertView == null) {
            view = LayoutInflater.from(context).inflate(R.layout.emoticon_list_layout, parent, false)
            viewHolder = EmoticonViewHolder(view)
            view.setTag(viewHolder)
        } else {
            view = convertView
            viewHolder = convertView.tag as EmoticonViewHolder
        }
        // An id that is null or empty marks a placeholder slot rather than a real emoticon.
        if (emoticon.id == null || emoticon.id.isEmpty()) {

            if (position == 0) {
                viewHolder.img.setImageResource(R.drawable.emoticon_add)
            } else {
                viewHolder.img.setImageResource(R.drawable.emoticon_place)
            }
            ViewUtils.gone(viewHolder.check)
        } else {
            GlideImageManager.getInstance().displayEmoticon(emoticon, viewHolder.img,false, R.drawable.emoticon_place)
            if (isChoose) {
                ViewUtils.visible(viewHolder.check)
            } else {
                ViewUtils.gone(viewHolder.check)
            }
        }
        // restoreCheck is set back to false after the current layout pass, so only the rebind
        // that follows a changeStatus call unchecks the boxes.
        if (restoreCheck) {
            viewHolder.check.isChecked = false
            parent?.post { restoreCheck = false }
        }
        return view
    }

    class EmoticonViewHolder(var view: View) {
        var img: ImageView = view.findViewById<View>(R.id.img) as ImageView

        var check: CheckBox = view.findViewById<View>(R.id.check) as CheckBox

    }
}
