/*
 * Keeps its own copy of the topics and shows each one as a full-width, padded TextView. Binding
 * stores the topic in the row's tag and passes the row's click to the listener from
 * setClickListener, which is read at click time.
 */
package im.ui.view

import ak.im.module.AKTopic
import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

/**
 * The topics offered under the chat input. A tapped row goes to the click listener with its
 * [AKTopic] as the view's tag.
 */
class TopicAdapter(private val context: Context, topics: List<AKTopic>) :
    RecyclerView.Adapter<TopicAdapter.TopicHolder>() {

    /**
     * A copy, so later changes to the caller's list reach the adapter only through refreshTopics.
     */
    private val topics = ArrayList(topics)
    private var clickListener: View.OnClickListener? = null

    class TopicHolder(val text: TextView) : RecyclerView.ViewHolder(text)

    fun setClickListener(l: View.OnClickListener?) {
        clickListener = l
    }

    /** Shows these topics instead. */
    fun refreshTopics(newTopics: List<AKTopic>) {
        topics.clear()
        topics.addAll(newTopics)
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int = topics.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TopicHolder {
        // 12 dp turned into pixels, used on all four sides.
        val padding = (12 * context.resources.displayMetrics.density).toInt()
        val text = TextView(context).apply {
            layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(padding, padding, padding, padding)
        }
        return TopicHolder(text)
    }

    override fun onBindViewHolder(holder: TopicHolder, position: Int) {
        val topic = topics[position]
        holder.text.text = topic.text()
        holder.text.tag = topic
        // The listener is read when the row is clicked, so setting a new one affects rows already
        // bound, and a null listener ignores the tap.
        holder.text.setOnClickListener { v -> clickListener?.onClick(v) }
    }
}
