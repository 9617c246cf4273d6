/*
 * Shows the device's MediaStore images and videos in a grid, lets the user pick some, and returns
 * the chosen file paths as the activity result. onCreate first builds the album list off the main
 * thread in getAllAlbum, and then calls checkStorageAndLoad, which runs loadImages and queryImages
 * to fetch the first page of recent images for the adapter and the folder popup. Scrolling to the
 * bottom fetches further pages through ScrollLoadListener, with offsets taken from the number of
 * rows already read. getAllAlbum, the loaders and the confirm pipeline share the fields folders,
 * map, imageUris and videoInfoMap. On confirm, GIFs are resized and video thumbnails are made, and
 * images are compressed or, on newer Android versions, copied from their content URIs before the
 * result is set. EventBus registration is made in onCreate and removed in onDestroy.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.BroadcastActions
import app.im.R
import ak.im.module.ImageFolder
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.UserManager
import im.ui.view.ImageFolderPopup
import im.ui.view.ImageGridAdapter
import ak.im.uitls.AKCAppConfiguration
import ak.im.utils.GardeRexUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ImageCompressor
import ak.im.utils.TimeUtil
import ak.im.utils.ImageUtil

import app.event.PhotosSelectedEvent
import views.gone
import views.visible
import gif.resizeGif

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Intent
import android.database.Cursor
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.MediaStore
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.GridView
import android.widget.TextView

import androidx.core.content.ContextCompat

import io.reactivex.Flowable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.util.ArrayList
import java.util.Collections
import java.util.Comparator
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_imagegridview.*

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Implements OnImageDirSelectedListener so that the folder popup reports the user's choice to
 * selected(), which switches the grid between the recent images, the videos and a single album
 * directory.
 */
class ImageGridViewActivity : SwipeBackActivity(), ImageFolderPopup.OnImageDirSelectedListener {

    /**
     * Read once in onCreate, and used only to make the folder popup 70% of the screen height.
     */
    private var screenHeight: Int = 0

    /**
     * Counts the accepted image rows over all pages that queryImages has read, and only grows.
     */
    internal var totalCount: Int = 0
    private var gridView: GridView? = null
    private var backView : View? = null
    private var titleTextView: TextView? = null
    private var rightTextView: TextView? = null
    private var confirmButton: Button? = null

    /**
     * The default of 99 is always replaced in onCreate, by the configured limit, by the "maxNum"
     * extra, or by 0 for add_emoticon, and it is passed to each new ImageGridAdapter.
     */
    private var maxSelectCount: Int = 99
    /**
     * Taken from the "purpose" extra. It turns on the emoticon, QR-code and image-only behaviour
     * in onCreate, initView, onConfirmClicked and getAllAlbum.
     */
    private var purpose: String? = null


    /**
     * Set by selected() before an album is listed. onFolderImagesLoaded gives its absolute path to
     * the adapter, so it must be set before that callback runs.
     */
    private var currentDir: File? = null
    /**
     * The display list for the recent-images folder. Each loaded page appends to it in
     * onImagesLoaded, and selected() hands it back to the adapter.
     */
    private var thumbPaths: MutableList<String> = ArrayList()
    /**
     * Holds every DATA value queryImages has read, including rows with unsupported extensions, so
     * its size is the offset of the next image page.
     */
    private var imagePaths: MutableList<String> = ArrayList()
    /**
     * Grows by one page of video file paths per queryVideos call, and serves as the adapter's list
     * in the video folder.
     */
    private var videoPaths: MutableList<String> = ArrayList()
    /**
     * The popup's entries: the recent-images folder, the video folder when any video exists, and
     * one entry per album directory.
     */
    private val folders = ArrayList<ImageFolder>()

    private var adapter: ImageGridAdapter? = null
    private var folderPopup: ImageFolderPopup? = null
    /**
     * Starts as allPicName. The scroll callback uses it to decide which kind of page to load, and
     * selected() uses it to ignore a click on the folder already shown.
     */
    private var currentFolderName: String? = null

    /**
     * Set from the return value of queryImages when a page arrives.
     */
    private var imagesLoaded = false
    /**
     * Both names are set from string resources in onCreate. They are the display names of the two
     * built-in folders and their keys in map, while albums are keyed by directory path.
     */
    var allPicName = ""
    var allVideoName = ""
    /**
     * Page size for image queries. The scroll callback loads more only while imagePaths.size is a
     * multiple of it: after 2000 rows another page is asked for, and after 2437 none is, since the
     * last page came back short.
     */
    val imagePageNum = 1000

    /**
     * Page size for video queries, used as the LIMIT in queryVideos.
     */
    val videoPageNum = 1000


    /**
     * Album folders are keyed by parent directory path, and the two built-in folders by allPicName
     * and allVideoName. getAllAlbum uses it to merge rows of the same directory, and the scroll
     * callback uses it to read the current folder's count.
     */
    val map = HashMap<String, ImageFolder>()
    /**
     * Total image count summed by getAllAlbum. It becomes the count of the recent-images folder,
     * either in queryImages when that folder is created or at the end of getAllAlbum.
     */
    var allImageNum = 0;

    /**
     * Maps a file path to its MediaStore content URI. Only the branch of getAllAlbum for API
     * levels above P fills it, and preview and original-copy on confirm read it.
     */
    val imageUris = HashMap<String, Uri>()

    /**
     * Number of video rows read but rejected by queryVideos. It is added to the offset so that the
     * next page starts after every row already read: with 1000 rows read and 3 rejected, the map
     * holds 997 and the offset is 997 + 3 = 1000.
     */
    var needDropSize = 0
    /**
     * Makes sure the recent-images folder is created only once, by the first queryImages call that
     * returns at least one row.
     */
    var isFirst = true

