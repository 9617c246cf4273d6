/*
 * Shows label strings, each row with a text and a delete icon that is visible only when showDelete
 * is true. Both addData overloads replace the whole list and redraw everything, while null input
 * keeps the current rows. The item and delete listeners are shared by all rows, and each row is
 * identified by tags. The item view carries a LabelInfoBean of text and position, and the delete
 * icon carries the position as an Int.
 */
package app.ui.adapter

import app.im.R
import ak.im.module.LabelInfoBean
import im.ui.view.EmojiconTextView
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import com.alibaba.fastjson.JSONArray
import views.gone
import views.visible

class LabelAdapter(private val context: Context, private val showDelete: Boolean = false) : RecyclerView.Adapter<LabelAdapter.LabelViewHolder>() {


    /**
     * Typed Any because the JSONArray overload can add non-String elements.
     */
    private val labels = ArrayList<Any>()

    /**
     * Rows bound before a setter call keep the old listener until they are bound again.
     */
    private var deleteClickListener: View.OnClickListener? = null
    private var itemClickListener: View.OnClickListener? = null

    fun setOnDeleteClickListener(onCLickListener: View.OnClickListener) {
        deleteClickListener = onCLickListener
    }

    fun setOnItemClickListener(onCLickListener: View.OnClickListener) {
        itemClickListener = onCLickListener
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): LabelViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_labels, parent, false)
        return LabelViewHolder(view)
    }

    override fun getItemCount() = labels.size

    fun addData(list: List<String>?) {
        // An empty list clears every row; only null is ignored.
        if (list != null) {
            labels.clear()
            labels.addAll(list)
            notifyDataSetChanged()
        }
    }

    fun addData(array: JSONArray?) {
        if (array != null) {
            labels.clear()
            // Elements are copied as they are, whatever their JSON type.
            labels.addAll(array.toMutableList())
            notifyDataSetChanged()
        }
    }

    override fun onBindViewHolder(holder: LabelViewHolder, position: Int) {
        // The as? cast turns a non-String element, such as a number from the JSONArray, into null
        // text instead of throwing.
        val data = labels[position] as? String
        holder.itemView.findViewById<EmojiconTextView>(R.id.tvLabel).setText(data)
        holder.itemView.setOnClickListener(itemClickListener)
        if(showDelete) {
            holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel).visible()
        }else {
            holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel).gone()
        }
        holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel).setOnClickListener(deleteClickListener)
        // The delete listener reads this Int to know which position was tapped. It stays current
        // because every data change redraws all rows.
        holder.itemView.findViewById<ImageView>(R.id.ivDeleteLabel).tag = position
        val labelInfoBean = LabelInfoBean(data, position)
        holder.itemView.setTag(labelInfoBean)


    }

    class LabelViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
