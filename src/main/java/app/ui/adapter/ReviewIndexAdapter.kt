package app.ui.adapter

import ak.im.module.ReviewIndexItem
import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Garderex

/**
 * The scored items of a review: per row the allowed range ("0-100", "A-E") and an input for the
 * score, editable while grading is allowed. A typed score replaces the item in mList with one
 * that carries it, so the host reads the scores from mList.
 */
class ReviewIndexAdapter(private val context: Context, var mList: MutableList<ReviewIndexItem>) :
    RecyclerView.Adapter<ReviewIndexAdapter.IndexViewHolder>() {

    /** Rows without their own left and right padding (inside a padded parent). */
    var makeItemLRPaddingZero = false

    var allowGrade = true

    fun refreshData(list: MutableList<ReviewIndexItem>) {
        mList = list
        notifyDataSetChanged()
    }

    /** The scores as the protocol's review items. */
    fun getProtoReviewItemList(): List<Garderex.MucReviewItem> = mList.map {
        Garderex.MucReviewItem.newBuilder()
            .setItemId(it.itemId.toInt())
            .setCurrentScore(it.curScore ?: "")
            .setMaxScore(it.maxScore ?: "")
            .build()
    }

    override fun getItemCount(): Int = mList.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): IndexViewHolder {
        val view = LayoutInflater.from(context).inflate(app.im.R.layout.views_review_index_item, parent, false)
        return IndexViewHolder(view)
    }

    override fun onBindViewHolder(holder: IndexViewHolder, position: Int) {
        val item = mList[position]
        if (makeItemLRPaddingZero) {
            holder.itemView.setPadding(0, holder.itemView.paddingTop, 0, holder.itemView.paddingBottom)
        }
        holder.range.text = item.maxScore
        holder.score.removeTextChangedListener(holder.watcher)
        holder.score.setText(item.curScore ?: "")
        holder.score.isEnabled = allowGrade
        holder.watcher.position = holder.adapterPosition
        holder.score.addTextChangedListener(holder.watcher)
    }

    inner class IndexViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val range: TextView = itemView.findViewById(app.im.R.id.views_review_range)
        val score: EditText = itemView.findViewById(app.im.R.id.views_review_score)
        val watcher = ScoreWatcher()
    }

    inner class ScoreWatcher : TextWatcher {
        var position = RecyclerView.NO_POSITION

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            if (position == RecyclerView.NO_POSITION || position >= mList.size) return
            val old = mList[position]
            mList[position] = ReviewIndexItem(old.itemId, null, old.maxScore, s?.toString()?.trim() ?: "")
        }
    }
}