    /**
     * Looks up the DATA column of the video thumbnails table for one video id, and returns the
     * first match or "" when the cursor is null or empty. The id is placed straight into the
     * selection text, and its only caller passes the decimal form of a MediaStore id.
     */
    private fun queryVideoThumbPath(id: String): String {
            val cursor = this.contentResolver.query(
                MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Thumbnails.DATA),
                "${MediaStore.Video.Thumbnails.VIDEO_ID}=$id", null,
                null
            )
            var path = ""
            if (cursor != null && cursor.moveToFirst()) {
                path = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA))
            }
            cursor?.close()
            return path
    }

    /**
     * Video metadata keyed by file path and filled by queryVideos. Its size plus needDropSize is
     * the video page offset, and onPreviewClicked and onConfirmClicked use membership in it to
     * tell selected videos from images.
     */
    private val videoInfoMap = HashMap<String, VideoInfo>()
    /**
     * Holds only the page just read by queryImages, since it is cleared on each call. The
     * VideoInfo type is reused for images, with thumbPath set to the image path and add set to
     * DATE_ADDED.
     */
    private val imageInfos = ArrayList<VideoInfo>()

    /**
     * The confirm button starts disabled; refreshView enables it and shows it once the adapter
     * reports a selection.
     */
    private fun bindListeners() {
        backView?.setOnClickListener{onBackClicked()}
        rightTextView?.setOnClickListener { onPreviewClicked() }

        confirmButton?.isEnabled = false
        confirmButton?.setOnClickListener { onConfirmClicked() }

        imageDirTV.setOnClickListener { onFolderButtonClicked() }
    }

    private fun onBackClicked(){
        finish()
    }

    /**
     * Opens the preview screen for the current selection, and shows a toast instead when nothing
     * is selected. The result comes back to onActivityResult under request code 17.
     */
    private fun onPreviewClicked(){
        var selectPathList = adapter?.getSelectedImagePathList()
        if (selectPathList == null || selectPathList.size == 0) {
            iBaseActivity.showToast(R.string.choose_and_picture_preview)
            return
        }
        val newSelectPathList = ArrayList<String>()
        val videoPath = ArrayList<String>()
        val imageUriList = ArrayList<Uri>()
        // A path found in videoInfoMap adds to both video lists, and a path found in imageUris
        // adds its content URI. A path in neither goes only through "photodata" below.
        for (selectPath in selectPathList) {
            videoInfoMap[selectPath]?.let {
                newSelectPathList.add(it.filePath)
                videoPath.add(selectPath)
            }
            imageUris[selectPath]?.let {
                imageUriList.add(it)
            }
        }
        val intent = Intent(this@ImageGridViewActivity, ImageSelectPreviewActivity::class.java)
        intent.putExtra("purpose", purpose)
        // The whole selection, videos included, is sent as "photodata". The other extras are added
        // only when their lists are not empty, so the receiver sees a missing key rather than an
        // empty list.
        intent.putStringArrayListExtra("photodata", selectPathList)
        if (imageUriList.size>0){
            intent.putParcelableArrayListExtra("photodata_uri",imageUriList)
        }

        if (newSelectPathList.size > 0) {
            intent.putStringArrayListExtra("videodata", newSelectPathList)
            intent.putStringArrayListExtra("videothumbdata", videoPath)
        }
        intent.putExtra("is_original", originalBtn.isChecked)
        // 17 must match the request code checked in onActivityResult.
        startActivityForResult(intent, 17)
    }

    /**
     * Builds the final result. The emoticon case returns one file directly; every other case runs
     * a background pipeline that prepares GIFs, video thumbnails and images before setting
     * RESULT_OK and finishing.
     */
    private fun onConfirmClicked() {

        // The emoticon shortcut applies only when exactly one path is selected and its file
        // exists. A file larger than EMOTICON_MB shows a toast and keeps the screen open;
        // otherwise its absolute path is returned under "add_emoticon". Any other case falls
        // through to the general pipeline.
        if (purpose == "add_emoticon") {
            val path = adapter?.selectedImagePathList
            if (path != null) {
                if (path.size == 1) {
                    val imgPath = adapter?.selectedImagePathList?.get(0)
                    val file = File(imgPath)
                    if (file.exists()) {
                        if (file.length() > BroadcastActions.EMOTICON_MB)
                            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.emoticon_choose_out))
                        else {
                            val intent = Intent()
                            intent.putExtra("add_emoticon", file.absolutePath)
                            setResult(Activity.RESULT_OK, intent)
                            finish()
                        }
                        return
                    }
                }
            }
        }

        // A read-only local copy, which the second map step below reads on the io thread.
        val purpose = purpose
        // QR mode accepts a single image. With more than one selected, a toast is shown and
        // nothing is returned.
        if (purpose == "select_a_qr_code_img" && adapter!!.selectedImagePathList.size > 1) {
            iBaseActivity.dismissPGDialog()
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.only_a_qr_img_for_scan))
            return
        }
        iBaseActivity.showPGDialog(R.string.please_wait)


        // The first map step fills these lists on the io thread and the second step rewrites list.
        // The main-thread subscriber reads all three after both steps have run.
        val videos = ArrayList<String>()
        val videosThumb = ArrayList<String>()
        val list = ArrayList<String>()
        // The first map step sorts the selection into GIFs, videos and plain images. The second
        // compresses or copies the images, and the subscriber puts the lists into the result and
        // finishes.
        Flowable.just("load")
            .map {
                // paths of gif copies, which are never compressed
                val newSelectImages = ArrayList<String>()

                val sel = adapter?.getSelectedImagePathList()
                sel?.let { selectImagePath ->
                    for (path in selectImagePath) {
                        Log.i("lwxpath", path)
                        // A retriever is made for every path and released in finally, which also
                        // runs when the loop leaves through continue.
                        val mediaMetadataRetriever = MediaMetadataRetriever()
                        val tempFile = File(path)
                        try {
                            if (ImageUtil.isGifImage(tempFile)) {
                                // The copy goes to the global cache with a time stamp and the
                                // original name, so picking the same GIF twice gives two different
                                // files.
                                val resizedPath = FileUtil.getGlobalCachePath() + "gif_" + TimeUtil.getRightTime() + "_" + tempFile.name
                                val bitmapSize = ImageUtil.readBitmapSize(tempFile.absolutePath)
                                // Only GIFs whose larger side is over 150 are resized to fit
                                // 150x150. A 400x120 GIF is resized, while a 150x150 GIF is copied
                                // as it is.
                                if (Math.max(bitmapSize[0], bitmapSize[1]) > 150) {
                                    val tempTime = TimeUtil.getRightTime()
                                    try {
                                        resizeGif(FileInputStream(tempFile), FileOutputStream(File(resizedPath)), 150, 150)
                                    } catch (throwable: Throwable) {
                                        Log.i("ImageGridViewActivity", "resizeGif failed ,${tempFile.path},reason is ${throwable.message}")
                                        throwable.printStackTrace()
                                        // The partial output is deleted so that the existence
                                        // check below falls back to copying the original.
                                        File(resizedPath).delete()
                                    }

                                    Log.i("EmoticonManager", "cost time is $tempTime,for resize gif")
                                }
                                // Covers both a small GIF and a failed resize: either way an
                                // unchanged copy of the original is written to resizedPath.
                                if (!FileUtil.isFileExist(resizedPath)) {
                                    Log.i("ImageGridViewActivity", "copy file for gif")
                                    FileUtil.copyFile(tempFile, resizedPath)
                                }

                                // Added to both lists. newSelectImages becomes the input of the
                                // next step, where it marks paths that must not be compressed.
                                newSelectImages.add(resizedPath)
                                list.add(resizedPath);

                                continue
                            } else if (videoInfoMap[path] != null) {
                                videoInfoMap[path]?.let { videoInfo ->
                                    videos.add(videoInfo.filePath)
                                    val thumbPath = FileUtil.getVideoThumbById(videoInfo.thumbPath, videoInfo.filePath)
                                    if (!FileUtil.isFileExist(thumbPath)) {
                                        mediaMetadataRetriever.setDataSource(videoInfo.filePath)
                                        val frameAtTime: Bitmap?
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                            frameAtTime = mediaMetadataRetriever.getScaledFrameAtTime(
                                                1,
                                                MediaMetadataRetriever.OPTION_CLOSEST_SYNC, 480, 640
                                            )
                                        } else {
                                            frameAtTime = ImageUtil.zoomBitmap(mediaMetadataRetriever.getFrameAtTime(1), 480, 640)
                                        }
                                        ImageCompressor.saveBitmapFile(frameAtTime, thumbPath, Bitmap.CompressFormat.JPEG)
                                    }
                                    videosThumb.add(thumbPath)
                                }
                                continue
                            } else {
                                // A plain image goes into list unchanged; the next step compresses
                                // it or copies it.
                                list.add(path);
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            mediaMetadataRetriever.release()
                        }
                    }
                }
                // The GIF copies become the parameter it of the next step.
                return@map newSelectImages
            }
            .map {
                // Originals are kept when the original toggle is checked, and always in QR mode.
                val originalChecked = originalBtn.isChecked || purpose == "select_a_qr_code_img"
                if (!originalChecked) {
                    val newSelectList = ArrayList<String>()
                    for (imgPath in list) {
                        var path = imgPath
                        try {
                            // GIF copies from the first step are skipped, so they are never
                            // compressed.
                            if (!it.contains(path)) {
                                // The compressed copy goes into the current user's image
                                // directory, named with a time stamp and the original name; the
                                // directory is created first.
                                val tempFileName = FileUtil.getImagePathByWith(UserManager.getInstance().userMe.name) +
                                        TimeUtil.getRightTime() + "_" + File(path).name
                                File(FileUtil.getImagePathByWith(UserManager.getInstance().userMe.name)).mkdirs()
                                ImageCompressor.compress(path, 1.0, 1.0, tempFileName)
                                // A missing output is turned into an exception so that the catch
                                // logs it and the original path is kept.
                                if (!FileUtil.isFileExist(tempFileName)) {
                                    throw NullPointerException("file not exist")
                                }
                                path = tempFileName
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                            Log.i("ImageGridViewActivity", "compress img failed,reason is ${throwable.message},file is $path")
                        }
                        // A path whose file does not exist is still returned; it is only logged.
                        if (!FileUtil.isFileExist(path)) {
                            Log.i("ImageGridViewActivity", "send img is not exist,uri is $path")
                        }
                        newSelectList.add(path)
                    }
                    list.clear()
                    list.addAll(newSelectList)
                } else if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
                    val copyList = ArrayList<String>()
                    for (file in list) {
                        if (imageUris.containsKey(file)) {
                            try {
                                val imageUri = imageUris[file]
                                val filePath = FileUtil.getGlobalCachePath() + copyList.size + "_" + File(file).name
                                Log.i("ImageGridViewActivity", "tempPath is $filePath")
                                val tempFile = File(filePath)
                                tempFile.parentFile?.mkdirs()
                                // A stale file with the same name is removed before the copy is
                                // written.
                                if (tempFile.exists()) {
                                    Log.i("ImageGridViewActivity", "tempPath delete ")
                                    tempFile.delete()
                                }
                                val inputStream = contentResolver.openInputStream(imageUri!!)
                                FileUtil.copyFile(inputStream, filePath)
                                copyList.add(filePath)
                            } catch (e: Throwable) {
                                // If the copy fails, the original path is kept so the item is
                                // still returned.
                                copyList.add(file)
                                Log.i("ImageGridViewActivity", "copyFile failed,path is $file , reason is ${e.message}")
                            }
                        } else {
                            copyList.add(file)
                        }
                    }
                    list.clear()
                    list.addAll(copyList)
                }
                list
            }

            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe {
                // The result uses the keys "imageUrl", "videoUrl" and "videoThumbUrl".
                // onActivityResult forwards the preview's own result in the same way.
                val intent = Intent()
                intent.putStringArrayListExtra("imageUrl", list)
                if (videos.size >= 0) {
                    intent.putStringArrayListExtra("videoUrl", videos)
                    intent.putStringArrayListExtra("videoThumbUrl", videosThumb)
                }
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
    }


    /**
     * folderPopup is created only in onImagesLoaded, so this click needs the first image page to
     * have arrived.
     */
    private fun onFolderButtonClicked() {
        folderPopup!!.animationStyle = R.style.anim_popup_dir
        folderPopup!!.showAsDropDown(bottomLayout, 0, 0)
    }

    /**
     * Recreated after every image page, always over the same folders list. Its height is 70% of
     * the screen, for example 1344 px on a 1920 px screen.
     */
    private fun initFolderPopup() {
        val view = LayoutInflater.from(applicationContext).inflate(R.layout.popupwindow_list_layout, null)
        val width = -1
        val height = (screenHeight * 0.7).toInt()
        folderPopup = ImageFolderPopup(width, height, folders, view)
        folderPopup?.setOnImageDirSelected(this)
    }

    /**
     * Decides only by the ending of the lower-cased path, so "IMG.JPG" passes, "clip.mp4" fails
     * and null gives false.
     */
    private fun isImagePath(path: String?): Boolean {
        if (path != null) {
            val lcPath = path.toLowerCase()
            return lcPath.endsWith(".jpg") || lcPath.endsWith(".png") || lcPath.endsWith(".gif") || lcPath.endsWith(".jpeg") || lcPath.endsWith("webp")
        }
        return false
    }

    /**
     * Picks one of two colour sets for the title bar, from AKeyManager.isSecurity() and the login
     * state. onCreate registers it to run again when that security state changes.
     */
    private fun applyTitleTheme() {
        if (!AKeyManager.isSecurity() && AKApplication.isAppHadLogin()) {
            findViewById<View>(R.id.main_head)?.setBackgroundColor(ContextCompat.getColor(this@ImageGridViewActivity, R.color.unsec_title_unpress))
            backView?.setBackgroundResource(R.drawable.unsec_title_selector)
            rightTextView?.setBackgroundResource(R.drawable.unsec_title_selector)
            titleTextView?.setTextColor(ContextCompat.getColor(this@ImageGridViewActivity, R.color.unsec_title_txt_color))
            rightTextView?.setTextColor(ContextCompat.getColor(this@ImageGridViewActivity, R.color.unsec_title_txt_color))
        } else {
            findViewById<View>(R.id.main_head)?.setBackgroundColor(ContextCompat.getColor(this@ImageGridViewActivity, R.color.sec_title_unpress))
            backView?.setBackgroundResource(R.drawable.sec_title_selector)
            rightTextView?.setBackgroundResource(R.drawable.sec_title_selector)
            titleTextView?.setTextColor(ContextCompat.getColor(this@ImageGridViewActivity, R.color.sec_title_txt_color))
            rightTextView?.setTextColor(ContextCompat.getColor(this@ImageGridViewActivity, R.color.sec_title_txt_color))
        }
    }

    /**
     * Each call fetches the next image page on the io thread and delivers it on the main thread. A
     * throw from the query call itself reaches onImagesError.
     */
    private fun loadImages() {
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.loading_image))
        Flowable.just("query")
                .map { loadingStr -> queryImages(loadingStr) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ isAdd->onImagesLoaded(isAdd)},{error->  onImagesError(error)})
    }

    /**
     * Reads one page of image rows, newest DATE_ADDED first, starting at imagePaths.size. API
     * levels above P pass limit, offset and sort through query arguments in a Bundle; older ones
     * put "LIMIT offset,count" into the sort order. For example, the second call after 1000 rows
     * reads rows 1000 to 1999.
     */
    private fun queryImages(loading: String):Boolean {
        val startTime = System.currentTimeMillis()
        val cursor: Cursor?
        imageInfos.clear()

        val contentResolver = contentResolver
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            val imageUri = MediaStore.Images.Media.getContentUri("external")
            val bundle = Bundle()
            bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Images.Media.MIME_TYPE + " like ? ")
            bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("image/%"))
            bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Images.Media.DATE_ADDED))
            bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
            bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, imagePageNum)
            bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, imagePaths.size)
            cursor = contentResolver.query(imageUri, null, bundle, null)
        }else{
            cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, "${MediaStore.Images.Media.MIME_TYPE} like ? ", arrayOf("image/%"), "${MediaStore.Images.Media.DATE_ADDED} DESC LIMIT ${imagePaths.size},$imagePageNum")}


        Log.i("ImageGridViewActivity", "query consume time:${System.currentTimeMillis() - startTime}")
        try {
            while (cursor!!.moveToNext()) {
                val long = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_ADDED))
                val imagePath = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA))

                Log.i("ImageGridViewActivity", "lwxsort long is $long,path is $imagePath")

                val temp = VideoInfo()
                // Every row is added to imagePaths before the type check, so the offset also
                // counts skipped rows, which never reach imageInfos.
                imagePaths.add(imagePath)
                if (!isImagePath(imagePath)) {
                    Log.i("ImageGridViewActivity", "unSupport type ,ignore")
                    continue
                }
                temp.thumbPath = imagePath
                temp.add = long.toString()
                imageInfos.add(temp)
                totalCount += 1
            }

            cursor.close()
        } catch (throwable: Throwable) {
            Log.d("ImageGridViewActivity", throwable.message)
            throwable.printStackTrace()
        }

        // add holds the seconds as text, so this is a string comparison in descending order. It
        // matches numeric order for timestamps with the same number of digits.
        if (imageInfos.size > 1) {
            imageInfos.sortWith(Comparator { o1: VideoInfo, o2: VideoInfo ->
                compareValues(o2.add, o1.add)
            })
        }
        // The first non-empty page creates the recent-images folder, with its newest image as the
        // cover and allImageNum as its count. That value is already known because onCreate runs
        // getAllAlbum before the first load.
        if (isFirst && imageInfos.size > 0) {
            isFirst = false
            val file = imageInfos[0]
            val folder = ImageFolder()
            folder.name = allPicName
            folder.firstImagePath = file.thumbPath
            folder.count = allImageNum
            folders.add(folder)
            map[allPicName] = folder
        }
        Log.i("ImageGridViewActivity", "consume time:${System.currentTimeMillis() - startTime}")
        // Always returns true. Failures while reading the cursor are caught and logged above, and
        // the page then holds only the rows read so far.
        return true

    }



    /**
     * Appends the page's image paths to thumbPaths, then creates or refreshes the adapter and
     * rebuilds the folder popup.
     */
    private fun onImagesLoaded(isAdd:Boolean) {
        imagesLoaded = isAdd
        iBaseActivity.dismissPGDialog()
        for (item in imageInfos) {
            thumbPaths.add(item.thumbPath)
        }
        setupAdapter()

        initFolderPopup()
    }

    private fun onImagesError(throwable: Throwable) {
        throwable.printStackTrace()
        iBaseActivity.dismissPGDialog()
    }

    /**
     * Reads one page of videos, newest first, starting at videoInfoMap.size + needDropSize, and
     * appends the accepted rows to vedios, videoInfoMap and videoPaths. It always returns true,
     * and a failed query leaves the page empty.
     */
    private fun queryVideos(vedios: MutableList<VideoInfo>, startTime: Long,lading:String): Boolean {
        val contentResolver = contentResolver
        var cursor: Cursor? = null
        try {
            if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
                val videoUri = MediaStore.Video.Media.getContentUri("external")
                val bundle = Bundle()
                bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Video.Media.MIME_TYPE + " like ? ")
                bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("video/%"))
                bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Video.Media.DATE_ADDED))
                bundle.putInt(ContentResolver.QUERY_ARG_SORT_DIRECTION, ContentResolver.QUERY_SORT_DIRECTION_DESCENDING)
                bundle.putInt(ContentResolver.QUERY_ARG_LIMIT, videoPageNum)
                bundle.putInt(ContentResolver.QUERY_ARG_OFFSET, videoInfoMap.size + needDropSize)
                cursor = contentResolver.query(videoUri, null, bundle, null)
            }else{
                cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "${MediaStore.Video.Media.MIME_TYPE} like ? ", arrayOf("video/%"), "${MediaStore.Video.Media.DATE_ADDED} DESC LIMIT ${videoInfoMap.size+needDropSize},$videoPageNum")
            }

        }catch (throwable: Throwable){

            throwable.printStackTrace()

            Log.d("ImageGridViewActivity", throwable.message)

        }
        try {
            // use closes the cursor; a null cursor from a failed query skips the whole block.
            cursor?.use { videoCursor ->
                val pathColumn = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)
                val mimeTypeColumn = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.MIME_TYPE)
                val titleColumn = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.TITLE)
                val idColumn = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID)

                if (videoCursor.moveToFirst()) {
                    do {
                        try {

                            val temp = VideoInfo()
                            temp.filePath = videoCursor.getString(pathColumn)
                            temp.mimeType = videoCursor.getString(mimeTypeColumn)
                            temp.title = videoCursor.getString(titleColumn)

                            // DATE_TAKEN is read as text, and a read failure leaves add empty
                            // rather than dropping the row.
                            val date: String = try {
                                videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_TAKEN))
                            } catch (e: Throwable) {
                                ""
                            }
                            temp.add = date

                            val durationColumn =
                                videoCursor.getString(videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION))
                            var duration = ""
                            durationColumn?.let {
                                duration = it
                            }
                            // DURATION is in milliseconds; a null value passes "" and
                            // formatDuration then returns "".
                            temp.duration = formatDuration(duration)

                            val id = videoCursor.getLong(idColumn)
                            Log.d("lwx", "id is $id")
                            val contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id)

                            temp.uri = contentUri

                            var vedioPath = ""

                            // A thumbnail path is looked up only below Q; from Q on, thumbPath
                            // stays "".
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                vedioPath = getVedioThumbnail("$id")
                            }

                            temp.id = id
                            temp.thumbPath = vedioPath

                            // A row is kept only when it has a positive id and FileUtil classes
                            // its path as video. Any other row only raises needDropSize, so the
                            // next offset still moves past it.
                            if (temp.id > 0 && FileUtil.getFileType(temp.filePath, false) == "video") {
                                videoInfoMap[temp.filePath] = temp
                                vedios.add(temp)
                                Log.d("ImageGridViewActivity", temp.toString())
                            } else {
                                needDropSize++
                            }
                        } catch (throwable: Throwable) {
                            throwable.printStackTrace()
                        }

                    } while (videoCursor.moveToNext())
                    videoCursor.close()
                }

                Log.i("ImageGridViewActivity", "queryVideo cost time is ${System.currentTimeMillis() - startTime}")
            }
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            Log.d("ImageGridViewActivity", throwable.message)
        }

        Log.d("ImageGridViewActivity", "query video size is ${vedios.size}")
        // Only this call's page is appended, because queryVideo hands in a new empty list each
        // time.
        for (item in vedios) {
            videoPaths.add(item.filePath)
        }
        return true
    }

    /**
     * The first video load creates the adapter over videoPaths; later loads switch the existing
     * adapter to videoPaths and videoInfoMap through refreshData.
     */
    private fun onVideosLoaded(isAdd:Boolean) {
        iBaseActivity.dismissPGDialog()

        if (adapter == null) {
            adapter = ImageGridAdapter(applicationContext, videoPaths, R.layout.grid_item, null, true, maxSelectCount, videoInfoMap)
            gridView?.adapter = adapter
        } else {
            Log.i("ImageGridViewActivity", "video path size is ${videoPaths.size}")
            adapter?.refreshData(null, videoPaths, true, videoInfoMap)
        }
    }

    private fun onVideosError(error: Throwable?) {
        iBaseActivity.dismissPGDialog()
    }

    /**
     * Lists an album from its directory on disk instead of from MediaStore, and returns file names
     * only; the adapter gets the directory path separately.
     */
    private fun listFolderImages(folder: ImageFolder): List<String> {
        val directory = folder.dir
        return listImageNames(directory)
    }

    private fun onFolderImagesLoaded(folder: ImageFolder,loading: List<String>) {
       folderPopup?.dismiss()

        adapter?.let {
            // currentDir was set by selected() before this listing started, and the adapter joins
            // it with each file name.
            it.refreshData(currentDir!!.absolutePath, loading, false, videoInfoMap)
        } ?: kotlin.run {
            adapter = ImageGridAdapter(applicationContext, loading, R.layout.grid_item, currentDir!!.absolutePath, false, maxSelectCount)
            gridView?.adapter = adapter
        }

        imageDirTV?.text = folder.name

    }

    private fun onFolderError(throwable: Throwable?) {
        folderPopup?.dismiss()
    }

    /**
     * Finds the title bar views, sets the grid's paging listener and column count, and hides
     * controls that the given purpose does not use.
     */
    private fun initView() {
        backView = findViewById(R.id.tv_title_back)
        titleTextView = findViewById<View>(R.id.image_tv_title_lh) as TextView
        rightTextView = findViewById<View>(R.id.image_btn_right_lh) as TextView
        confirmButton = findViewById<View>(R.id.button_confirm) as Button
        gridView = findViewById<View>(R.id.image_grid_view) as GridView

        gridView!!.setOnScrollListener(ScrollLoadListener(object : ScrollLoadListener.LoadMoreCallback {
            override fun execute() {
                val folder = map[currentFolderName]
                Log.i("ImageGridViewActivity", "lwx load more ${imagePaths.size}_${videoPaths.size}，size is ${folder?.count?.toString() ?: "null"},needDropSize is $needDropSize")
                // Videos load while the rows read plus the rows dropped stay below the folder's
                // total: with a count of 2500 and 1000 read, another page is fetched. The images
                // branch loads only after a full page, and an album folder never pages, since it
                // is listed whole.
                if (currentFolderName == allVideoName && (videoPaths.size + needDropSize) < folder!!.count) {
                    queryVideo()
                } else if (currentFolderName == allPicName && imagePaths.size % imagePageNum == 0) {
                    checkStorageAndLoad()
                }
            }
        }))

        // Four columns when screenWidth is at least 720, three below that.
        if (iBaseActivity.screenWidth >= 720) {
            gridView?.numColumns = 4
        } else {
            gridView?.numColumns = 3
        }

        // QR mode hides the preview entry, and the image-only purpose hides the original-size
        // toggle.
        if (purpose == "select_a_qr_code_img") {
            gone(rightTextView)
        }

        if (purpose == BroadcastActions.IMAGE_ONLY_PURPOSE) {
            gone(originalBtn)
        }
    }

    /**
     * With nothing selected, the title shows the current folder name and the confirm button is
     * hidden and disabled. Otherwise the title and the button text show the number of selected
     * items.
     */
    private fun refreshView() {
        val adapter = adapter
        if (adapter == null) {
            Log.w("ImageGridViewActivity", "adapter is null")
            return
        }
        val ic_user_selected = adapter.selectedImagePathList
        if (ic_user_selected == null) {
            Log.w("ImageGridViewActivity", "ic_user_selected is null")
            return
        }
        val selectedSize = ic_user_selected.size
        if (ic_user_selected.size == 0) {
            titleTextView!!.text = currentFolderName
            confirmButton!!.isEnabled = false
            gone(confirmButton)
        } else {
            titleTextView!!.text = ResourceUtils.getString(context, R.string.choose_picture_x, selectedSize)
            visible(confirmButton)
            confirmButton!!.isEnabled = true
            confirmButton!!.text = ResourceUtils.getString(context, R.string.ensure_x_x, adapter.getSelectedImagePathList().size)
        }
    }

    /**
     * Used only for the recent-images pages: the first page creates the adapter over thumbPaths,
     * and later pages only notify it of the change.
     */
    private fun setupAdapter() {
        if (adapter == null) {
            adapter = ImageGridAdapter(applicationContext, thumbPaths, R.layout.grid_item, null, true, maxSelectCount, null)
            gridView?.adapter = adapter
        } else {
            adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns the names of the image files in dir, newest modification first by
     * FileTimeComparator; a directory that does not exist gives an empty list.
     */
    private fun listImageNames(dir: String): List<String> {
        val result = ArrayList<String>()
        val imgDir = File(dir)
        if (imgDir.exists()) {
            val files = imgDir.listFiles { dir, filename -> acceptImageFile(dir, filename) }

            val arrayList = ArrayList<File>()
            for (file in files) {
                arrayList.add(file)
            }
            Collections.sort(arrayList, FileTimeComparator())
            for (file in arrayList) {
                result.add(file.name)
            }
        }
        return result
    }

    /**
     * Filter used by listImageNames, applying isImagePath to the full path.
     */
    private fun acceptImageFile(dir: File, filename: String): Boolean {
        return isImagePath(dir.absolutePath + File.separator + filename)
    }

    /**
     * Counts the directory entries that pass the image extension filter, and returns 0 when the
     * directory does not exist.
     */
    private fun countImagesIn(path: String): Int {
        val imageNames = ArrayList<String>()
        val dir = File(path)
        if (dir.exists()) {
            val count = dir.list { dir, filename -> acceptImageFileInDir(dir, filename) }
            return count.size
        }
        return 0
    }

    private fun acceptImageFileInDir(dir: File, filename: String): Boolean {
        return isImagePath(dir.absolutePath + File.separator + filename)
    }

    /**
     * With external storage not mounted, shows a toast, closes the progress dialog and loads
     * nothing.
     */
    internal fun checkStorageAndLoad() {
        if (Environment.getExternalStorageState() != android.os.Environment.MEDIA_MOUNTED) {
            iBaseActivity.showToast(R.string.no_find_storge)
            iBaseActivity.dismissPGDialog()
            return
        }
        loadImages()
    }

    /**
     * requestWindowFeature is called before the content view is set, as Android requires. The
     * folder names are set before initView and before the background getAllAlbum, whose map keys
     * depend on them. checkStorageAndLoad runs only after getAllAlbum, so the recent folder's
     * count is known when queryImages creates it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_imagegridview)
        screenHeight = iBaseActivity.getScreenHeight()

        val intent = intent
        if (intent != null) {
            purpose = intent.getStringExtra("purpose")
        }

        // The READ_MEDIA_VISUAL_USER_SELECTED extra controls whether the permission banner with
        // its two links is shown.
        val isSlectedPicture = intent.getBooleanExtra("READ_MEDIA_VISUAL_USER_SELECTED",false)

        permission_btn.setVisibility(if (isSlectedPicture)View.VISIBLE else View.GONE);

        val choosestr =
            ResourceUtils.getString(context, R.string.manager_choose_img_2)
        val allowstr =
            ResourceUtils.getString(context, R.string.manager_choose_img_4)
        // The banner joins four string pieces. The two links are placed over pieces 2 and 4, found
        // with indexOf, which gives the first place each text appears in the joined string.
        val sx =
            ResourceUtils.getString(context, R.string.manager_choose_img_1) + ResourceUtils.getString(
                context,
                R.string.manager_choose_img_2
            ) + ResourceUtils.getString(context, R.string.manager_choose_img_3)+ ResourceUtils.getString(context, R.string.manager_choose_img_4)

        val builder = SpannableString(sx)
        // The whole text is black first; the two clickable spans below paint their own ranges in
        // the link colour.
        builder.setSpan(
            ForegroundColorSpan(this.getResources().getColor(R.color.black)),
            0,
            sx.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        val clickableColor = this.getResources().getColor(R.color.btn_login_beep)


        builder.setSpan(
            object : ClickableSpan() {
                // After the permission Flowable from GardeRexUtils emits, the albums are scanned
                // again on the io thread, and then checkStorageAndLoad fetches the next image page
                // on the main thread.
                override fun onClick(view: View) {
                    GardeRexUtils.getRequestWriteAndReadPermissionsAgain(iBaseActivity.rxPermissions)
                        .map {
                            getAllAlbum()
                            return@map it
                        }
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .`as`(bindAutoDispose())
                        .subscribe {
                            checkStorageAndLoad()
                        }
                }

                override fun updateDrawState(ds: TextPaint) {

                    super.updateDrawState(ds)
                    ds.color = clickableColor
                    ds.isUnderlineText = false
                }

            }, sx.indexOf(choosestr), sx.indexOf(choosestr) + choosestr.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        builder.setSpan(
            object : ClickableSpan() {
                // The second link opens the app settings through GardeRexUtils and closes this
                // screen.
                override fun onClick(view: View) {
                    GardeRexUtils.gotoApplicationSetting()
                    finish()
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.color = clickableColor
                    ds.isUnderlineText = false
                }

            }, sx.indexOf(allowstr), sx.indexOf(allowstr) + allowstr.length,
            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        )



        // Without LinkMovementMethod, the TextView would not pass taps to the ClickableSpans.
        permission_btn.setMovementMethod(LinkMovementMethod.getInstance());

        permission_btn.setText(builder)


        // Emoticon picking sets 0, the image-only purpose takes "maxNum" with 8 as the default,
        // and every other case, including a missing purpose, uses the configured limit.
        maxSelectCount = AKCAppConfiguration.imgMsgMultiLimit()

        if (purpose != null) {
            if (purpose == "add_emoticon") {
                maxSelectCount = 0
            } else if (purpose == BroadcastActions.IMAGE_ONLY_PURPOSE) {
                maxSelectCount = intent.getIntExtra("maxNum", 8)
            } else {
                maxSelectCount = AKCAppConfiguration.imgMsgMultiLimit()
            }
        }

        allPicName = ResourceUtils.getString(context, R.string.picture_recently);
        allVideoName = ResourceUtils.getString(context, R.string.video_msg_x);

        currentFolderName = allPicName

        // Registration comes before any loading so that selection events from the adapter and the
        // preview screen reach this activity.
        register()

        initView()
        bindListeners()

        iBaseActivity.registerSecurityChangedListener {
            applyTitleTheme()
        }

        iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.loading_image))

        // The album scan runs in the background, and only after it ends does the first image page
        // load on the UI thread.
        doAsync {
            getAllAlbum()
            uiThread {
              checkStorageAndLoad()
            }
        }
    }

    /**
     * EventBus registration ends here, matching register() in onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()
        unregister()
        iBaseActivity.dismissPGDialog()
    }

    /**
     * Takes the selection back from the preview screen: the original paths of checked photos
     * become the adapter's selection. The original toggle follows the first photo's isSource and
     * is left unchanged when the list is empty.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PhotosSelectedEvent) {
        val photos = event.photos
        val selectImages = ArrayList<String>()
        for (photo in photos) {
            if (photo.isChecked) {
                selectImages.add(photo.getOriginalPath())
            }
        }
        if (photos.size > 0) {
            originalBtn.isChecked = photos[0].isSource
        }
        adapter?.setSelectedImage(selectImages)
        (adapter as BaseAdapter?)?.notifyDataSetChanged()
        refreshView()
    }

    /**
     * Each call reads the page after the videos already read, into a new list, so repeated calls
     * keep appending to videoPaths.
     */
    fun queryVideo(){
        val startTime = System.currentTimeMillis()
        iBaseActivity.dismissAlertDialog()
        iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.loading_image))
        val videos = ArrayList<VideoInfo>()

        Flowable.just("query")
            .map { loadingStr -> queryVideos(videos, startTime,loadingStr) }
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .`as`(bindAutoDispose())
            .subscribe({ isAdd->onVideosLoaded(isAdd) },{error->onVideosError(error)})
    }

    /**
     * Called from onCreate and paired with unregister() in onDestroy.
     */
    fun register() {
        EventBus.getDefault().register(this)
    }

    /**
     * Picking the folder already shown only closes the popup. The recent folder reuses thumbPaths,
     * the video folder queries the next video page, and any other folder is listed from its
     * directory on the io thread.
     */
    override fun selected(folder: ImageFolder) {
        if (currentFolderName == folder.name) {
            folderPopup?.dismiss()
            return
        }

        currentFolderName = folder.name

        // Runs after currentFolderName changes, so that an empty selection shows the new folder's
        // name.
        refreshView()

        if (allPicName == folder.name) {
            adapter?.refreshData(null, thumbPaths, true, videoInfoMap)
            imageDirTV?.text = folder.name
            folderPopup?.dismiss()
            return
        }
        if (allVideoName == folder.name) {
            queryVideo()
            imageDirTV?.text = folder.name
            folderPopup?.dismiss()
            return
        }

        currentDir = File(folder.dir)
        Flowable.just(folder)
                .map { currentFolder -> listFolderImages(currentFolder) }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .`as`(bindAutoDispose())
                .subscribe({ imageNames ->onFolderImagesLoaded(folder,imageNames) },{error-> onFolderError(error)})
    }

    fun unregister() {
        EventBus.getDefault().unregister(this)
    }

    /**
     * Acts only on RESULT_OK for request 17. When the preview returns the "add_emoticon" marker,
     * the confirm path runs here; otherwise the preview's own intent is passed on as this
     * activity's result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 17) {
                if ("add_emoticon" == intent?.getStringExtra("add_emoticon")) {
                    confirmButton?.performClick()
                } else {
                    setResult(Activity.RESULT_OK, intent)
                    finish()
                }
            }
        }
    }

    /**
     * The adapter posts this event when the selection changes, and refreshView updates the title
     * and the confirm button.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ImageGridAdapter.Event) {
        refreshView()
    }

    /**
     * Orders files by lastModified, newest first. A null or missing file sorts before an existing
     * one, and two such files compare equal.
     */
    class FileTimeComparator : Comparator<File> {
        override fun compare(o1: File?, o2: File?): Int {
            var nullCheck1 = if (o1 == null || !o1.exists()) 1 else 0
            var nullCheck2 = if (o2 == null || !o2.exists()) 1 else 0
            if (nullCheck1 != 0 && nullCheck2 != 0) {
                return 0
            }
            if (nullCheck1 != 0)
                return -1
            if (nullCheck2 != 0)
                return 1
            val time1 = o1!!.lastModified()
            val time2 = o2!!.lastModified()
            return java.lang.Long.compare(time2, time1)
        }
    }

    /**
     * When scrolling stops with the last item visible, it calls back if the last position and the
     * item's screen y both differ from the stored pair, storing the new pair. It also calls back
     * if both match the stored pair, and then clears it. Every other idle stop clears the stored
     * pair as well.
     */
    class ScrollLoadListener(var call: LoadMoreCallback) : AbsListView.OnScrollListener {
        var getLastVisiblePosition = 0;
        var lastVisiblePositionY = 0;

        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
            if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                if (view.lastVisiblePosition == (view.count - 1)) {
                    val v = view.getChildAt(view.childCount - 1)
                    val location = IntArray(2)
                    if (v != null) {
                        v.getLocationOnScreen(location)
                        val y = location[1]
                        if (view.lastVisiblePosition != getLastVisiblePosition && lastVisiblePositionY != y) {
                            //第一次拖至底部
                            getLastVisiblePosition = view.lastVisiblePosition
                            lastVisiblePositionY = y
                            call.execute()
                            return
                        } else if (view.lastVisiblePosition == getLastVisiblePosition
                                && lastVisiblePositionY == y) {
                            //第二次拖至底部
                            call.execute()
                        }
                    }
                }

                //滚动到其他位置后重置
                getLastVisiblePosition = 0
                lastVisiblePositionY = 0
            }
        }

        /**
         * Left empty; paging is decided only when scrolling becomes idle.
         */
        override fun onScroll(view: AbsListView?, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {

        }



        /**
         * Implemented in initView to pick the next image or video page for the folder shown.
         */
        interface LoadMoreCallback {
            fun execute()
        }
    }

    /**
     * Turns milliseconds in text form into "HH:MM:SS". "3725000" gives 3725 s, which is 1 h, 62 %
     * 60 = 2 min and 5 s, so "01:02:05". Hours are not wrapped, and text that is not a number
     * gives "".
     */
    fun formatDuration(duration:String):String{
        var endTime = ""
        try {
            val value = duration.toInt() / 1000
            val minute = value / 60
            val hour = minute / 60
            val second = value%3600%60
            val minStr = (minute%60).toString()
            val hourStr = hour.toString()
            val secondStr = second.toString()
            endTime = (if (hourStr.length<2) "0$hourStr" else hourStr)+":"+
            (if (minStr.length<2) "0$minStr" else minStr)+":" +
            (if (secondStr.length<2) "0$secondStr" else secondStr)
        }catch (e:Throwable){
            e.stackTrace
        }
        return endTime
    }


    /**
     * Rebuilds the album list. Above P it reads every image row, groups rows by parent directory,
     * counts them and fills imageUris; below that, a grouped query gives one row per album and
     * each album is counted on disk. In both cases the video folder is added unless the purpose is
     * image-only, and the recent folder's count is updated at the end.
     */
    fun getAllAlbum() {
        val startTime = System.currentTimeMillis()
        // A rescan (after the permission is asked again) counts the albums afresh. The recent
        // folder, made once by queryImages, stays and takes the new total at the end.
        folders.retainAll { it === map[allPicName] }
        // Album entries and the video entry are dropped, and the video entry is added again below
        // if a video exists.
        map.keys.retainAll(setOf(allPicName))
        allImageNum = 0
        if (Build.VERSION.SDK_INT>Build.VERSION_CODES.P){
            try {
                val resolver = contentResolver
                val imageUri = MediaStore.Images.Media.getContentUri("external")
                val bundle = Bundle()
                bundle.putString(
                    ContentResolver.QUERY_ARG_SQL_SELECTION,
                    MediaStore.Images.Media.MIME_TYPE + " like ? "
                )
                bundle.putStringArray(
                    ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf(
                        "image/%"
                    )
                )
                // The rows are unsorted, so each album's cover is simply the first of its rows
                // that the cursor returns.
                resolver.query(imageUri, null, bundle, null)?.use { cursor ->
                    val idColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
                    val displayName: Int =
                        cursor.getColumnIndexOrThrow(MediaStore.Images.Media.BUCKET_DISPLAY_NAME)
                    val titleName: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
                    val urlColumn: Int = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)
                    while (cursor.moveToNext()) {
                        val id = cursor.getLong(idColumn)
                        var name = cursor.getString(displayName) // 文件夹名（相册名）
                        val title = cursor.getString(titleName)
                        val contentUri = ContentUris.withAppendedId(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            id
                        )
                        val filePath = cursor.getString(urlColumn)
                        if (name == null || name.length == 0) {
                            name = "root"
                        }
                        Log.i("ImageGridViewActivity", "image filePath is $filePath")
                        // Gives the parent directory; "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". A
                        // path with no slash makes substring throw, and the catch below then ends
                        // the image scan.
                        val filePath1 = filePath.substring(0, filePath.lastIndexOf("/"))
                        Log.i("ImageGridViewActivity", "image album is $filePath1")
                        var folder= map[filePath1];
                        if (folder==null){
                            folder = ImageFolder()
                            folder.firstImagePath=filePath;
                            folder.dir=filePath1;
                            folder.name=name;
                            folders.add(folder)
                            map[filePath1] = folder
                        }
                        folder.count=folder.count+1;
                        allImageNum += 1
                        if (filePath != null && filePath.length != 0) {
                            imageUris[filePath] = contentUri
                        }
                    }
                }

            } catch (ex: Throwable) {
                Log.i("ImageGridViewActivity", "MediaStore query image Album failed,reason is ${ex.message}")
                ex.printStackTrace()
            }

            try {
                // The image-only purpose never gets a video folder.
                if (BroadcastActions.IMAGE_ONLY_PURPOSE!=purpose){
                    Log.i("ImageGridViewActivity", "query video now")
                    val resolver = contentResolver
                    val videoUri = MediaStore.Video.Media.getContentUri("external")
                    val bundle = Bundle()
                    bundle.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.Video.Media.MIME_TYPE + " like ? ")
                    bundle.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("video/%"))
                    bundle.putStringArray(ContentResolver.QUERY_ARG_SORT_COLUMNS, arrayOf(MediaStore.Video.Media.DATE_ADDED))
                    // The first row supplies the cover path, and cursor.count, the number of all
                    // matching video rows, becomes the folder's count.
                    resolver.query(videoUri, null, bundle, null)?.use { cursor ->

                    if (cursor.moveToFirst()) {

                        val temp = VideoInfo()

                        val pathColumn = cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)


                        temp.filePath = cursor.getString(pathColumn)

                        Log.d("ImageGridViewActivity", "new thumn url is ${temp.filePath}")

                        val folder = ImageFolder()
                        folder.name = allVideoName
                        folder.firstImagePath = temp.filePath
                        // The video entry goes at index 1, or first when there are no image
                        // albums in the list.
                        folders.add(Math.min(1, folders.size), folder)
                        map[allVideoName] = folder
                        folder.count = cursor.count

                        cursor.close()
                    }
                    }
                }

            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }else{
            try {
                val resolver = contentResolver
                // the selection closes the WHERE clause so that the rows are grouped by album
                val query = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Images.Media.BUCKET_DISPLAY_NAME,MediaStore.Images.Media.DATA), "${MediaStore.Images.Media.MIME_TYPE} like ? ) group by (${MediaStore.Images.Media.BUCKET_DISPLAY_NAME}",arrayOf("image/%"),null)

                while (query!!.moveToNext()) {

                    val absolutePath = query.getString(query.getColumnIndex(MediaStore.Images.Media.DATA))
                    if (!isImagePath(absolutePath)) {
                        Log.w("ImageGridViewActivity", "we think it is not image:$absolutePath")
                        continue
                    }

                    var name = query.getString(query.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME))
                    val path = absolutePath.substring(0, absolutePath.lastIndexOf("/"))

                    Log.i("ImageGridViewActivity", "lwx test " + name)
                    if (name == null || name.length == 0) {
                        name = "root"
                    }

                    // Only the first row for a directory creates its folder and adds to
                    // allImageNum.
                    if (map[path] == null) {
                        val imageFolder = ImageFolder()
                        imageFolder.firstImagePath = absolutePath
                        imageFolder.dir = path
                        imageFolder.name = name
                        imageFolder.count = countImagesIn(path)

                        folders.add(imageFolder)
                        map[path] = imageFolder
                        allImageNum += imageFolder.count
                    }

                }
                query.close()
                if (BroadcastActions.IMAGE_ONLY_PURPOSE!=purpose){
                    Log.i("ImageGridViewActivity", "query video now")

                    // "LIMIT 0,1" gives at most the newest video, so the loop below runs once at
                    // most.
                    val videoCursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, "${MediaStore.Video.Media.MIME_TYPE} like ? ", arrayOf("video/%"), "${MediaStore.Video.Media.DATE_ADDED} DESC LIMIT 0,1")

                    if (videoCursor != null && videoCursor.moveToFirst()) {
                        do {
                            val temp = VideoInfo()

                            val pathColumn = videoCursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA)


                            temp.filePath = videoCursor.getString(pathColumn)

                            Log.d("lwx", "new thumn url is ${temp.filePath}")

                            val folder = ImageFolder()
                            folder.name = allVideoName
                            folder.firstImagePath = temp.filePath
                            // The video entry goes at index 1, or first when there are no image
                            // albums. The count comes from a separate query of all video rows.
                            folders.add(Math.min(1, folders.size), folder)
                            map[allVideoName] = folder
                            resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Video.Media._ID), "${MediaStore.Video.Media.MIME_TYPE} like ? ", arrayOf("video/%"), null)?.use { countCursor ->
                                folder.count = countCursor.count
                            }
                        } while (videoCursor.moveToNext())
                    }
                    videoCursor?.close()
                }

            } catch (throwable: Throwable) {
                throwable.printStackTrace()
            }
        }
        // When this runs before the first queryImages call, as it does from onCreate, the recent
        // folder does not exist yet, and queryImages later takes allImageNum when it creates the
        // folder.
        map[allPicName]?.count = allImageNum
        Log.i("ImageGridViewActivity", "lwx cost time is ${System.currentTimeMillis() - startTime}")
    }


    /**
     * Called only below Q. Any failure of the thumbnail query gives "".
     */
    fun getVedioThumbnail( id:String):String {
        val vedioThumbnail:String
        try {
           vedioThumbnail = queryVideoThumbPath(id)

        }catch (throwable: Throwable){
            throwable.printStackTrace()
            return ""
        }

        return vedioThumbnail
    }

    /**
     * Holder shared by both loaders. For images it keeps only thumbPath and add, with DATE_ADDED
     * as text. For videos it keeps the file, MIME type, title, formatted duration, DATE_TAKEN,
     * content URI, id and, below Q, the thumbnail path. An id of 0 fails the id > 0 check in
     * queryVideos.
     */
    class VideoInfo {
        var filePath: String = ""
        var mimeType: String = ""
        var thumbPath: String = ""
        var uri: Uri? = null
        var title: String = ""
        var duration: String = ""
        var add: String = ""
        var id:Long = 0

        override fun toString(): String {
            return "VideoInfo(filePath='$filePath', mimeType='$mimeType', thumbPath='$thumbPath', title='$title', duration='$duration', add='$add', uri=$uri, id=$id)"
        }
    }

    companion object
}
