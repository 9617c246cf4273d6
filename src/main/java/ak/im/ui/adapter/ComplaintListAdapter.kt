/*
 * Binds complaint records into one shared row layout and picks which sections show from each
 * record's type: 0 is a status or result header, 1 is the main complaint with an avatar and a
 * name, and any other value is an added-information entry. Each bind first resets the shared
 * visibility flags, so a recycled row keeps nothing from its previous record. Up to nine image
 * slots per row are filled through dealImg. dealImg either shows a cached decrypted file or
 * downloads, decrypts and caches the image on a background thread, then shows it on the UI thread.
 * The ImageView's tag ties each pending download to the file path it was started for.
 */
package ak.im.ui.adapter

import app.im.R
import ak.im.module.ComplaintBean
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.UserManager
import ak.im.ui.activity.ComplaintDetailsActivity
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.HttpURLTools
import android.util.Base64
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.resources.Md5Utils
import com.asim.protobuf.Garderex
import views.ViewUtils
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import crypto.AesUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The activity is the context for string lookups and inflation; the list is only read by position
 * and is never changed here.
 */
class ComplaintListAdapter(private val content: ComplaintDetailsActivity, private val list: ArrayList<ComplaintBean>) : RecyclerView.Adapter<RecyclerView.ViewHolder>(){
    val TAG: String = "ComplaintListAdapter"

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val complaintBean = list[position]
        val complaintViewHolder = holder as ComplaintViewHolder
        // These resets run before any branch, so each type only needs to switch on the sections
        // where it differs.
        ViewUtils.gone(complaintViewHolder.topLayout)
        ViewUtils.visible(complaintViewHolder.contentLayout)
        ViewUtils.visible(complaintViewHolder.divider)
        ViewUtils.gone(complaintViewHolder.one)
        // A type 0 row shows only the top layout and returns early, so its content, description
        // and image slots are never bound.
        if (complaintBean.type == 0){
            ViewUtils.gone(complaintViewHolder.divider)
            ViewUtils.visible(complaintViewHolder.topLayout)
            ViewUtils.gone(complaintViewHolder.contentLayout)
            val status = complaintBean.status
            // Status is compared with the enum constant's name string; a status that matches
            // neither handled nor canceled leaves the icon and result text as the recycled view
            // had them.
            if (status == Garderex.ComplainStatus.handled.name){
                ViewUtils.visible(complaintViewHolder.icon)
                complaintViewHolder.resulView.text = "${ResourceUtils.getString(content,R.string.comlaint_list_12)}："+complaintBean.result
            }else if (status == Garderex.ComplainStatus.canceled.name) {
                ViewUtils.gone(complaintViewHolder.icon)
                complaintViewHolder.resulView.text = ResourceUtils.getString(content,R.string.lng_complain_item_already_withdraw)
            }
            return
        } else if (complaintBean.type == 1){
            complaintViewHolder.one.text = ResourceUtils.getString(content, R.string.lng_complain_info_main)
            ViewUtils.visible(complaintViewHolder.two)
            ViewUtils.gone(complaintViewHolder.three)
            ViewUtils.visible(complaintViewHolder.four)
            ViewUtils.visible(complaintViewHolder.five)
            var name: CharSequence?
            if (complaintBean.isUser()) {
                GlideImageManager.getInstance().displayUserAvatar(complaintBean.userName,complaintViewHolder.head)
                name = UserManager.getInstance().getUserByNameFromLoacl(complaintBean.userName).nickName
            }else {
                val group = GroupManager.getInstance().getGroupBySimpleName(complaintBean.userName)
                GlideImageManager.getInstance().displayGroupAvatar(if (group != null) group.avatarUrl else "", complaintViewHolder.head)
                name = group?.nickName
            }
            // Falls back to the raw userName when the looked-up nickname is null or empty.
            complaintViewHolder.name.text = if (name.isNullOrEmpty()) complaintBean.userName else name
            complaintViewHolder.timeView.text = complaintBean.time

        }else{
            complaintViewHolder.one.text = ResourceUtils.getString(content, R.string.lng_complain_info_add) + ":"
            ViewUtils.gone(complaintViewHolder.two)
            ViewUtils.visible(complaintViewHolder.three)
            ViewUtils.visible(complaintViewHolder.four)
            ViewUtils.gone(complaintViewHolder.five)
            ViewUtils.visible(complaintViewHolder.six)
            complaintViewHolder.addTimeView.text = complaintBean.time
        }
        Log.debug(TAG,"complaintBean.type is ${complaintBean.type}")
        // Only type 2 rows show the label "one"; the reset hides it for every other type,
        // including type 1 rows whose text was set above.
        if (complaintBean.type == 2){
            ViewUtils.visible(complaintViewHolder.one)
        }
        complaintViewHolder.typeView.text = complaintBean.action
        complaintViewHolder.reasonView.text = complaintBean.description
        val size = complaintBean.description.length
        // An empty description hides section six, even though the type branch above set it
        // visible.
        if (size == 0){
            ViewUtils.gone(complaintViewHolder.six)
        }else{
            ViewUtils.visible(complaintViewHolder.six)
        }
        val images = arrayOf(complaintViewHolder.image1,complaintViewHolder.image2,complaintViewHolder.image3,complaintViewHolder.image4,complaintViewHolder.image5,complaintViewHolder.image6,complaintViewHolder.image7,complaintViewHolder.image8,complaintViewHolder.image9)
        var img: ImageView
        Log.i(TAG,"complaintBean.imgList.size is ${complaintBean.imgList.size},type is ${complaintBean.type}")
        // Slot i shows image i when the list has more than i entries. For example, 3 paths fill
        // slots 1 to 3 and hide slots 4 to 9, and any path after the ninth is not shown.
        for (index in 0..8) {
            img = images[index]
            Log.debug(TAG,"index is $index,img is ${img.id}")
            if (complaintBean.imgList.size > index) {
                ViewUtils.visible(img)
                Log.debug(TAG, complaintBean.imgList[index])
                val imgPath = complaintBean.imgList[index]
                dealImg(imgPath, img)
            } else {
                ViewUtils.gone(img)
            }
        }
    }

    /**
     * Shows a complaint image from the local cache, or downloads it, decrypts it with the
     * complaint key into the cache and then shows it.
     */
    fun dealImg(url: String, view: ImageView) {
        // The cache name joins the current username with the MD5 of the URL, so each account
        // caches the same URL under its own file.
        val key = AppConfigManager.getInstance().getUsername() + "_" + Md5Utils.MD5Encode(url) + ".jpg"
        val dir = FileUtil.getGlobalCachePath()
        val filePath = dir + key
        val file = File(filePath)
        // The tag records which path this view now expects; if the view is rebound to another
        // image, the tag changes and the uiThread check drops the late result.
        view.tag = filePath
        // A file of 10 bytes or less counts as missing, so an empty file left by an earlier failed
        // attempt causes a new download.
        if (file.exists() && file.length() > 10) {
            GlideImageManager.getInstance().displayImageForComplaint(filePath, view)
        } else {
            doAsync {
                var bytes = HttpURLTools.getBytesFromOkHttpsUrl(url, 600000,null,"","")
                var fileOutputStream: FileOutputStream? = null
                try {
                    try {
                        // The output file is created before decryption, so if decryption throws, a
                        // zero-length file remains and the size check above retries on the next
                        // bind.
                        fileOutputStream = FileOutputStream(File(filePath))
                        // The complaint key is stored as Base64 and is decoded on every call
                        // before AES decryption in ECB mode.
                        bytes = AesUtils.ecbModeDecryption(bytes, Base64.decode(AppConfigManager.getInstance().complaintKey, android.util.Base64.DEFAULT))
                        fileOutputStream.write(bytes, 0, bytes.size)
                    } finally {
                        try {
                            fileOutputStream?.close()
                        } catch (e: IOException) {
                            // failing to close the cache file is ignored
                        }
                    }
                } catch (e: Throwable) {
                    // A failure in decryption or writing is only logged, and the code still goes
                    // on to log the length and display the image.
                    Log.e(TAG,"ecbModeDecryption failed " + e.message + " ,url is $url")
                    e.printStackTrace()
                }
                var length: Long = 0
                if (File(filePath).exists()) {
                    length = File(filePath).length()
                }
                Log.i(TAG,"ecbModeDecryption finish ," + filePath + " length is " + length)
                // The display runs on the main thread even after a failure, and Glide is then
                // given a missing or empty file.
                uiThread {
                    // view.tag is typed Any, so == compares by equals with the path string.
                    if (view.tag == filePath) {
                        GlideImageManager.getInstance().displayImageForComplaint(filePath, view)
                    }
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return list.size
    }

    /**
     * Every row uses one view type, so the cast to ComplaintViewHolder in onBindViewHolder always
     * matches.
     */
    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val view = LayoutInflater.from(content).inflate(R.layout.complaint_adapter_layout,parent,false)
        return ComplaintViewHolder(view)
    }

    /**
     * Views are looked up once per inflated row and reused across binds; each cast fails if the
     * layout holds no view of that type under the id.
     */
    inner class ComplaintViewHolder(itemView: View): RecyclerView.ViewHolder(itemView){
        val one = itemView.findViewById(R.id.one) as TextView
        val two =  itemView.findViewById(R.id.two) as LinearLayout
        val three =  itemView.findViewById(R.id.three) as LinearLayout
        val four =  itemView.findViewById(R.id.four) as LinearLayout
        val five =  itemView.findViewById(R.id.five) as LinearLayout
        val six =  itemView.findViewById(R.id.six) as LinearLayout
        val seven =  itemView.findViewById(R.id.seven) as LinearLayout

        val head =  itemView.findViewById(R.id.head_img) as ImageView
        val name =  itemView.findViewById(R.id.name) as TextView
        val addTimeView =  itemView.findViewById(R.id.add_time) as TextView
        val typeView =  itemView.findViewById(R.id.type) as TextView
        val timeView =  itemView.findViewById(R.id.time) as TextView
        val reasonView =  itemView.findViewById(R.id.reason) as TextView
        val image1 =  itemView.findViewById(R.id.img1) as ImageView
        val image2 =  itemView.findViewById(R.id.img2) as ImageView
        val image3 =  itemView.findViewById(R.id.img3) as ImageView
        val image4 =  itemView.findViewById(R.id.img4) as ImageView
        val image5 =  itemView.findViewById(R.id.img5) as ImageView
        val image6 =  itemView.findViewById(R.id.img6) as ImageView
        val image7 =  itemView.findViewById(R.id.img7) as ImageView
        val image8 =  itemView.findViewById(R.id.img8) as ImageView
        val image9 =  itemView.findViewById(R.id.img9) as ImageView

        val icon =  itemView.findViewById(R.id.icon) as ImageView
        val resulView =  itemView.findViewById(R.id.result) as TextView

        val topLayout =  itemView.findViewById(R.id.top_layout) as LinearLayout
        val contentLayout =  itemView.findViewById(R.id.content_layout) as LinearLayout
        val divider =  itemView.findViewById(R.id.divider) as View
    }
}
