/*
 * Lists the file and folder entries of one chat message in a RecyclerView. Each row shows an icon,
 * name, size, time, a sender line and, in choose mode, a selection mark. The sender line depends
 * on chatMessage. In group chats the sender is looked up among the group's members, and in other
 * chats among the user's contacts. Selection lives on each item's isSelect flag. The caller flips
 * that flag and then calls notifyItemChanged(item), which keeps selectedCount in step.
 * enterChooseMode and exitChooseMode reset the count to zero and rebind every row.
 */
package im.ui.view

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.FolderPreviewItem
import ak.im.module.Group
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ResourceUtils
import views.ViewUtils

class FolderPreviewAdapter(
    private val context: Context,
    private val list: MutableList<FolderPreviewItem>,
    val chatMessage: ChatMessage
) : RecyclerView.Adapter<FolderPreviewAdapter.FolderPreviewViewHolder>() {

    /**
     * This flag is only read here. While it is false, a file the user sent in a one-to-one chat
     * reads as file_from_me instead of naming the recipient.
     */
    private var contactNameEnabled = false

    var isSelectMode = false

    var mClickListener: View.OnClickListener? = null

    /**
     * The count is kept up by notifyItemChanged step by step rather than recounted from the list.
     * It is set to zero when choose mode is entered or left, but the items' isSelect flags are not
     * cleared at that point.
     */
    var selectedCount = 0

    /**
     * notifyDataSetChanged rebinds every row, so each row's select icon is shown or hidden to
     * match the new mode.
     */
    fun enterChooseMode() {
        isSelectMode = true
        selectedCount = 0
        notifyDataSetChanged()
    }

    fun exitChooseMode() {
        isSelectMode = false
        selectedCount = 0
        notifyDataSetChanged()
    }

    override fun getItemCount(): Int {
        return list.size
    }


    /**
     * Call this once after each change to item.isSelect. The count goes up when the item is now
     * selected and down otherwise, never below zero. indexOf compares by equals. An item not in
     * the list still changes the count but refreshes no row.
     */
    fun notifyItemChanged(item: FolderPreviewItem) {
        val index = list.indexOf(item)
        if (item.isSelect) {
            selectedCount++

        } else {
            if (selectedCount > 0) {
                selectedCount--
            }
        }
        if (index >= 0) {
            this@FolderPreviewAdapter.notifyItemRangeChanged(index, 1)
        }
    }

    /**
     * removeAll drops every list element equal to one in willRemove, and then all rows are
     * rebound.
     */
    fun removeSelectedItems(willRemove: ArrayList<FolderPreviewItem>) {
        list.removeAll(willRemove)
        notifyDataSetChanged()
    }

    /**
     * Builds a new list, in adapter order, from the isSelect flags themselves and not from
     * selectedCount.
     */
    fun selectedItems(): ArrayList<FolderPreviewItem> {
        val selectedList = ArrayList<FolderPreviewItem>()
        for (item in list) {
            if (item.isSelect) {
                selectedList.add(item)
            }
        }
        return selectedList
    }

    override fun onBindViewHolder(holder: FolderPreviewViewHolder, position: Int) {
        val item: FolderPreviewItem = list[position]
        // The listener and tag are set on every bind because a recycled holder may now show a
        // different item. The item is tagged on the row root, while the listener sits on the
        // file_view child.
        holder.fileView?.setOnClickListener(mClickListener)
        holder.itemView.tag = item
        holder.fileTime!!.text = DateUtils.getDisplayTime(context, item.timestamp.toString())
        val userMe = UserManager.getInstance().getUserMe()

        val from = item.from
        // Keeps the part before the first "@". For example, "alice@host" becomes "alice".
        // dropLastWhile only strips trailing empty pieces, and a value with no "@" is kept whole.
        val fromName: String = from.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
        // The text is cleared first, so a recycled row shows nothing rather than an old sender
        // when the group or member lookup fails.
        if ("group" == chatMessage.chatType) {
            ViewUtils.visible(holder.fileFrom)
            holder.fileFrom!!.text = ""
            val group: Group? = GroupManager.getInstance().getGroupBySimpleName(
                chatMessage.with.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            )
            if (group != null) {
                if (fromName.equals(userMe.name)) {
                    holder.fileFrom!!.text = ResourceUtils.getString(context, R.string.file_from_me)
                } else {
                    val groupMember = group.getMemberByName(fromName)
                    if (groupMember != null) {
                        holder.fileFrom!!.text =
                            String.format(
                                ResourceUtils.getString(context, R.string.file_from_user),
                                groupMember.getDisplayName()
                            )
                    }
                }
            }
        } else {
            // from2 is the name of the chat partner. When it equals the user's own name, the
            // sender line is hidden altogether.
            val from2 = chatMessage.with.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
            if (from2.equals(userMe.name)) {
                ViewUtils.gone(holder.fileFrom)
            } else {
                ViewUtils.visible(holder.fileFrom)
                // The user sent this file. With contactNameEnabled set, the line names the
                // recipient contact using file_send_user, or is left empty if that contact is not
                // found. Otherwise it shows file_from_me.
                if (fromName.equals(userMe.name)) {
                    if (contactNameEnabled) {
                        val toName: String =
                            chatMessage.with.split("@".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()[0]
                        val toUser = UserManager.getInstance().getUserIncontacters(toName)
                        if (toUser != null) {
                            holder.fileFrom!!.text =
                                String.format(
                                    ResourceUtils.getString(
                                        context,
                                        R.string.file_send_user
                                    ),
                                    toUser.getDisplayName()
                                )
                        } else {
                            holder.fileFrom!!.text = ""
                        }
                    } else {
                        holder.fileFrom!!.text = ResourceUtils.getString(context, R.string.file_from_me)
                    }
                } else {
                    val fromUser = UserManager.getInstance().getUserIncontacters(fromName)
                    if (fromUser != null) {
                        holder.fileFrom!!.text =
                            String.format(
                                ResourceUtils.getString(
                                    context,
                                    R.string.file_from_user
                                ),
                                fromUser.getDisplayName()
                            )
                    } else {
                        // The text is cleared so a recycled row does not keep the previous
                        // sender's name when this sender is not a contact.
                        holder.fileFrom!!.text = ""
                    }
                }
            }
        }


        // The mark reflects item.isSelect only in choose mode. Outside choose mode it is hidden
        // whatever the flag says.
        if (isSelectMode) {
            ViewUtils.visible(holder.select)
            if (item.isSelect) {
                holder.select!!.setImageResource(R.drawable.ic_user_selected)
            } else {
                holder.select!!.setImageResource(R.drawable.ic_user_unselect)
            }
        } else {
            ViewUtils.gone(holder.select)
        }

        // For folders, the size text is still filled in but the view is hidden. Files get an icon
        // chosen by FileUtil.getImageResId from item.type, and their size is shown.
        if (item.isFolder) {
            GlideImageManager.getInstance().displayResourceImage(
                holder.fileIcon,
                R.drawable.icon_file_folder
            )
            if (holder.fileSize != null) {
                holder.fileSize!!.text = FileUtil.longSizeToStr(item.size)
            }
            ViewUtils.gone(holder.fileSize)
        } else {
            GlideImageManager.getInstance().displayResourceImage(
                holder.fileIcon,
                FileUtil.getImageResId(
                    item.type
                )
            )
            if (holder.fileSize != null) {
                holder.fileSize!!.text = FileUtil.longSizeToStr(item.size)
            }
            ViewUtils.visible(holder.fileSize)
        }

        if (holder.fileName != null) {
            holder.fileName!!.text = item.getFileName()
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FolderPreviewViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.folder_preview_item, parent, false)
        return FolderPreviewViewHolder(view)
    }

    inner class FolderPreviewViewHolder(itView: View) :
        RecyclerView.ViewHolder(itView) {
        var select: ImageView? = itView.findViewById<View>(R.id.select_img) as ImageView?
        var fileIcon: ImageView? = itView.findViewById<View>(R.id.file_icon_img) as ImageView?
        var fileName: TextView? = itView.findViewById<View>(R.id.file_name) as TextView?
        var fileFrom: TextView? = itView.findViewById<View>(R.id.file_from) as TextView?
        var fileSize: TextView? = itView.findViewById<View>(R.id.file_size) as TextView?
        var fileTime: TextView? = itView.findViewById<View>(R.id.file_time) as TextView?
        var fileView: View? = itView.findViewById(R.id.file_view)
    }

    /** Sets what a tap on a row does; the row's view carries its FolderPreviewItem as tag. */
    fun setMClickListener(listener: (View) -> Unit) {
        mClickListener = View.OnClickListener(listener)
    }
}
