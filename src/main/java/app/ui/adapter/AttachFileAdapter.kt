/*
 * Shows attachment rows from a shared list of TransmissionBean in one of two modes: upload mode
 * adds a trailing "+" tile and a delete icon on each row, and download mode shows only the rows.
 * Callers register click listeners through the TransmissionCallback overrides, and each row stores
 * its bean in a view tag so that one shared listener can tell rows apart. Progress arrives through
 * updateProgress, which moves a finished status on and redraws the matching row; addOneItem and
 * removeOneItem edit mList and notify the RecyclerView. isUpload and needShowDetails are read on
 * every count and bind, so rows already on screen keep their old look until they are bound again.
 */
package app.ui.adapter

import android.annotation.SuppressLint
import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.im.R
import ak.im.module.TransmissionBean
import ak.im.sdk.manager.GlideImageManager
import ak.im.utils.FileUtil
import ak.im.utils.Log
import views.ViewUtils
import callback.TransmissionCallback
import presenter.AttachDownloadPresenter
import presenter.UploadPresenter

class AttachFileAdapter(private val mContext: Context, val mList: ArrayList<TransmissionBean>) :
    RecyclerView.Adapter<AttachFileAdapter.AttachViewHolder>(), TransmissionCallback {

    var mUploadPresenter: UploadPresenter? = null
    var mDownloadPresenter: AttachDownloadPresenter? = null
    /**
     * When true, each row shows the checkDetails text, and in upload mode the "+" tile appears
     * only while the list is empty.
     */
    var needShowDetails = false
    private var removeClickListener: View.OnClickListener? = null
    private var addClickListener: View.OnClickListener? = null
    private var downloadClickListener: View.OnClickListener? = null
    private var fileClickListener: View.OnClickListener? = null
    /**
     * Chooses upload or download mode for counting, click wiring, margins and the thumbnail
     * source.
     */
    var isUpload = true

    /**
     * 找到该fileBean在list里面的位置
     */
    private fun indexOfItem(bean: TransmissionBean): Int {
        // Matches by id rather than by equality, so a different instance with the same id still
        // finds its row; returns -1 when nothing matches.
        mList.forEach {
            if (it.id == (bean.id)) {
                return mList.indexOf(it)
            }
        }
        return -1
    }

    /**
     * 文件是否正在传输
     */
    private fun isInProgress(bean: TransmissionBean): Boolean {
        val status = bean.status
        // Only statuses 2 and 6 count as moving, and only below 100; for example, status 2 at
        // progress 100 is shown as complete.
        return status == 2 && bean.progress < 100 ||
                status == 6 && bean.progress < 100
    }

    /**
     * 添加附件点击事件
     */
    override fun addAddFileClickListener(listener: View.OnClickListener) {
        addClickListener = listener
    }

    /**
     * 附件点击事件
     */
    override fun addFileClickListener(listener: View.OnClickListener) {
        fileClickListener = listener
    }

    override fun addOneItem(bean: TransmissionBean) {
        mList.add(bean)
        // A full refresh also rebinds the "+" tile, which always sits at index mList.size.
        notifyDataSetChanged()
    }

    /**
     * 移除附件点击事件
     */
    override fun addRemoveClickListener(listener: View.OnClickListener) {
        removeClickListener = listener
    }

    /**
     * 获取item数量
     */
    override fun getItemCount(): Int {
        // Upload mode reserves one extra slot for the "+" tile. With needShowDetails on, that slot
        // exists only when the list is empty: 3 beans give 3 and 0 beans give 1. Download mode
        // never adds it.
        return if (isUpload) {
            if (needShowDetails) {
                if (mList.size != 0) mList.size else mList.size + 1
            } else {
                mList.size + 1
            }
        } else {
            mList.size
        }
    }

    /**
     * 获取文件列表
     */
    override fun getList(): List<TransmissionBean> = mList

    /**
     * 获取列表item数量
     */
    override fun getRealCount(): Int = mList.size

    /**
     * localPath是否在列表里面
     */
    override fun isAttachInList(path: String): Boolean {
        // An empty path returns false at once, so an entry whose localPath is also empty is never
        // reported.
        if (TextUtils.isEmpty(path)) {
            return false
        }
        mList.forEach {
            if (it.localPath == path) {
                return true
            }
        }
        return false
    }

    /**
     * 删除列表中的一个item
     */
    override fun removeOneItem(bean: TransmissionBean) {
        val index = indexOfItem(bean)
        // An unknown bean is ignored; after removal the "+" tile shifts up one index with the
        // rest.
        if (index != -1) {
            mList.removeAt(index)
            notifyItemRemoved(index)
        }
    }

    /**
     * 返回上传对象
     */
    override fun returnUploadPresenter(): UploadPresenter? {
        return mUploadPresenter
    }

    /**
     * 设置下载事件
     */
    override fun setDownloadClick(listener: View.OnClickListener) {
        downloadClickListener = listener
    }

    /**
     * 更新进度
     */
    override fun updateProgress(bean: TransmissionBean) {
        val status = bean.status
        // Status 2 at progress 100 or more becomes 3, and 6 becomes 7; other statuses are left
        // alone. The passed bean is changed even when it is not in the list.
        if (status == 2 && bean.progress >= 100) {
            bean.status = 3
        } else if (status == 6 && bean.progress >= 100) {
            bean.status = 7
        }
        // contains and indexOf compare by equality, unlike indexOfItem's id match, so the bean
        // must equal a listed entry to be redrawn.
        if (mList.contains(bean)) {
            val position = mList.indexOf(bean)
            if (position >= 0) {
                notifyItemChanged(position)
            }
        } else {
            Log.w("AttachFiledAdapter", "item doesn't exit")
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onBindViewHolder(holder: AttachViewHolder, i: Int) {
        //显示“+”号
        if (i == mList.size) {
            holder.iv.setImageResource(R.drawable.ic_workflow_attach_add)
            holder.iv.setOnClickListener(addClickListener)
            // Holders are recycled, so views a bean row may have shown are hidden and the texts
            // cleared.
            ViewUtils.gone(holder.delete)
            ViewUtils.gone(holder.checkDetails)
            holder.itemView.setOnClickListener(addClickListener)
            holder.tv1.text = null
            holder.tv2.text = null
        } else {//显示图片
            val bean = mList[i]
            holder.tv1.text = bean.name
            // setOnClickListener marks the view clickable even for null, so clickability is
            // switched off after it to let taps reach itemView.
            holder.iv.setOnClickListener(null)
            holder.iv.isClickable = false
            //显示查看细节
            if (needShowDetails) {
                ViewUtils.visible(holder.checkDetails)
                // The bean in the tag is the only per-row data the shared listener gets with the
                // clicked view.
                holder.checkDetails.tag = bean
                if (isUpload) {
                    holder.checkDetails.setOnClickListener(fileClickListener)
                } else {
                    holder.checkDetails.setOnClickListener(downloadClickListener)
                }
            } else {
                ViewUtils.gone(holder.checkDetails)
            }

            //更新删除事件
            if (isUpload) {
                ViewUtils.visible(holder.delete)
                holder.delete.setOnClickListener(removeClickListener)
                holder.delete.tag = bean
                holder.itemView.setOnClickListener(fileClickListener)
                holder.itemView.tag = bean
            } else {
                // With the delete icon gone in download mode, the image's left margin is set to 0.
                val params: RelativeLayout.LayoutParams = holder.iv.layoutParams
                        as RelativeLayout.LayoutParams
                params.leftMargin = 0
                ViewUtils.gone(holder.delete)
                holder.itemView.setOnClickListener(downloadClickListener)
                holder.itemView.tag = bean
            }
            //更新文件大小
            val size = if (isInProgress(bean)) {
                FileUtil.longSizeToStr(((bean.fileSize * bean.progress) / 100)) +
                        "/" + FileUtil.longSizeToStr(bean.fileSize)
            } else {
                (FileUtil.longSizeToStr(bean.fileSize))
            }
            holder.tv2.text = size
            // Upload rows load their thumbnail from thumbnailPath and download rows from thumbKey,
            // with icon_file_picture as the placeholder.
            if (isUpload && !TextUtils.isEmpty(bean.thumbnailPath)) {
                GlideImageManager.getInstance().displayImage(bean.thumbnailPath,
                        R.drawable.icon_file_picture, holder.iv)
            } else if (!isUpload && !TextUtils.isEmpty(bean.thumbKey)) {
                GlideImageManager.getInstance().displayImage(bean.thumbKey,
                        R.drawable.icon_file_picture, holder.iv)
            } else {
                // Without a thumbnail, the icon is chosen from the file type derived from the
                // name.
                val fileType = FileUtil.getFileType(bean.name, false)
                val resId = FileUtil.getImageResId(fileType)
                GlideImageManager.getInstance().displayResourceImage(holder.iv, resId)
            }
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, i: Int): AttachViewHolder {
        val view = LayoutInflater.from(mContext).inflate(R.layout.attach_single_item, parent, false)
        return AttachViewHolder(view)
    }

    /**
     * Looks up the child views once per inflated row, so binding does no findViewById calls.
     */
    class AttachViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        init {
            itemView.setBackgroundResource(R.drawable.clickable_background)
        }

        val iv: ImageView = itemView.findViewById(R.id.iv)
        val delete: ImageView = itemView.findViewById(R.id.iv_delete)
        val checkDetails: TextView = itemView.findViewById(R.id.checkDetailsTV)
        val tv1: TextView = itemView.findViewById<View>(R.id.tv_1) as TextView
        val tv2: TextView = itemView.findViewById<View>(R.id.tv_2) as TextView
    }

}
