/*
 * Binds a list of user names to avatar-and-nickname rows, looking each name up through UserManager
 * every time a row is bound. A single avatar listener is shared by all rows, and each avatar's tag
 * holds the user info looked up for its row, so the listener can tell which user was tapped.
 */
package app.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager

/**
 * @explain 用户列表的适配器
 */
class UserListAdapter(private val mContext: Context, private val mUserNameList: List<String>, val showName: Boolean = true) : RecyclerView.Adapter<UserListAdapter.UserViewHolder>() {

    /**
     * 头像点击跳转
     */
    private var avatarClickListener: View.OnClickListener? = null

    /**
     * The manager instance is fetched once, when the adapter is built, and reused for every bind.
     */
    val userManger: UserManager = UserManager.getInstance()

    override fun getItemCount(): Int {
        return mUserNameList.size
    }

    /**
     * 设置头像点击事件
     */
    fun setAvatarOnClickListener(onClickListener: View.OnClickListener) {
        this.avatarClickListener = onClickListener
    }

    override fun onBindViewHolder(holder: UserViewHolder, position: Int) {
        // When the lookup returns null, displayUserAvatar receives a null name and the nickname
        // text is set to null.
        val userInfo = userManger.getUserInfoByName(mUserNameList[position])
        //展示头像
        GlideImageManager.getInstance().displayUserAvatar(userInfo?.name,
                holder.ivAvatar)
        holder.tvName.text = userInfo?.nickName
        //绑定头像上对应的原始信息
        holder.ivAvatar.tag = userInfo
        // This stays null until setAvatarOnClickListener is called, and rows bound before then
        // keep no listener.
        holder.ivAvatar.setOnClickListener(avatarClickListener)
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): UserViewHolder {

        val inflate = LayoutInflater.from(mContext).inflate(R.layout.item_cc_user, parent,
                false)
        return UserViewHolder(inflate)
    }

    class UserViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        val ivAvatar: ImageView = itemView.findViewById(R.id.iv_avatar)
        val tvName: TextView = itemView.findViewById(R.id.tv_name)
    }
}
