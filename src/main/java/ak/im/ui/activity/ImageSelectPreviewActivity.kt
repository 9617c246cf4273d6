/*
 * Full-screen preview for picked images, opened with file paths and optional content uris, video
 * paths and their thumbnail paths. It returns the paths to send as the activity result. The
 * ViewPager pages through the shared photos list while a horizontal strip below, backed by the
 * same list, shows each photo's checked state and which page is current. The page selection
 * callback keeps the counter, check box, strip and send button in step with the current index.
 * Sending builds the final path list on an io thread and delivers it on the main thread, where the
 * result is set and the screen finishes.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.BroadcastActions
import app.im.R
import ak.im.module.PhotoModel
import ak.im.sdk.manager.GlideImageManager
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import im.ui.view.LanCheckBox
import im.ui.view.PhotoPreview
import im.ui.view.RoundImageView
import ak.im.utils.GardeRexUtils
import ak.im.utils.AutoSizeUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageCompressor
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtil
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.davemorrissey.labs.subscaleview.ImageSource
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView
import com.github.chrisbanes.photoview.PhotoView
import compress.Compressor
import app.event.PhotosSelectedEvent
import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import org.greenrobot.eventbus.EventBus
import views.ViewUtils

class ImageSelectPreviewActivity : SwipeBackActivity(), View.OnClickListener, ViewPager.OnPageChangeListener, CompoundButton.OnCheckedChangeListener {
    private var viewPager: ViewPager? = null
    private var headLayout: RelativeLayout? = null
    /**
     * Index of the page on screen. Only onPageSelected moves it, and refreshPageInfo and the check
     * box handlers read photos at this index.
     */
    var current = 0
    /**
     * Compared with "add_emoticon" and PURPOSE_SELECT_ONLY to choose the send button's label and
     * behaviour.
     */
    var mPurpose: String? = ""
    /**
     * Content uris read by buildSendList only when the original box is checked and the SDK is
     * above Q. They are matched by position among the non-video photos.
     */
    var uris = arrayListOf<Uri>()

    private var titleHidden = false
    private var layoutManager: LinearLayoutManager? = null
    private var adapter: SelectedPhotoAdapter? = null
    /**
     * These three window values are captured in onCreate before any hiding, and onPreviewClick
     * passes them back to restore the bars.
     */
    private var savedSystemUiVisibility = 0
    private var savedNavigationBarColor = 0
    private var savedStatusBarColor = 0
    /**
     * The same instance is handed to SelectedPhotoAdapter, so checked flags set here or in the
     * adapter are seen by both.
     */
    private val photos = ArrayList<PhotoModel>()
    /**
     * Each page's view is itself the page key, which is why isViewFromObject compares by identity
     * and destroyItem removes that same object.
     */
    private val pagerAdapter: PagerAdapter = object : PagerAdapter() {
        override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
            container.removeView(obj as View)
        }

        override fun getCount(): Int {
            return photos.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            val model = photos[position]
            val path = model.mFile.absolutePath
            // GIF pages load through Glide into a PhotoView and get no click listener, so tapping
            // them does not toggle the bars.
            return if (ImageUtil.isGifImage(path)) {
                val imageView = PhotoView(container.context)
                container.addView(imageView)
                GlideImageManager.getInstance().displayImage(model.mFile.absolutePath, R.color.image_loading, imageView)
                imageView
            } else {
                try {
                    val op = BitmapFactory.Options()
                    // Bounds-only decode fills outWidth and outHeight without allocating pixels,
                    // so reading the size of a large file stays cheap.
                    op.inJustDecodeBounds = true
                    val bp = BitmapFactory.decodeFile(path, op)
                    if (bp == null) {
                        Log.e("xg", "通过options获取到的bitmap为空 ===")
                    }
                    val width = op.outHeight
                    val height = op.outWidth
                    val ratioPixel = ScreenUtil.getRatioPixel(AKApplication.getTopActivity())
                    //判断长图的标准，高宽比大于一平台的高宽比
                    if (height != 0 && height.toDouble() / width < ratioPixel) {
                        val imageView = PhotoPreview(container.context)
                        container.addView(imageView)
                        imageView.displayImageByPath(path)
                        imageView.setOnClickListener(itemClickListener)
                        return imageView
                    }
                } catch (e: Throwable) {
                    e.printStackTrace()
                    Log.e("ImageSelectPreviewActivity", "get img width failed,error is " + e.message)
                }
                // This branch handles every non-GIF image that is not matched as long, including
                // any whose size probe threw. It uses the tiling viewer on the raw file path.
                val imageView = SubsamplingScaleImageView(container.context)
                container.addView(imageView)
                Log.i("ImageSelectPreviewActivity", "instantiate item,file:$path")
                imageView.setImage(ImageSource.uri(path))
                imageView.setOnClickListener(itemClickListener)
                ImageUtil.configScaledImageView(imageView)
                imageView
            }
        }

        override fun isViewFromObject(view: View, obj: Any): Boolean {
            return view === obj
        }

    }
    /**
     * This listener is read lazily inside instantiateItem, which runs only after construction. By
     * then it is initialised even though it is declared after pagerAdapter.
     */
    private val itemClickListener = View.OnClickListener { v -> onPreviewClick(v) }
    /**
     * Video paths are passed through to the result unchanged. Their thumbnail paths may also
     * appear among the photos, and buildSendList skips those photos.
     */
    var videos = arrayListOf<String>()
    var videoThumbs = arrayListOf<String>()

    class PreviewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val img: RoundImageView = itemView.findViewById(R.id.iv)
        val tv: TextView = itemView.findViewById(R.id.tv)
    }

    /**
     * selectedPosition marks the strip item that matches the current page and gets a border.
     * isChecked drives full or faded alpha.
     */
    class SelectedPhotoAdapter(private val photoList: ArrayList<PhotoModel>) : RecyclerView.Adapter<PreviewHolder>() {
        var itemClickListener: View.OnClickListener? = null
        private var selectedPosition = 0
        val selectedCount: Int
            get() {
                var count = 0
                for (info in photoList) {
                    if (info.isChecked) {
                        ++count
                    }
                }
                return count
            }

        override fun getItemCount(): Int {
            return photoList.size
        }

        /**
         * Writes the flag to the item at selectedPosition, so it relies on
         * notifySelectedPositionChanged having been called for the current page first.
         */
        fun notifyCurrentItemSelectedStatusIsChanged(isChecked: Boolean) {
            val model = photoList[selectedPosition]
            model.isChecked = isChecked
            notifyItemRangeChanged(selectedPosition, 1)
        }

        /**
         * Walks the list in order and unchecks each checked item met before the model. If the
         * model itself is already checked, it stops there. Otherwise it checks the model. For
         * example, with A and B checked, passing C unchecks both and checks C. Passing B unchecks
         * only A.
         */
        fun notifyItemChanged(model: PhotoModel) {
            var index = 0
            for (info in photoList) {
                if (info.isChecked) {
                    if (info != model) {
                        info.isChecked = false
                        notifyItemRangeChanged(index, 1)
                    } else {
                        return
                    }
                }
                ++index
            }
            model.isChecked = true
            notifyItemRangeChanged(photoList.indexOf(model), 1)
        }

        /**
         * Refreshes both the old and the new row so the border moves. If the position is
         * unchanged, nothing is redrawn.
         */
        fun notifySelectedPositionChanged(selectedPosition: Int) {
            val oldValue = this.selectedPosition
            if (selectedPosition != oldValue) {
                this.selectedPosition = selectedPosition
                notifyItemRangeChanged(oldValue, 1)
                notifyItemRangeChanged(this.selectedPosition, 1)
            }
        }

        override fun onBindViewHolder(holder: PreviewHolder, position: Int) {
            holder.itemView.setOnClickListener(itemClickListener)
            val model = photoList[position]
            val isSelected = selectedPosition == position
            holder.img.setMBorderExist(isSelected)
            holder.img.contentAlpha = if (model.isChecked) 1.0f else 0.3f
            // clickSelectedPhotoItem reads this tag to find the tapped photo's index.
            holder.itemView.tag = model
            GlideImageManager.getInstance().displayImageWithSign(model.mFile.absolutePath, R.color.image_loading, holder.img)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PreviewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.rv_selected_img_item, parent, false)
            return PreviewHolder(itemView)
        }

    }

    /**
     * Counts over the same list as the adapter's selectedCount, so both give the same number.
     */
    private val selectedCount: Int
        private get() {
            var count = 0
            for (info in photos) {
                if (info.isChecked) {
                    ++count
                }
            }
            return count
        }

    /**
     * Every path from "photodata" starts checked, with its size stored in whole KB, for example
     * 2,560,000 bytes / 1024 = 2500. photos[0] is read below, so at least one path is required or
     * this throws.
     */
    private fun initData() {
        val array = intent.getStringArrayListExtra("photodata") ?: arrayListOf()
        uris = intent.getParcelableArrayListExtra("photodata_uri") ?: arrayListOf()
        if (intent.getStringArrayListExtra("videodata") != null) {
            videos.addAll(intent.getStringArrayListExtra("videodata") ?: arrayListOf())
            videoThumbs.addAll(intent.getStringArrayListExtra("videothumbdata") ?: arrayListOf())
        }
        val isOriginal = intent.getBooleanExtra("is_original", false)
        for (path in array) {
            val model = PhotoModel(path, true)
            val file = File(path)
            model.setImageName(file.name)
            model.setImageSize(file.length() / 1024)
            model.mFile = file
            photos.add(model)
        }
        mPurpose = intent.getStringExtra("purpose")
        findViewById<LanCheckBox>(R.id.originalBtn).isChecked = isOriginal
        val selectedCBox: CheckBox = findViewById(R.id.selectedIV)
        selectedCBox.isChecked = true
        val indicatorTV: CustomTextView = findViewById(R.id.tv_title_back)
        // A fixed "1/N" is shown until the first page change replaces it with the formatted cursor
        // string.
        indicatorTV.text = "1/" + photos.size
        val adapter = SelectedPhotoAdapter(photos)
        adapter.itemClickListener = View.OnClickListener { clickSelectedPhotoItem(it) }
        this.adapter = adapter
        layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        findViewById<RecyclerView>(R.id.selectedRV).layoutManager = layoutManager
        findViewById<RecyclerView>(R.id.selectedRV).adapter = this.adapter
        val originAc = ResourceUtils.getString(context, R.string.original_image_size)
        val originalStr = String.format(originAc, photos[0].getImageSize())
        val tv = findViewById<LanCheckBox>(R.id.originalBtn)
        tv?.text = originalStr
        // The adapter is set only after photos is filled, because getCount is read once it is
        // attached.
        viewPager?.adapter = pagerAdapter
        viewPager?.currentItem = current
        updateSendButton()
        if (BroadcastActions.PURPOSE_SELECT_ONLY == mPurpose) {
            ViewUtils.gone(findViewById<LanCheckBox>(R.id.originalBtn))
        }
    }

    private fun clickSelectedPhotoItem(v: View) {
        val model = v.tag as PhotoModel
        val pos = photos.indexOf(model)
        adapter?.notifySelectedPositionChanged(pos)
        viewPager?.currentItem = pos
    }

    /**
     * Runs on an io thread. Unchecked photos and video thumbnails are dropped. Any photo whose
     * copy or compression throws is left out of the result.
     */
    private fun buildSendList(list: ArrayList<PhotoModel>): ArrayList<String> {
        val newList = ArrayList<String>()
        for (model in list) {
            //去除video路径
            if (videoThumbs.contains(model.getOriginalPath())) continue
            if (model.isChecked) {
                // Without the original box, GIFs are copied unchanged as "gif_<name>" and other
                // images are compressed and copied as "small_<name>", both in the global cache
                // directory.
                if (!findViewById<LanCheckBox>(R.id.originalBtn).isChecked) {
                    val isGif = ImageUtil.isGifImage(model.getOriginalPath())
                    try {
                        if (isGif) {
                            val filePath = FileUtil.getGlobalCachePath() + "gif_" + model.mFile.name
                            FileUtil.copyFile(model.mFile, filePath)
                            newList.add(filePath)
                        } else {
                            val filePath = FileUtil.getGlobalCachePath() + "small_" + model.mFile.name
                            FileUtil.copyFile(Compressor.with(this).get(model.mFile.absolutePath), filePath)
                            newList.add(filePath)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                } else {
                    val oldPath = model.getOriginalPath()
                    newList.add(oldPath)
                    /**生成AK图片预览缩略图*/
                    GardeRexUtils.generateAKImageThumb(oldPath)
                }
            }
        }

        // With the original box checked on Q or lower, the original paths are returned as they
        // are. Every other case goes through the second pass below.
        if (findViewById<LanCheckBox>(R.id.originalBtn).isChecked && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
            return newList
        }
        // Second pass: each path is mapped to the cache directory by its file name, and an
        // existing file there is reused. For example, "/dcim/a.jpg" becomes "<cache>small_a.jpg"
        // in the first pass. Here it maps to that same path, which already exists after the copy,
        // so it is kept as is.
        val tmp = ArrayList<String>()
        newList.forEachIndexed { index, s ->
            val filePath = FileUtil.getGlobalCachePath() + File(s).name
            Log.i("ImageSelectPreviewActivity", "file path is" + filePath + ",is " + FileUtil.isFileExist(filePath))
            if (FileUtil.isFileExist(filePath)) {
                tmp.add(filePath)
                return@forEachIndexed
            }
            if (!findViewById<LanCheckBox>(R.id.originalBtn).isChecked) {
                // If ImageCompressor returns null, the source path is sent instead of the cache
                // path.
                if (ImageCompressor.compress(s, 1.0, 1.0, filePath) == null) {
                    tmp.add(s)
                    return@forEachIndexed
                }
            } else {
                // newList entries are paired with uris by the position of their photo among the
                // non-video photos in list; an entry with no uri at that index keeps its own path.
                val uriIndex = list.filter { !videoThumbs.contains(it.getOriginalPath()) }.indexOfFirst { it.getOriginalPath() == s }
                if (uris.size == 0 || uriIndex < 0 || uris.size <= uriIndex) {
                    tmp.add(s)
                    return@forEachIndexed
                }
                FileUtil.copyFile(contentResolver.openInputStream(uris[uriIndex]), filePath)
            }
            Log.i("ImageSelectPreviewActivity", "file is " + FileUtil.isFileExist(filePath))
            tmp.add(filePath)
        }

        newList.clear()
        newList.addAll(tmp)

        return newList
    }

    /**
     * The image list is always returned. The video and thumbnail lists are added only when videos
     * were passed in.
     */
    private fun onSendSuccess(newList: ArrayList<String>) {
        iBaseActivity.dismissPGDialog()
        val data = Intent()
        data.putStringArrayListExtra("imageUrl", newList)
        if (videos.size > 0) {
            data.putStringArrayListExtra("videoUrl", videos)
            data.putStringArrayListExtra("videoThumbUrl", videoThumbs)
        }
        setResult(RESULT_OK, data)
        finish()
    }

    /**
     * Only the dialog is closed and the error logged. The activity stays open so the user can try
     * again.
     */
    private fun onSendFailure(e: Throwable) {
        iBaseActivity.dismissPGDialog()
        Log.i("ImageSelectPreviewActivity", "send image failed,reason is " + e.message)
        e.printStackTrace()
    }

    /**
     * The strip is hidden once no photo is checked and shown again after any is checked. The send
     * button is refreshed after each change.
     */
    private fun onSelectedStatusChanged(v: CompoundButton, checked: Boolean) {
        val adapter = adapter ?: return
        adapter.notifyCurrentItemSelectedStatusIsChanged(checked)
        if (adapter.selectedCount > 0) {
            ViewUtils.visible(findViewById<RecyclerView>(R.id.selectedRV))
        } else {
            ViewUtils.gone(findViewById<RecyclerView>(R.id.selectedRV))
        }
        updateSendButton()
    }

    /**
     * 点击图片后的处理
     */
    private fun onPreviewClick(view: View) {
        // headLayout is set in onCreate before any page can be clicked, so the non-null assertion
        // depends on that order.
        if (!titleHidden) {
            GardeRexUtils.hideTitleAfterImageClick(headLayout!!, findViewById<LinearLayout>(R.id.bottomLayout), this)
            titleHidden = true
        } else {
            GardeRexUtils.displayTitleAfterImageClick(headLayout!!, findViewById<LinearLayout>(R.id.bottomLayout), this, savedSystemUiVisibility, savedNavigationBarColor, savedStatusBarColor)
            titleHidden = false
        }
    }

    /**
     * 根据目的更新按钮
     */
    private fun updateSendButton() {
        // For these purposes only the label changes, and the enabled state is left as it is.
        // Otherwise the button is enabled when at least one photo is checked. For example, 2
        // checked out of 5 gives "2/5".
        if ("add_emoticon" == mPurpose || BroadcastActions.PURPOSE_SELECT_ONLY == mPurpose) {
            findViewById<LanButton>(R.id.sendBtn).text = ResourceUtils.getString(context, R.string.ensure)
        } else {
            findViewById<LanButton>(R.id.sendBtn).isEnabled = adapter!!.selectedCount > 0
            findViewById<LanButton>(R.id.sendBtn).text = ResourceUtils.getString(context, R.string.send_x, adapter!!.selectedCount.toString() + "/" + photos.size)
        }
    }

    /**
     * Setting the check box to the current photo's flag fires its change listener when the value
     * differs. That listener writes through the adapter's selectedPosition, which onPageSelected
     * has already moved to this page.
     */
    private fun refreshPageInfo() {
        val indicatorTV: CustomTextView = findViewById(R.id.tv_title_back)
        indicatorTV.text = ResourceUtils.getString(context, R.string.image_select_cursor, current + 1, photos.size)
        val selectedCBox: CheckBox = findViewById(R.id.selectedIV)
        selectedCBox.isChecked = photos[current].isChecked
        val originAc = ResourceUtils.getString(context, R.string.original_image_size)
        val originalStr = String.format(originAc, photos[current].getImageSize())
        val tv = findViewById<LanCheckBox>(R.id.originalBtn)
        tv.text = originalStr
    }

    override fun onCheckedChanged(buttonView: CompoundButton, isChecked: Boolean) {
        if (buttonView.id == R.id.selectedIV) {
            photos[current].isChecked = findViewById<CheckBox>(R.id.selectedIV).isChecked
            findViewById<LanButton>(R.id.sendBtn)?.isEnabled = selectedCount > 0
            updateSendButton()

        }
        // The original choice is applied to every photo, not just the current one.
        if (buttonView.id == R.id.originalBtn) {//原圖
            for (model in photos) {
                model.setSource(findViewById<LanCheckBox>(R.id.originalBtn).isChecked)
            }
        }
    }

    /**
     * The back title posts the current photos, with their checked flags, on the EventBus before
     * finishing.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.tv_title_back) {
            EventBus.getDefault().post(PhotosSelectedEvent(photos))
            finish()
        } else if (id == R.id.sendBtn) {
            // Adding an emoticon returns only the purpose as an extra, and buildSendList is not
            // called.
            if ("add_emoticon" == mPurpose) {
                val intent = Intent()
                intent.putExtra("add_emoticon", mPurpose)
                setResult(RESULT_OK, intent)
                finish()
            } else {
                // The list is built off the main thread because compression and copying do file
                // I/O. Success and failure both run on the main thread, where the dialog is
                // closed.
                AutoSizeUtils.cancelAutoSize(this)
                iBaseActivity.showPGDialog(R.string.please_wait)
                Flowable.just(photos)
                        .map { list -> buildSendList(list) }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe({ newList -> onSendSuccess(newList) }, { e -> onSendFailure(e) })
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before setContentView. The full-screen and title flags
        // are set before super.onCreate so the base class sees them.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        doNotRefreshTitle = true
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_image_selected_preview)
        findViewById<View>(R.id.fakeBar).layoutParams.height = 0
        headLayout = findViewById<View>(R.id.main_head) as RelativeLayout
        viewPager = findViewById<View>(R.id.viewpager_image_seleted) as ViewPager
        findViewById<CustomTextView>(R.id.tv_title_back).setOnClickListener(this)
        findViewById<LanButton>(R.id.sendBtn)?.setOnClickListener(this)
        viewPager!!.addOnPageChangeListener(this)
        findViewById<CheckBox>(R.id.selectedIV)?.setOnCheckedChangeListener(this)
        findViewById<LanCheckBox>(R.id.originalBtn)?.setOnCheckedChangeListener(this)
        // After this call the selection box goes through onSelectedStatusChanged, which updates
        // the adapter and the strip's visibility.
        findViewById<CheckBox>(R.id.selectedIV).setOnCheckedChangeListener { buttonView, isChecked ->
            onSelectedStatusChanged(buttonView, isChecked)
        }
        // The window state is saved before initData and before any click can hide the bars, so
        // these are the values to restore.
        savedSystemUiVisibility = window.decorView.systemUiVisibility
        savedNavigationBarColor = window.navigationBarColor
        savedStatusBarColor = window.statusBarColor
        initData()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closes a progress dialog that may still be open if the screen is destroyed during a
        // send.
        iBaseActivity.dismissPGDialog()
    }

    /**
     * Back posts the same event as the title button, then falls through to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            EventBus.getDefault().post(PhotosSelectedEvent(photos))
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}
    /**
     * The adapter is told about the new position before refreshPageInfo, because the check box
     * update there writes to the adapter's selected item.
     */
    override fun onPageSelected(position: Int) {
        current = position
        updateSendButton()
        adapter?.notifySelectedPositionChanged(position)
        refreshPageInfo()
        val layoutManager = layoutManager ?: return
        val fp = layoutManager.findFirstCompletelyVisibleItemPosition()
        val lp = layoutManager.findLastCompletelyVisibleItemPosition()
        Log.i("ImageSelectPreviewActivity", "check fp:" + fp + ",lp:" + lp + ",cp:" + position)
        // The strip scrolls only when the new item is at or past an edge of the fully visible
        // range. For example, with fp=2 and lp=5, page 6 scrolls but page 3 does not.
        if (position <= fp) {
            layoutManager.scrollToPosition(position)
        } else if (position >= lp) {
            layoutManager.scrollToPosition(position)
        }
    }

    override fun onPageScrollStateChanged(state: Int) {}

    companion object
}
