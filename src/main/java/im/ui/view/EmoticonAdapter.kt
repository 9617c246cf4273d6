/*
 * Shows one emoticon image per entry of list in an AdapterView, using the standard BaseAdapter
 * recycling pattern. Each inflated row keeps an EmoticonViewHolder in its tag, so a reused row
 * skips the view lookup. Images are loaded through GlideImageManager.
 */
package im.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import app.im.R
import ak.im.module.Emoticon
import ak.im.sdk.manager.GlideImageManager

class EmoticonAdapter(
    var list: ArrayList<Emoticon>,
    var context: Context
) :
    BaseAdapter() {

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val holder: EmoticonViewHolder
        val view: View
        val emoticon = list[position]
        // With no recycled view to reuse, a new row is inflated and its holder is stored in
        // view.tag. A later call that passes this row back as convertView then reads the holder
        // from the tag instead of calling findViewById again.
        if (convertView == null) {
            holder = EmoticonViewHolder()
            view = LayoutInflater.from(context).inflate(
                R.layout.emoticon_adapter_layout,
                null
            )
            holder.delete = view
                .findViewById<View>(R.id.img) as ImageView?
            view.tag = holder
        } else {
            view = convertView
            holder = view.tag as EmoticonViewHolder
        }

        // This runs for new and recycled rows alike, so a reused row's old image is replaced with
        // the emoticon for this position.
        GlideImageManager.getInstance().displayEmoticon(emoticon, holder.delete, false, R.drawable.emoticon_place)
        return view
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    inner class EmoticonViewHolder {
        var delete: ImageView? = null
    }
}
