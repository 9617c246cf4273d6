/*
 * The adapter keeps its own copy of the votes, filled in init and replaced as a whole by
 * refreshData, so changes to the caller's list don't show until it is passed in again.
 * deleteOneItem removes a single row with an item-removed notice instead of a full rebind. A tap
 * builds an intent by class name for the vote screen and passes the vote id and the group's simple
 * name.
 */
package app.ui.adapter

import ak.im.module.Group
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Garderex

/**
 * The votes of a group: subject, who started it, whether it is still running and how many have
 * voted. A tap opens the vote.
 */
class VoteListAdapter(
    private val context: Context,
    private val group: Group?,
    list: List<Garderex.MucVoteInfo>?
) : RecyclerView.Adapter<VoteListAdapter.VoteViewHolder>() {
    /**
     * This is a list of its own, so clear and removeAt here never alter the list the caller passed
     * in.
     */
    private val votes = ArrayList<Garderex.MucVoteInfo>()

    init {
        if (list != null) votes.addAll(list)
    }

    fun refreshData(list: List<Garderex.MucVoteInfo>?) {
        votes.clear()
        if (list != null) votes.addAll(list)
        notifyDataSetChanged()
    }

    /** Removes the vote with this id, if it is listed. */
    fun deleteOneItem(voteId: Long) {
        // Only the first vote with a matching id is removed; an unknown id leaves both the list
        // and the view unchanged.
        val index = votes.indexOfFirst { it.mucVoteId == voteId }
        if (index >= 0) {
            votes.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    override fun getItemCount(): Int = votes.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VoteViewHolder {
        val view = LayoutInflater.from(context).inflate(app.im.R.layout.views_vote_item, parent, false)
        return VoteViewHolder(view)
    }

    override fun onBindViewHolder(holder: VoteViewHolder, position: Int) {
        val vote = votes[position]
        holder.subject.text = vote.subject
        holder.originator.text = vote.originator
        // Any status other than Running is shown as closed.
        val running = vote.status == Garderex.TaskStatus.Running
        holder.status.setText(if (running) app.im.R.string.views_vote_running else app.im.R.string.views_vote_closed)
        holder.count.text = context.getString(app.im.R.string.views_vote_voted_count, vote.result.totalCount)
        holder.itemView.tag = vote
        holder.itemView.setOnClickListener { openVote(vote) }
    }

    private fun openVote(vote: Garderex.MucVoteInfo) {
        val intent = Intent().setClassName(context, "ak.im.ui.activity.VoteInfoActivity")
        intent.putExtra("vote_id", vote.mucVoteId)
        // A null group puts a null extra, so the vote screen gets no group name.
        intent.putExtra("aim_group", group?.simpleName)
        // Starting an activity from a non-Activity context needs FLAG_ACTIVITY_NEW_TASK, while an
        // Activity context starts it in its own task.
        if (context !is android.app.Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }

    class VoteViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val subject: TextView = itemView.findViewById(app.im.R.id.views_vote_subject)
        val originator: TextView = itemView.findViewById(app.im.R.id.views_vote_originator)
        val status: TextView = itemView.findViewById(app.im.R.id.views_vote_status)
        val count: TextView = itemView.findViewById(app.im.R.id.views_vote_voted)
    }
}
