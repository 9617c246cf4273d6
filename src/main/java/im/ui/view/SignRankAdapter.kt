/*
 * Shows a ranked list of group sign-in records in a RecyclerView. onCreateViewHolder inflates each
 * row, and the holder looks up its child views once. onBindViewHolder then fills those views from
 * the record at that index, getting the display name from the group's member lookup by username.
 * The first three ranks get a crown image and their own text colour, and lower ranks hide the
 * crown. Row taps go to the last listener set, along with the index the row was bound at.
 */
package im.ui.view

import app.im.R
import ak.im.module.Group
import ak.im.module.UserSignInfo
import ak.im.sdk.manager.GlideImageManager
import ak.im.utils.FileUtil
import ak.im.utils.ResourceUtils
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils

class SignRankAdapter(
    private val context: Context,
    private val list: List<UserSignInfo>,
    private val group: Group,
) :
    RecyclerView.Adapter<SignRankAdapter.SignRankViewHolder>() {
    /**
     * Every view reference is nullable, and the bind code reaches them through safe calls, so a
     * row layout without one of these ids just leaves that field unset.
     */
    inner class SignRankViewHolder(itView: View) : RecyclerView.ViewHolder(itView) {
        var positionView: TextView? = itView.findViewById<TextView>(R.id.rank_positin)
        var headImg: ImageView? = itView.findViewById<ImageView>(R.id.rank_list_head)
        var nameView: TextView? = itView.findViewById<TextView>(R.id.name)

        var continueView: TextView? = itView.findViewById<TextView>(R.id.sign_continu_time)
        var allView: TextView? = itView.findViewById<TextView>(R.id.sign_cumulative_time)
        var isTopView: ImageView? = itView.findViewById<ImageView>(R.id.is_top)
    }

    /**
     * Does nothing until setOnItemClickListener has been called.
     */
    private fun dispatchItemClick(position: Int, view: View) {
        listener?.onItemClick(view, position)
    }

    private var listener: OnItemClickListener? = null

    /**
     * Only one listener is held, and a new call replaces the earlier one.
     */
    fun setOnItemClickListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun getItemCount(): Int {
        return list.size
    }

    override fun onBindViewHolder(holder: SignRankViewHolder, position: Int) {
        // The lambda captures the index from this bind call and is installed again on every bind,
        // so a recycled row reports the index it currently shows.
        holder.itemView.setOnClickListener { v: View -> dispatchItemClick(position, v) }
        val info = list[position]
        val me = info.userMucSignInInfo
        val groupMember = group.getMemberByName(me.username)
        holder.nameView?.text = groupMember.userNickname

        // Both counts are put into localised format strings taken from the context's resources.
        holder.allView?.text =
            String.format(ResourceUtils.getString(context, R.string.rank_list_sign_cumulative), me.allSigninCount)
        holder.continueView?.text =
            String.format(ResourceUtils.getString(context, R.string.rank_list_sign_continu), me.continuousSigninCount)

        holder.positionView?.text = "" + info.position
        // Both branches set the crown visibility and the text colour, because a recycled holder
        // keeps the previous row's styling. For example, a holder that showed rank 2 and is reused
        // for rank 7 hides the crown and switches to the colour for other ranks.
        if (info.position <= 3) {
            ViewUtils.visible(holder.isTopView)
            if (info.position == 1) {
                holder.isTopView?.setImageResource(R.drawable.crown_one)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_one))
            }
            if (info.position == 2) {
                holder.isTopView?.setImageResource(R.drawable.crown_two)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_two))
            }
            if (info.position == 3) {
                holder.isTopView?.setImageResource(R.drawable.crown_three)
                holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_three))
            }
        } else {
            ViewUtils.gone(holder.isTopView)
            holder.positionView?.setTextColor(context.resources.getColor(R.color.sign_rank_other))
        }

        try {
            FileUtil.currentLanguageIsChinese(context)
        } catch (e: Throwable) {
        }
        GlideImageManager.getInstance().displayUserAvatar(me.username, holder.headImg)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SignRankViewHolder {
        // Passing the parent with attachToRoot false applies the row's layout params while leaving
        // the RecyclerView to attach the row.
        val view =
            LayoutInflater.from(context).inflate(R.layout.sign_rank_layout, parent, false)
        return SignRankViewHolder(view)
    }

}
