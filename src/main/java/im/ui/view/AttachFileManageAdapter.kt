/*
 * Binds a list of chat messages to rows of a file-management list, one row per message, showing an
 * icon, a title, a sender line, a time, a size and a download state. getView fills the sender line
 * according to the chat type and the rest of the row according to the message type. It reuses
 * inflated rows through a ViewHolder kept in the view tag. The message list and the selection map
 * come from the caller and are changed in place, while checkedPositions is grown in
 * notifyDataSetChanged before each refresh. One click listener and one long-click listener are set
 * on the adapter and attached to every row, and the row tags tell the rows apart.
 */
package im.ui.view

import app.im.R
import ak.im.module.ChatMessage
import ak.im.module.IMMessage
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.ChatDataUtils
import ak.im.utils.ExpressionUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.TimeUtil
import listener.ItemClickListener
import views.ViewUtils

import android.content.Context
import android.text.TextUtils
import android.util.SparseBooleanArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.ms.square.android.expandabletextview.ExpandableTextView

/**
 * The list and the selection map are the caller's own objects, held by reference, so removals from
 * the list and clearing of the map are seen by the caller too.
 */
class AttachFileManageAdapter(
    private val context: Context,
    private val list: MutableList<ChatMessage>,
    private val mSelectedChatMsgs: HashMap<String, ChatMessage>
) : BaseAdapter() {
    /**
     * Set through setClickListener and attached to a row's fileView only inside getView, so rows
     * already on screen keep their old listener until they are bound again.
     */
    private var clickListener: ItemClickListener? = null
    private val inflater: LayoutInflater
    /**
     * When true, getView shows the select icon on each row and marks the rows whose unique id is a
     * key of mSelectedChatMsgs.
     */
    private var needShowSelect = false
    private var longClickListener: View.OnLongClickListener? = null
    /**
     * Read only for single chats whose sender is me: true shows the recipient's name, false shows
     * the "from me" text.
     */
    private var showSendTo = false

    // collapsed state of each item's ExpandableTextView
    private val checkedPositions: SparseBooleanArray
    private val logTag = "AttachFileManageAdapter"

    init {
        checkedPositions = SparseBooleanArray(list.size)
        for (i in 0..<checkedPositions.size()) {
            checkedPositions.put(i, true)
        }
        inflater = LayoutInflater.from(context)
    }

    /**
     * Holds a row's child views so a recycled row skips the findViewById lookups. Any of them is
     * null when the layout has no view with that id, which is why getView checks each one before
     * use. fileDownloadState, progressBar and progressShow can be read from outside the module,
     * but can only be set within it.
     */
    inner class ViewHolder {
        internal var select: ImageView? = null
        internal var fileIcon: ImageView? = null
        internal var fileName: ExpandableTextView? = null
        internal var fileFrom: TextView? = null
        var fileDownloadState: TextView? = null
            internal set
        internal var fileSize: TextView? = null
        internal var fileTime: TextView? = null
        internal var fileReadStatus: TextView? = null
        var progressBar: ProgressBar? = null
            internal set
        var progressShow: TextView? = null
            internal set
        internal var downloadPLayout: View? = null
        internal var fileView: View? = null
    }

    /**
     * 加载名片头像
     */
    private fun loadCardAvatar(cardInfo: IMMessage.CardInfo?, imageView: ImageView?) {
        // Both arguments are required; when either is null the method only logs a warning and
        // leaves the image as it was.
        if (imageView == null || cardInfo == null) {
            Log.w(
                logTag,
                "some var is null set card avatarUrl failed,card:" + cardInfo
            )
            return
        }

        // With no avatar URL a default icon is chosen. A single card looks the user up by name and
        // gets the female icon only when the gender is exactly "Female", otherwise the male icon,
        // including when the user is not found. A group card gets the group icon, and any other
        // card type leaves the image untouched.
        if (TextUtils.isEmpty(cardInfo.avatarUrl)) {
            if ("single" == cardInfo.cardType) {
                val contactsUser = UserManager.getInstance().getUserInfoByName(cardInfo.name, true, false)
                if (contactsUser != null && ("Female" == contactsUser.getGender())) {
                    imageView.setImageResource(GlideImageManager.getInstance().getFemaleDefaultIcon())
                } else {
                    imageView.setImageResource(GlideImageManager.getInstance().getMaleDefaultIcon())
                }
            } else if ("group" == cardInfo.cardType) {
                imageView.setImageResource(
                    GlideImageManager.getInstance().getGroupDefaultIcon()
                )
            }
        } else {
            // With a URL, loading is handed to GlideImageManager together with the card type and
            // name.
            GlideImageManager.getInstance().displayAvatar(
                cardInfo.cardType,
                cardInfo.avatarUrl,
                imageView,
                cardInfo.name
            )
        }
    }

    override fun getCount(): Int {
        return list.size
    }

    override fun getItem(position: Int): Any {
        return list[position]
    }

    /**
     * Returns the adapter's own mutable list, not a copy. Changes made through it should be
     * followed by notifyDataSetChanged so that checkedPositions gains entries for the new rows.
     */
    fun getList(): List<ChatMessage>? {
        return list
    }

    /**
     * Ids are positions, so a message's id changes when rows above it are removed.
     */
    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View? {
        val holder: ViewHolder
        var v = convertView // may be a history convertView, so clear all field.
        val message = list[position]

        // Only a fresh row inflates the layout and looks up its children; a recycled row gets its
        // ViewHolder back from the tag set below.
        if (convertView == null) {
            holder = ViewHolder()

            v = inflater.inflate(R.layout.attach_file_manage_item, null)
            holder.select = if ((v != null))
                v.findViewById<View?>(R.id.select_img) as ImageView?
            else
                null
            holder.fileIcon = v.findViewById<View?>(R.id.file_icon_img) as ImageView?
            holder.fileName = v.findViewById<View?>(R.id.file_name) as ExpandableTextView?
            holder.fileFrom = v.findViewById<View?>(R.id.file_from) as TextView?
            holder.fileDownloadState =
                v.findViewById<View?>(R.id.file_download_state) as TextView?
            holder.fileSize = v.findViewById<View?>(R.id.file_size) as TextView?
            holder.fileReadStatus = v.findViewById<View?>(R.id.only_read_status) as TextView?
            holder.fileTime = v.findViewById<View?>(R.id.file_time) as TextView?
            holder.progressBar = v.findViewById<View?>(R.id.download_progress) as ProgressBar?
            holder.progressShow =
                v.findViewById<View?>(R.id.download_progress_txt) as TextView?
            holder.downloadPLayout =
                v.findViewById<View?>(R.id.download_progress_layout)
            holder.fileView = v.findViewById<View?>(R.id.file_view)

            v.tag = holder
        } else {
            holder = v?.getTag() as ViewHolder
        }

        // A recycled row still shows the previous message's state, so the read marker and the
        // progress views are reset here, and each branch below turns on only what it needs.
        ViewUtils.gone(holder.fileReadStatus)
        if (holder.progressBar != null) {
            holder.progressBar!!.setProgress(0)
        }
        if (holder.progressShow != null) {
            holder.progressShow!!.text = "0"
        }
        ViewUtils.gone(holder.progressBar)
        ViewUtils.gone(holder.progressShow)

        // show time
        if (holder.fileTime != null) {
            val dispName = TimeUtil.getDisplayTime(context, message.getTimestamp())
            holder.fileTime!!.text = dispName
        }

        val contactsManager = UserManager.getInstance()
        val userMe = contactsManager.getUserMe()
        val to = message.getWith()
        val from = message.getFrom()

        // The bare user name is the part before the first "@": "alice@host" splits to ["alice",
        // "host"], so fromMe becomes "alice". dropLastWhile only removes trailing empty pieces, so
        // "alice@" also gives "alice".
        val tos: MutableList<String?> =
            from.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                .toMutableList()
        val fromMe = tos[0]
        // In a single chat the sender line is hidden when the bare name from getWith equals my own
        // name.
        if (("single" == message.getChatType())) { // single chat
            val toDests: MutableList<String?> =
                to.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                    .toMutableList()
            val toDest = toDests[0]
            if (toDest == userMe.getName()) {
                // the other side of the chat is me, no sender line
                ViewUtils.gone(holder.fileFrom)
            } else {
                ViewUtils.visible(holder.fileFrom)
                // For my own messages the line shows the recipient when showSendTo is set, or the
                // "from me" text otherwise. For other senders it shows the sender's contact
                // display name, and is emptied when that name is not among the contacts.
                if (fromMe == userMe.getName()) {
                    if (showSendTo) {
                        val tos2: MutableList<String?> =
                            to.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                                .toMutableList()
                        val toUser =
                            UserManager.getInstance().getUserIncontacters(tos2[0])

                        if (toUser != null && holder.fileFrom != null) {
                            val showFileFrom = ResourceUtils.getString(
                                context,
                                R.string.file_send_user
                            )
                            holder.fileFrom!!.text =
                                String.format(showFileFrom, toUser.getDisplayName())
                        } else {
                            if (holder.fileFrom != null) holder.fileFrom!!.text = ""
                        }
                    } else if (holder.fileFrom != null) {
                        holder.fileFrom!!.text =
                            ResourceUtils.getString(context, R.string.file_from_me)
                    }
                } else {
                    val fromUserIsUser =
                        UserManager.getInstance().getUserIncontacters(fromMe)

                    if (fromUserIsUser != null && holder.fileFrom != null) {
                        val showFileFrom = ResourceUtils.getString(
                            context,
                            R.string.file_from_user
                        )
                        holder.fileFrom!!.text =
                            String.format(showFileFrom, fromUserIsUser.getDisplayName())
                    } else {
                        if (holder.fileFrom != null) holder.fileFrom!!.text = ""
                    }
                }
            }

        } else if (("group" == message.getChatType())) {
            // In a group chat the bare name from getWith is looked up as the group's simple name;
            // if no such group is known, the sender line stays visible but empty.
            ViewUtils.visible(holder.fileFrom)
            val groupManager = GroupManager.getInstance()
            val groups: MutableList<String?> =
                to.split("@".toRegex()).dropLastWhile { it.isEmpty() }
                    .toMutableList()
            val tmpGroup = groupManager.getGroupBySimpleName(groups[0])
            if (tmpGroup != null) {
                if (fromMe == userMe.getName()) {
                    if (holder.fileFrom != null) {
                        holder.fileFrom!!.text =
                            ResourceUtils.getString(context, R.string.file_from_me)
                    }
                } else {
                    // The sender's name is taken from the group member first, then from the
                    // general user info. If both miss, the format still runs with a single space,
                    // so the label appears without a name.
                    val fromUser = tmpGroup.getMemberByName(fromMe)
                    if (fromUser != null) {
                        if (holder.fileFrom != null) {
                            val showFileFrom = ResourceUtils.getString(
                                context,
                                R.string.file_from_user
                            )
                            holder.fileFrom!!.text =
                                String.format(showFileFrom, fromUser.getDisplayName())
                        }
                    } else {
                        val fromUserInfo = UserManager.getInstance().getUserInfoByName(fromMe)
                        if (fromUserInfo != null) {
                            if (holder.fileFrom != null) {
                                val showFileFrom = ResourceUtils.getString(
                                    context,
                                    R.string.file_from_user
                                )
                                holder.fileFrom!!.text =
                                    String.format(showFileFrom, fromUserInfo.getDisplayName())
                            }
                        } else {
                            if (holder.fileFrom != null) {
                                val showFileFrom = ResourceUtils.getString(
                                    context,
                                    R.string.file_from_user
                                )
                                holder.fileFrom!!.text = String.format(showFileFrom, " ")
                            }
                        }
                    }
                }
            } else {
                holder.fileFrom?.text = ""
            }
        } else {
            // Any other chat type only logs a warning, and fileFrom is not touched for this row.
            Log.w(logTag, "error.msgType is not single or group.")
        }

        // Becomes the title in the attachment branch: the audio length, the image size, a fixed
        // video text, or the folder or file name for other types.
        var mediaMsg: kotlin.String? = ""

        val messageType = message.getType()
        val attach = message.getAttachment()

        // This branch takes every non-text message that has an attachment, whatever its type. The
        // card, articles and webpage branches further down are therefore reached only when
        // getAttachment returns null.
        if (("text" != messageType) && attach != null) {
            when (messageType) {
                "audio" -> {
                    if (holder.fileIcon != null) {
                        holder.fileIcon!!.setImageResource(
                            R.drawable.icon_file_music
                        )
                    }
                    mediaMsg = ResourceUtils.getString(context, R.string.audio_msg_x)
                    // The string resource is used as a format pattern and filled with
                    // getAudioLength.
                    mediaMsg = String.format(mediaMsg, attach.getAudioLength())
                }

                "image" -> {
                    // The width and height are passed to the resource lookup as format arguments.
                    mediaMsg = ResourceUtils.getString(
                        context,
                        R.string.img_msg_x,
                        attach.getWidth(),
                        attach.getHeight()
                    )
                }

                "video" -> {
                    mediaMsg = ResourceUtils.getString(context, R.string.video_msg_x)
                }

                else -> {
                    // For any other type, a directory message shows its folder name. A file whose
                    // name is null or empty shows the fallback text.
                    if (message.isDirectory()) {
                        mediaMsg = attach.getFolderName()
                    } else {
                        mediaMsg = if (!TextUtils.isEmpty(attach.getFilename())) {
                            attach.getFilename()
                        } else {
                            ResourceUtils.getString(
                                context,
                                R.string.cant_get_file_name
                            )
                        }
                    }
                }
            }

            // refresh fileIcon
            GlideImageManager.getInstance().refreshFileIcon(message, holder.fileIcon, false)

            if (holder.fileName != null) {
                // checkedPositions and position are passed so the ExpandableTextView can restore
                // this row's collapsed or expanded state after the row is recycled.
                holder.fileName!!.setText(mediaMsg, checkedPositions, position)
            }

            // Only the exact status strings "undownload" and "download" show a label, each with
            // its own text and colour; any other status hides the label.
            if ("undownload" == attach.getFileStatus()) {
                if (holder.fileDownloadState != null) {
                    holder.fileDownloadState!!.text =
                        ResourceUtils.getString(context, R.string.file_undownload)
                }
                if (holder.fileDownloadState != null) {
                    holder.fileDownloadState!!.setTextColor(
                        context.resources.getColor(
                            R.color.un_download
                        )
                    )
                }
                ViewUtils.visible(holder.fileDownloadState)
            } else if ("download" == attach.getFileStatus()) {
                if (holder.fileDownloadState != null) {
                    holder.fileDownloadState!!.text = ResourceUtils.getString(
                        context,
                        R.string.file_downloaded
                    )
                }
                if (holder.fileDownloadState != null) {
                    holder.fileDownloadState!!.setTextColor(
                        context.resources.getColor(R.color.had_download)
                    )
                }
                ViewUtils.visible(holder.fileDownloadState)
            } else {
                ViewUtils.gone(holder.fileDownloadState)
            }

            // file size
            ViewUtils.visible(holder.fileSize)
            // Only a null size switches to the fallback text; an empty string is shown as it is.
            if (attach.getFileSize() != null) {
                if (holder.fileSize != null) {
                    holder.fileSize!!.text = attach.getFileSize()
                }
            } else {
                if (holder.fileSize != null) {
                    holder.fileSize!!.text =
                        ResourceUtils.getString(context, R.string.cant_get_file_size)
                }
            }
            // The read-only marker is shown only for attachments flagged read-only, undoing the
            // reset made at the top of this method.
            holder.fileReadStatus?.let {
                it.visibility = if (attach.isReadOnly()) View.VISIBLE else View.GONE
            }
        } else if (("text" == messageType)) {
            // show msg text
            ViewUtils.gone(holder.fileSize)
            // Text rows reuse the download-state label to show the text-message label in gray, and
            // hide the size line.
            ViewUtils.visible(holder.fileDownloadState)

            if (holder.fileDownloadState != null) {
                holder.fileDownloadState!!.text =
                    ResourceUtils.getString(context, R.string.msg_txt)
            }
            if (holder.fileDownloadState != null) {
                holder.fileDownloadState!!.setTextColor(
                    context.resources.getColor(R.color.gray)
                )
            }
            if (holder.fileName != null) {
                holder.fileName!!.setText(
                    ExpressionUtil.getExpressionString(
                        parent.context,
                        message.getContent(), 60
                    ), checkedPositions, position
                )
            }

            if (holder.fileIcon != null) {
                holder.fileIcon!!.setImageResource(R.drawable.icon_file_docu)
            }
        } else if (("card" == messageType)) {
            // Card rows reuse fileFrom for the card's akeyId instead of a sender and hide it when
            // the akeyId is empty. The card avatar becomes the row icon.
            ViewUtils.gone(holder.fileSize)
            ViewUtils.visible(holder.fileFrom)
            ViewUtils.visible(holder.fileDownloadState)
            if (holder.fileDownloadState != null) {
                holder.fileDownloadState!!.text =
                    ResourceUtils.getString(context, R.string.card_msg)
            }
            if (holder.fileDownloadState != null) {
                holder.fileDownloadState!!.setTextColor(
                    context.resources.getColor(R.color.gray)
                )
            }
            val cardInfo = message.getCardInfo()
            if (holder.fileName != null) {
                holder.fileName!!.setText(cardInfo.nickname, checkedPositions, position)
            }
            if (!ChatDataUtils.isEmptyString(cardInfo.akeyId)) {
                if (holder.fileFrom != null) {
                    holder.fileFrom!!.text = cardInfo.akeyId
                }
            } else {
                ViewUtils.gone(holder.fileFrom)
            }
            loadCardAvatar(cardInfo, holder.fileIcon)
        } else if ("articles" == messageType) {
            // Article rows show the article title and load the article image with image_loading as
            // the placeholder. fileFrom keeps whatever the chat-type step above set.
            ViewUtils.gone(holder.fileSize)
            if (holder.fileName != null) {
                holder.fileName!!.setText(
                    message.getArticleTitle(),
                    checkedPositions,
                    position
                )
            }
            ViewUtils.visible(holder.fileDownloadState)
            if (holder.fileDownloadState != null) {
                holder.fileDownloadState!!.text = ResourceUtils.getString(
                    context,
                    R.string.channel_article
                )
            }
            if (holder.fileDownloadState != null) {
                holder.fileDownloadState!!.setTextColor(
                    context.resources.getColor(R.color.gray)
                )
            }

            GlideImageManager.getInstance().displayImage(
                message.getArticleImg(),
                R.color.image_loading,
                holder.fileIcon
            )
        } else if (("webpage" == messageType)) {
            // Webpage rows hide the download state and reuse fileSize for the share label. When
            // the share info is null, the title is empty and the icon is not reloaded.
            val webpageMessage = message.getShareInfo()
            val title: String
            ViewUtils.gone(holder.fileDownloadState)
            if (webpageMessage != null) {
                title = webpageMessage.getTitle()
                GlideImageManager.getInstance().displayImage(
                    webpageMessage.getWebLogoUrl(),
                    R.color.image_loading,
                    holder.fileIcon
                )
            } else {
                title = ""
            }
            holder.fileName?.setText(title, checkedPositions, position)
            ViewUtils.visible(holder.fileSize)
            holder.fileSize?.setText(ResourceUtils.getString(context, R.string.share_web))
        }

        holder.fileIcon?.let {
            // Applied after every branch, so the scale type is the same for each row whatever type
            // the recycled row showed before.
            it.scaleType = ImageView.ScaleType.FIT_XY
        }

        // need show select or not
        if (needShowSelect) {
            // The icon reflects whether the message's unique id is a key of the shared selection
            // map at bind time, so a change to the map shows only after the next refresh.
            ViewUtils.visible(holder.select)
            if (mSelectedChatMsgs.containsKey(message.getUniqueId())) {
                if (holder.select != null) {
                    holder.select!!.setImageResource(
                        R.drawable.ic_user_selected
                    )
                }
            } else {
                if (holder.select != null) {
                    holder.select!!.setImageResource(
                        R.drawable.ic_user_unselect
                    )
                }
            }
        } else {
            ViewUtils.gone(holder.select)
        }

        // The listeners are set again on every bind because a recycled row may have belonged to
        // another message.
        if (holder.fileView != null) {
            holder.fileView!!.setOnClickListener(clickListener)
        }
        if (holder.fileView != null) {
            holder.fileView!!.setOnLongClickListener(longClickListener)
        }
        if (holder.fileView != null) {
            // One listener instance serves every row. The plain tag carries the position and the
            // R.id.position key carries the ChatMessage itself, which lets the listener tell rows
            // apart.
            holder.fileView!!.tag = position
        }
        if (holder.fileView != null) {
            holder.fileView!!.setTag(R.id.position, message)
        }

        return v
    }

    /**
     * Returns the same map passed to the constructor, so edits through it change the adapter's
     * selection.
     */
    fun getmSelectedChatMsgs(): HashMap<String, ChatMessage> {
        return mSelectedChatMsgs
    }

    fun isNeedShowSelect(): Boolean {
        return needShowSelect
    }

    override fun notifyDataSetChanged() {
        // Adds true entries for the keys from the current entry count up to the list size. For
        // example, 3 entries and 5 messages add keys 3 and 4. This relies on the existing keys
        // being 0 to curSize-1, and a shorter list leaves its extra entries in place.
        var curSize = checkedPositions.size()
        val itemSize = list.size
        if (curSize != itemSize) {
            if (curSize < itemSize) { // add item
                while (curSize < itemSize) {
                    checkedPositions.put(curSize, true)
                    curSize++
                }
            }
        }

        // The array is grown before the super call so that rows rebuilt by the refresh already
        // find their key.
        super.notifyDataSetChanged()
    }

    /**
     * Removes only the first message whose unique id matches, and does nothing when none matches.
     * It neither calls notifyDataSetChanged nor trims checkedPositions, so the caller must refresh
     * afterwards.
     */
    fun removeMessageByUid(uid: String) {
        if (TextUtils.isEmpty(uid)) {
            Log.w(logTag, "uid is null")
            return
        }

        for (imMessage in list) {
            if (uid == imMessage.getUniqueId()) {
                list.remove(imMessage)
                // The break ends the for-each right after the removal; continuing to iterate a
                // standard list after changing it would throw ConcurrentModificationException.
                break
            }
        }
    }

    fun setClickListener(clickListener: ItemClickListener) {
        this.clickListener = clickListener
    }

    fun setLongClickListener(l: View.OnLongClickListener) {
        this.longClickListener = l
    }

    /**
     * Turning selection mode on or off always empties the shared selection map, which the caller
     * also sees.
     */
    fun setNeedShowSelect(isNeedShow: Boolean) {
        this.needShowSelect = isNeedShow
        mSelectedChatMsgs.clear()
    }

    fun setShowSendTo(showSendTo: Boolean) {
        // Takes effect only when rows are bound again, for example after notifyDataSetChanged.
        this.showSendTo = showSendTo
    }
}
