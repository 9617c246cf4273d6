/*
 * Binds a list of users to rows of simple_user_item, showing the display name, the name and the
 * avatar. A tap is handed to the owning BlockedUsersFragment through moreFun, with the user and
 * its current position. A null list counts as empty.
 */
package app.blocklist

import ak.im.module.User
import ak.im.sdk.manager.GlideImageManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R

/**
 * The blocked users, one row each; tapping a row offers to unblock the user.
 */
class BlockedUserAdapter(private val fragment: BlockedUsersFragment, val userList: ArrayList<User>?) :
    RecyclerView.Adapter<BlockedUserAdapter.UserHolder>() {

    class UserHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val nickView: TextView = itemView.findViewById(R.id.tv_nick)
        val orgView: TextView = itemView.findViewById(R.id.tv_org)
        val avatarView: ImageView = itemView.findViewById(R.id.iv_avatar)
    }

    override fun getItemCount(): Int = userList?.size ?: 0

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): UserHolder =
        UserHolder(LayoutInflater.from(parent.context).inflate(R.layout.simple_user_item, parent, false))

    override fun onBindViewHolder(holder: UserHolder, position: Int) {
        // The list is non-null here, because with a null list the item count is 0 and no row is
        // bound.
        val user = userList!![position]
        holder.nickView.text = user.displayName
        holder.orgView.text = user.name
        GlideImageManager.getInstance().displayUserAvatar(user, holder.avatarView)
        holder.itemView.setOnClickListener {
            // The position is read when the row is tapped, not when it is bound, so it stays right
            // after rows are removed or moved; a tap on a row with NO_POSITION is ignored.
            val at = holder.adapterPosition
            if (at != RecyclerView.NO_POSITION) fragment.moreFun(userList[at], at)
        }
    }
}
