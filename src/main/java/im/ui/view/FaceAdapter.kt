package im.ui.view

import ak.im.module.ChatEmoji
import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView

/**
 * One page of the emoji panel: each cell shows an emoji's picture (the last one is the delete
 * key). The cells are square, a seventh of the page's width (a sixth for the akey emoji).
 */
class FaceAdapter(
    private val context: Context,
    private val emojis: List<ChatEmoji>,
    private val pageWidth: Int,
    private val isAKEmoji: Boolean
) : BaseAdapter() {

    override fun getCount(): Int = emojis.size

    override fun getItem(position: Int): Any = emojis[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view = convertView as? ImageView ?: ImageView(context).apply {
            val density = context.resources.displayMetrics.density
            val columns = if (isAKEmoji) 6 else 7
            val size = if (pageWidth > 0) pageWidth / columns else (48 * density).toInt()
            layoutParams = AbsListView.LayoutParams(size, size)
            val padding = (8 * density).toInt()
            setPadding(padding, padding, padding, padding)
            scaleType = ImageView.ScaleType.FIT_CENTER
            foregroundGravity = Gravity.CENTER
        }
        val emoji = emojis[position]
        view.setImageResource(emoji.id)
        view.contentDescription = emoji.character
        return view
    }
}
