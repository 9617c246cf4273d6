/*
 * Binds feedback chat sessions into a RecyclerView with a single row type, showing a shortened
 * nickname and id, the content, the time, an unread dot and an avatar. isChoose turns on a picking
 * mode in which content and time are blanked. In that mode a tap passes the session's with value
 * to the activity's chooseFinish instead of opening a chat. The unread dot is grey when AI reply
 * is on, the session is auto-replied and bots are supported, and red in every other case. Rows
 * already on screen change only after the adapter is notified of a new isChoose value.
 */
package app.ui.adapter

import ak.im.module.AKSessionBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.ui.activity.FeedSessionListActivity
import im.ui.view.EmojiconTextView
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import app.im.R
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

class FeedbackSessionAdapter(private val activity: FeedSessionListActivity, private val sessions: ArrayList<AKSessionBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    var isChoose = false

    override fun getItemCount(): Int {
        return sessions.size
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val feedbackSession = sessions[position].feedbackSession
        val isAiReply = AppConfigManager.getInstance().isAiReply
        val navToBot =
                isAiReply && feedbackSession.isIs_auto_reply && AppConfigManager.isSupportBot()
        val viewHolder = holder as SessionViewHolder
        // A nickname longer than 6 characters is cut to its first 6 plus "...", so a 9-character
        // name loses its last 3 characters. Null names and names of 6 or fewer characters are
        // shown unchanged.
        viewHolder.nameView.text = if (feedbackSession.nickName?.isNotEmpty() == true && feedbackSession.nickName.length > 6) feedbackSession.nickName.substring(0, 6) + "..." else feedbackSession.nickName

        viewHolder.akeyView.text = if (feedbackSession.akeyId?.isNotEmpty() == true && feedbackSession.akeyId.length > 8) feedbackSession.akeyId.substring(0, 8) + "..." else feedbackSession.akeyId
        viewHolder.contentView.text = if (isChoose) "" else feedbackSession.content
        viewHolder.timeView.text = if (!isChoose) DateUtils.getDisplayTime(activity, sessions[position].premierTime.toString()) else ""

        // The listener keeps the position from bind time, so it points at the right session only
        // while the list stays unchanged between rebinds.
        viewHolder.item.setOnClickListener { onItemClick(position, it) }
        viewHolder.popView.setImageDrawable(activity.getDrawable(if (navToBot) R.drawable.circle_grey else R.drawable.circle_red))
        // The dot shows only for a positive unread count; a count of zero or below hides it.
        viewHolder.popView.visibility = if (sessions[position].unread <= 0) View.GONE else View.VISIBLE
        GlideImageManager.getInstance().displayAccountAvatar(feedbackSession.photo_original_key,viewHolder.headView)
    }

    override fun onCreateViewHolder(viewGroup: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(activity).inflate(R.layout.feedback_session_item, viewGroup, false)
        return SessionViewHolder(view)
    }

    private fun onItemClick(position: Int, view: View) {
        if (isChoose) {
            val list = ArrayList<String>()
            list.add(sessions[position].with)
            activity.chooseFinish(list)
        } else {

            GardeRexUtils.startChatActivity(activity, sessions[position].with, null, "feedback", null)
        }
    }

    inner class SessionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headView = view.findViewById<ImageView>(R.id.head_img)
        val nameView = view.findViewById<TextView>(R.id.name)
        val akeyView = view.findViewById<TextView>(R.id.akey)
        val contentView = view.findViewById<EmojiconTextView>(R.id.content)
        val timeView = view.findViewById<TextView>(R.id.time)
        val popView = view.findViewById<ImageView>(R.id.pop)
        val item = view.findViewById<View>(R.id.item)
    }
}
