/*
 * Shows a horizontal strip of user avatars, capped at maxCount, and while the list is below that
 * cap it adds one extra slot after the last user that acts as an add button. The adapter edits
 * mList directly and then calls a RecyclerView notify method, so the count and the bound rows
 * match the list. Click listeners are set from outside. Each user view carries its User in its
 * tag, so one shared listener can tell which user was tapped.
 */
package app.ui.adapter

import app.im.R
import ak.im.module.User
import ak.im.sdk.manager.GlideImageManager
import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import views.ViewUtils

/**
 * mList is the caller's own list object, so every add or remove made here is also visible to the
 * caller.
 */
class UserAvatarAdapter(
    mContext: Context, val mList: MutableList<User>, private val maxCount: Int,
    private val showName: Boolean = false
) :
    RecyclerView.Adapter<UserAvatarAdapter.UserViewHolder>() {
    var deleteClick: View.OnClickListener? = null
    var addClick: View.OnClickListener? = null
    var checkInfo: View.OnClickListener? = null
    private var context: Context = mContext
    /**
     * When true, each user shows a minus badge wired to deleteClick, and the avatar is wired to
     * checkInfo. When false, both click listeners are removed.
     */
    var isEditingMode: Boolean = true
    /**
     * When set, the minus badge is hidden once only one user remains, so the last user cannot be
     * removed from the strip.
     */
    var forbiddenFirstBeDeleted: Boolean = false

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val iv: ImageView = itemView.findViewById(R.id.iv)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
        val minus: ImageView = itemView.findViewById(R.id.iv_minus)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserViewHolder {
        val view = LayoutInflater.from(context).inflate(
            R.layout.user_single_item, parent,
            false
        )
        return UserViewHolder(view)
    }

    /**
     * With maxCount 5 and 3 users there are 4 items, the last being the add slot. With 5 users
     * there are 5 items and no add slot.
     */
    override fun getItemCount(): Int {
        return if (mList.size < maxCount) {
            mList.size + 1
        } else {
            maxCount
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // While below maxCount, the slot after the last user is the add button
        if (maxCount > mList.size && position == mList.size) {
            GlideImageManager.getInstance().displayResourceImage(holder.iv, R.drawable.ic_workflow_add_user)
            ViewUtils.gone(holder.minus)
            ViewUtils.gone(holder.tvName)
            holder.iv.setOnClickListener(addClick)
            ViewUtils.visible(holder.iv)
        } else {
            val user: User = mList[position]
            GlideImageManager.getInstance().displayUserAvatar(user,holder.iv)
            if (showName) {
                ViewUtils.visible(holder.tvName)
                holder.tvName.text = user.nickName
            }
            if (isEditingMode) {
                ViewUtils.visible(holder.minus)
                holder.minus.setOnClickListener(deleteClick)
                // The tag carries the User so the shared delete and info listeners can find the
                // row's user without a position.
                holder.minus.tag = user
                holder.iv.setOnClickListener(checkInfo)
                holder.iv.tag = user
            } else {
                ViewUtils.gone(holder.minus)
                // Holders are recycled, so listeners left from an earlier editing-mode bind must
                // be cleared here.
                holder.minus.setOnClickListener(null)
                holder.iv.setOnClickListener(null)
            }
            if (mList.size == 1&&forbiddenFirstBeDeleted){
                ViewUtils.gone(holder.minus)
            }
        }

    }

    /**
     * Users past the cap are dropped silently. With maxCount 5, 4 users present and 3 offered,
     * only the first offered user is added.
     */
    fun addSomeUsers(users: List<User>) {
        for (user in users) {
            if (this.mList.size < maxCount)
                mList.add(user)
        }
        notifyDataSetChanged()
    }

    fun clearAllData(){
        mList.clear()
        notifyDataSetChanged()
    }

    /**
     * Has the same effect as clearAllData.
     */
    fun deleteAllUser(){
        mList.clear()
        notifyDataSetChanged()
    }

    /**
     * Finds the user with equals. If the user is absent, nothing is removed.
     */
    fun deleteItemByPosition(u: User) {
        val i=mList.indexOf(u)
        if (i>=0){
            mList.removeAt(i)
            // If the list was full before removal, for example 5 of 5, it now has 4 users and an
            // add slot, so itemCount is still 5 and the whole list is rebound to show that slot.
            // Otherwise one row is animated out.
            if (itemCount == maxCount) notifyDataSetChanged() else notifyItemRemoved(i)
        }
        if (forbiddenFirstBeDeleted) {
            // A full rebind lets onBindViewHolder hide the minus badge on a single remaining user.
            if (mList.size <= 2) {
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Returns at most maxCount names, in list order.
     */
    fun getCurrentUserNameList(): ArrayList<String> {
        val list = ArrayList<String>()
        for (user in mList) {
            list.add(user.name)
            if (maxCount == list.size)
                break
        }
        return list
    }

}
