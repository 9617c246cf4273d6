/*
 * Shows the signed-in user's own profile and lets them edit its fields. init attaches click
 * listeners that open editor screens under request codes, and onActivityResult writes each result
 * into UserManager's userMe. updateUserInfo then sends that change to the server on a background
 * thread and posts an UpdateUserInfoResultEvent, which onEventMainThread turns into a re-render or
 * a failure toast. An avatar change goes through a crop and then dealPic, which writes two temp
 * PNGs, copies them into the cache, runs an optional image check and uploads both files; only when
 * both uploads report back is the profile update sent. Every edit keeps a clone of the user taken
 * before the change, so a failed update can restore it as userMe.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.R
import ak.im.module.User
import ak.im.modules.display_name.OrgDepartmentManger
import app.im.modules.dlp.DLPManger
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.SyncManager
import ak.im.sdk.manager.UserManager
import im.ui.view.CircleImageView
import im.ui.view.CustomTextView
import im.ui.view.EmojiconTextView
import ak.im.uitls.AKCCheckPoint
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageCompressor
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.im.utils.ScreenUtils
import ak.im.utils.StringUtils
import ak.view.AKeyPGDialog
import app.ui.adapter.LabelAdapter
import app.ui.adapter.OrgDepAdapter
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.asim.protobuf.Garderex
import com.google.android.flexbox.FlexWrap
import com.google.android.flexbox.FlexboxLayoutManager
import event.DlpSupportEvent
import app.event.LastSeenRefreshEvent
import event.NoUserMeEvent
import event.ProfileRefreshEvent
import app.event.PropertyChangedEvent
import app.event.ToastEvents
import event.UpdateUserInfoEvent
import event.UpdateUserInfoResultEvent
import events.MineRefreshEvent
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import task.UploadCallback
import task.UploadTask
import views.ViewUtils
import views.gone
import views.visible

/**
 * State is split between the user field, which holds the object this screen last rendered, and
 * userMe in UserManager, which every edit changes. The public avatar fields are shared between
 * dealPic and the callbacks of its UploadTask.
 */
class ProfileActivity : SlideBaseActivity() {
    private var labelAdapter: LabelAdapter? = null
    /**
     * Set by refreshUserInfo to userMe, or to the locally stored user when userMe is null. It
     * stays null until the first refresh. refreshLabels, the email row and the rollback clone in
     * onActivityResult all read it.
     */
    private var user: User? = null

    /**
     * Taken from the rendered user in refreshUserInfo and replaced by the value returned for
     * request 52.
     */
    private var akeyId: String? = null
    /**
     * Filled the first time avatarTempPath is read and cleared only after both avatar uploads
     * succeed, so every avatar attempt until then reuses one temp name.
     */
    private var avatarTempImageName: String? = null//头像临时文件

    /**
     * Decoded in dealPic from the cropped image. It is written into both temp files and, once both
     * uploads succeed, set as userMe's head image.
     */
    @JvmField
    var avatarBitmap: Bitmap? = null

    /**
     * In this class it is only ever cleared, in the upload success callback.
     */
    @JvmField
    var tempImagePath: String? = null

    /**
     * Target of the full-size temp PNG. When the temp path is a vault path it is not set by the
     * write, so dealPic points it at the crop output file instead. The upload callbacks delete it
     * on failure and after both files succeed.
     */
    @JvmField
    var originalAvatarFile: File? = null

    /**
     * Same role as originalAvatarFile, for the second of the two uploaded copies.
     */
    @JvmField
    var thumbAvatarFile: File? = null

    /**
     * Opened in dealPic only for non-vault paths and closed in its finally block. The fields keep
     * the closed streams afterwards.
     */
    private var originalOutputStream: OutputStream? = null
    private var thumbOutputStream: OutputStream? = null
    /**
     * Replaced by a new dialog each time an upload starts, so dismissDialog only reaches the most
     * recent one.
     */
    @JvmField
    var progressDialog: AKeyPGDialog? = null
    /**
     * Set by the success callback tagged "numorder_1" and written to userMe as the original head
     * image once both uploads are done.
     */
    @JvmField
    var avatarOriginUrl: String? = null
    /**
     * Set by the success callback tagged "numorder_2" and written to userMe as the thumb head
     * image.
     */
    @JvmField
    var avatarThumbUrl: String? = null
    /**
     * Paired with thumbUploaded. Both are cleared on any upload failure and after the profile
     * update is sent, so a flag from one attempt never completes the next one.
     */
    @JvmField
    var originUploaded = false
    @JvmField
    var thumbUploaded = false
    companion object {
        private const val TAG = "ProfileActivity"
    }

    /**
     * Index 0 holds the cached original and index 1 the cached second copy. Both are set inside
     * doUpload just before the UploadTask that reads the array is built.
     */
    private var avatarUris: Array<Uri?> = arrayOfNulls(2)

    /**
     * Called for every UpdateUserInfoResultEvent and from both upload callbacks. It does nothing
     * before the first upload has created a dialog.
     */
    private fun dismissDialog() {
        if (progressDialog != null) {
            progressDialog!!.dismiss()
        }
    }

    /**
     * The dialog is built on the calling thread, but show is posted through runOnUiThread, because
     * doUpload can run from an Rx callback that is not on the main thread.
     */
    private fun showUploadingDialog() {
        this.progressDialog = AKeyPGDialog(context)
        progressDialog!!.setHintText(ResourceUtils.getString(context, R.string.avatar_uploading))
        this.runOnUiThread { progressDialog?.show() }
    }

    /**
     * Turns a cropped image into an avatar upload. It writes the bitmap to two temp files, copies
     * the image into the cache under unique names, asks for an image check and then calls
     * doUpload. The user parameter is the pre-edit clone from onActivityResult, cloned again for
     * rollback. Every failure before the upload ends in a type-1 failure event, which shows the
     * avatar toast.
     */
    private fun dealPic(uri: Uri?, user: User) {
        var uri = uri
        Log.i(TAG, "string u1ri :$uri")
        // A null uri falls back to the fixed crop output file, so uri is non-null from here on.
        if (uri == null) {
            uri = Uri.fromFile(File(FileUtil.getImagePickCropAndroidR()))
        }
        // Decodes the image into avatarBitmap. If decoding yields null, the !! in a non-vault
        // branch below throws, and the catch only logs it.
        avatarBitmap = if (uri == null) {
            FileUtil.readBitmapFromLocalFile(FileUtil.getImagePickCropAndroidR())
        } else {
            FileUtil.readBitmapFromLocalFile(uri)
        }
        // The original name is cached across calls by avatarTempPath, while the thumb name is
        // asked of FileUtil anew each time.
        val originalTempPath = avatarTempPath//原图
        val avatarTempImageNameForThumb = FileUtil.getAvatarTempImageNameForThumb()//缩略图
        try {
            // For a vault path, ImageCompressor writes the file itself. No stream is opened and
            // originalAvatarFile keeps whatever value it had.
            if (FileUtil.isVaultPath(originalTempPath)) {
                ImageCompressor.saveBitmapFile(avatarBitmap, originalTempPath)
            } else {
                originalAvatarFile = File(originalTempPath)
                originalOutputStream = FileOutputStream(originalAvatarFile)
                // PNG is lossless, so Android ignores the quality of 100. Both temp files get the
                // same full-size bitmap, because no scaling happens here.
                avatarBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, originalOutputStream)
            }
            if (FileUtil.isVaultPath(avatarTempImageNameForThumb)) {
                ImageCompressor.saveBitmapFile(avatarBitmap, avatarTempImageNameForThumb)
            } else {
                thumbAvatarFile = File(avatarTempImageNameForThumb)
                thumbOutputStream = FileOutputStream(thumbAvatarFile)
                avatarBitmap!!.compress(Bitmap.CompressFormat.PNG, 100, thumbOutputStream)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            // Closes whichever of the two streams this or an earlier call opened. An IOException
            // here is only logged.
            if (originalOutputStream != null || thumbOutputStream != null) {
                try {
                    originalOutputStream?.close()
                    thumbOutputStream?.close()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
        }

        // Any file field still unset after the vault branch points at the crop output. This gives
        // the !! reads and the later deletes a target.
        if (originalAvatarFile == null) {
            originalAvatarFile = File(FileUtil.getImagePickCropAndroidR())
        }
        if (thumbAvatarFile == null) {
            thumbAvatarFile = File(FileUtil.getImagePickCropAndroidR())
        }
        // Name is cache path + username + DateUtils.getRightTime() + "_" + file name. Each name
        // calls getRightTime separately.
        val originalName = FileUtil.getGlobalCachePath() + AppConfigManager.getInstance().username +
                DateUtils.getRightTime() + "_" + originalAvatarFile!!.name
        val thumbName = FileUtil.getGlobalCachePath() + AppConfigManager.getInstance().username +
                DateUtils.getRightTime() + "_" + thumbAvatarFile!!.name
        // Each copy opens its own input stream on the uri. If either copy throws, both are redone
        // from the temp files written above.
        try {
            FileUtil.copyFile(contentResolver.openInputStream(uri!!), originalName)
            FileUtil.copyFile(contentResolver.openInputStream(uri), thumbName)
        } catch (e: Exception) {
            Log.i(TAG, "copyFile failed," + e.message)
            e.printStackTrace()
            try {
                FileUtil.copyFile(File(originalTempPath), originalName)
                FileUtil.copyFile(File(avatarTempImageNameForThumb), thumbName)
            } catch (ee : Throwable) {
                Log.i(TAG, "copyFile2 failed," + ee.message)
                ee.printStackTrace()
                // On this path the deletes can remove the crop output file, when the vault branch
                // left the fields pointing at it.
                dismissDialog()
                originalAvatarFile!!.delete()
                thumbAvatarFile!!.delete()
                // Type 1 makes onEventMainThread show the avatar failure toast. The method then
                // returns, so the check and upload below do not run.
                EventBus.getDefault().post(UpdateUserInfoResultEvent(false, 1, null))
                return
            }
        }
        // Built but not run here. Every branch of the image check below calls it, except a check
        // result that rejects the image, so a failed token request or check still uploads. It
        // clones the user again, so the clone passed to updateUserInfo predates the avatar change.
        val doUpload = {
            avatarUris[0] = Uri.fromFile(File(originalName))
            avatarUris[1] = Uri.fromFile(File(thumbName))
            Log.i(TAG, "${File(originalName).exists()},${File(thumbName).exists()}")
            Log.i(TAG, "headlwx is " + avatarUris[0] + "8888\n"
                    + avatarUris[1])
            showUploadingDialog()
            val copiedUser = user.clone()
            val task = UploadTask(context, avatarUris, object : UploadCallback {
                // One flag per task. If both files fail, only one failure event and toast is
                // posted, although the cleanup runs for each failure.
                var hadHint = false
                // Any failure clears both flags and deletes both temp files, so an upload that
                // already finished is discarded as well.
                override fun onFailure(e: Exception?) {
                    Log.i("DoUpload", "onFailure current thread is " + Thread.currentThread().name)
                    e?.printStackTrace()
                    dismissDialog()
                    originUploaded = false
                    thumbUploaded = false
                    originalAvatarFile!!.delete()
                    thumbAvatarFile!!.delete()
                    if (!hadHint) {
                        EventBus.getDefault().post(UpdateUserInfoResultEvent(false, 1, null))
                        hadHint = true
                    }
                }

                override fun onProcess(l: Long, l2: Long) {
                    Log.i("DoUpload", "onProgress current thread is " + Thread.currentThread().name)
                }

                // A null tag is ignored, and so is any tag other than the two below. The dialog is
                // dismissed on each success, so it closes after the first of the two files.
                override fun onSuccess(s: String?, url: String) {
                    Log.i("DoUpload", "current thread is " + Thread.currentThread().name)
                    dismissDialog()
                    if (s != null) {
                        when (s) {
                            "numorder_1" -> {
                                avatarOriginUrl = url
                                Log.i(TAG, "get uplaod avatarUrl origin url:$url")
                                originUploaded = true
                            }
                            "numorder_2" -> {
                                Log.i(TAG, "get uplaod avatarUrl thumb url:$url")
                                avatarThumbUrl = url
                                thumbUploaded = true
                            }
                            else -> {
                            }
                        }
                        // Example: the original finishes first, setting originUploaded while
                        // thumbUploaded is still false, so nothing happens. When the thumb arrives
                        // both are true, userMe gets both URLs and the bitmap, the temp files and
                        // name are cleared, and a type-1 update is sent with the clone as
                        // rollback.
                        if (originUploaded && thumbUploaded) {
                            UserManager.getInstance().userMe.setHeadImgOrignal(avatarOriginUrl)
                            UserManager.getInstance().userMe.setHeadImgThumb(avatarThumbUrl)
                            UserManager.getInstance().userMe.setHeadImg(avatarBitmap)
                            if (originalAvatarFile!!.exists()) {
                                originalAvatarFile!!.delete()
                            }
                            tempImagePath = null
                            avatarTempImageName = null
                            if (thumbAvatarFile!!.exists()) {
                                thumbAvatarFile!!.delete()
                            }
                            originUploaded = false
                            thumbUploaded = false
                            updateUserInfo(UpdateUserInfoEvent(copiedUser, 1))
                        }
                    }
                }
            }, Garderex.ChatType.SingleChat, true)
            doAsync {
                task.exec()
            }
        }
        // The check is run against the cached copy of the original, not the temp file.
        val file = File(originalName)
        // When called on the main thread, the token request is moved to the io scheduler and its
        // result back to the main thread. On any other thread the observable is used with its own
        // scheduling.
        val checkApiTokenObservable = if (Thread.currentThread().id == Looper.getMainLooper().thread.id) GardeRexUtils.getCheckApiToken("image").subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()) else GardeRexUtils.getCheckApiToken("image")
        checkApiTokenObservable.subscribe({ imageTokenResult ->
            if (imageTokenResult.return_code == 0) {
                try {
                    GardeRexUtils.checkImage(imageTokenResult, file, file.name).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe({ checkImgResult ->
                        if (checkImgResult.code in 501 until 551) {
                            iBaseActivity.showToast(R.string.check_failed_hint)
                        } else {
                            doUpload()
                        }
                        // Records the check's result code with t set to "1". The token result
                        // below is recorded with t set to "0", and that line runs as soon as the
                        // check has been started, not when it finishes.
                        AKCCheckPoint.aliyunLog(mapOf("t" to "1", "res" to checkImgResult.code.toString()),
                            AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.value)
                    }, { throwable ->
                        throwable.printStackTrace()
                        doUpload()
                    })
                } catch (t: Throwable) {
                    t.printStackTrace()
                    doUpload()
                }
            } else {
                doUpload()
            }
            AKCCheckPoint.aliyunLog(mapOf("t" to "0", "res" to imageTokenResult.return_code.toString()),
                AKCCheckPoint.AKCSLSLogTopic.AKCSLSLogTopic_IMG_RECOGNITION.value)
        }, { throwable ->
            throwable.printStackTrace()
            doUpload()
        })
    }

    /**
     * When the config forbids editing basic info, these views are disabled and made unclickable.
     * The ll_akid and email handlers also check that flag themselves.
     */
    private fun disableViews() {
        // The edit flag is read on each call, so every refresh applies the current config.
        val enabled = !AppConfigManager.getInstance().isForbiddenModifyBasicInfo
        listOf(findViewById<CustomTextView>(R.id.tv_asimid),
            findViewById<EmojiconTextView>(R.id.tv_nickname),
            findViewById<CustomTextView>(R.id.tv_location),
            findViewById<CustomTextView>(R.id.tv_cellphone),
            findViewById<LinearLayout>(R.id.ll_akid),
            findViewById<ImageView>(R.id.iv_modify),
            findViewById<CustomTextView>(R.id.tv_signature),
            findViewById<LinearLayout>(R.id.layout_org),
            findViewById<LinearLayout>(R.id.layout_email_address)).forEach {
            // The safe calls skip views missing from the layout. layout_cellphone is not in this
            // list, but its own handler returns early on the same flag.
            it?.isEnabled = enabled
            it?.isClickable = enabled
        }
    }

    /**
     * Reading this has a side effect: the first read creates and caches the temp name. Request 4
     * reads it only for that reason.
     */
    private val avatarTempPath: String?
        get() {
            if (avatarTempImageName == null) {
                avatarTempImageName = FileUtil.getAvatarTempImageName(AppConfigManager.getInstance().username)
            }
            return avatarTempImageName
        }

    private fun onAsimIdChanged(akid: String?) {

    }

    private fun afterInit() {

    }
    /**
     * initLabelList must run before refreshUserInfo, because refreshLabels adds labels through
     * labelAdapter?. and would quietly add nothing to a null adapter.
     */
    private fun init() {
        initTitleBar()
        // Checked in order: edits forbidden, SMS service off, then server-off mode. Only the last
        // one tells the user anything, through a dialog.
        findViewById<LinearLayout>(R.id.layout_cellphone).setOnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) return@setOnClickListener
            if (!AppConfigManager.isSupportSmsService()) {
                Log.w(TAG, "sms service is off")
                return@setOnClickListener
            }
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            startActivity(Intent(this@ProfileActivity, ModifyPhoneActivity::class.java))
        }
        // The label and the value forward taps to the row with performClick, so the row's checks
        // apply to them too.
        findViewById<CustomTextView>(R.id.tv_cellphone_label)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_cellphone)?.performClick() }
        findViewById<CustomTextView>(R.id.tv_cellphone)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_cellphone)?.performClick() }
        findViewById<CircleImageView>(R.id.iv_avatar)?.setOnClickListener {
            GardeRexUtils.showDialogChooseImage(iBaseActivity)
        }
        // Shared by iv_modify and rl_to_edit. It opens the combined editor under request 2 and
        // passes the current nickname, name, gender ("" when null) and remark ("" when empty).
        // Server-off mode is checked before the edit flag here, the reverse of the cellphone row.
        val doMod = View.OnClickListener {
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(this)
                return@OnClickListener
            }
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                Log.w(TAG, "forbidden modify basic info")
                return@OnClickListener
            }
            val userMe = UserManager.getInstance().userMe
            if (userMe == null) {
                Log.w(TAG, "user me is null-nick")
                return@OnClickListener
            }
            val intent = Intent()
            intent.setClass(context, UserInfoModActivity::class.java)
            intent.putExtra("mod_type", 2)
            intent.putExtra("nickname", userMe.nickName)
            intent.putExtra("gender", if (userMe.gender == null) "" else userMe.gender)
            var remarkTxt = userMe.remark
            if (TextUtils.isEmpty(remarkTxt)) {
                remarkTxt = ""
            }
            intent.putExtra("from_name", userMe.name)
            intent.putExtra("remark", remarkTxt)
            startActivityForResult(intent, 2)
        }
        // This row checks only the edit flag, not server-off mode.
        findViewById<LinearLayout>(R.id.layout_org)?.setOnClickListener {
            if (!AppConfigManager.getInstance().isForbiddenModifyBasicInfo) {
                GardeRexUtils.startOrgEditActivity("set_department", this)
            }
        }
        findViewById<LinearLayout>(R.id.layout_label)?.setOnClickListener { GardeRexUtils.startLabelActivity(iBaseActivity) }
        findViewById<CustomTextView>(R.id.tv_label_label)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_label)?.performClick() }
        findViewById<RecyclerView>(R.id.mRVLabels)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_label)?.performClick() }
        // The nickname and the signature each open their own editor, whose result returns as
        // request 57 or 58.
        val modOne = { type: Int -> View.OnClickListener { startActivityForResult(Intent(this, ModifyUserInfoActivity::class.java).putExtra(ModifyUserInfoActivity.USER_JID, type), type) } }
        findViewById<EmojiconTextView>(R.id.tv_nickname)?.setOnClickListener(modOne(ModifyUserInfoActivity.USER_NICKNAME))
        findViewById<CustomTextView>(R.id.tv_signature)?.setOnClickListener(modOne(ModifyUserInfoActivity.USER_SIGNATURE))
        findViewById<ImageView>(R.id.iv_modify)?.setOnClickListener(doMod)
        findViewById<RelativeLayout>(R.id.rl_to_edit)?.setOnClickListener(doMod)
        // The location row is hidden straight away and nothing here shows it again. Its listener,
        // with request 1, is still attached.
        findViewById<LinearLayout>(R.id.layout_location)?.apply {
            gone(this)
        }
        findViewById<LinearLayout>(R.id.layout_location)?.setOnClickListener {
            val userMe = UserManager.getInstance().userMe
            if (userMe == null) {
                Log.w(TAG, "user me is null-region")
                return@setOnClickListener
            }
            val intent = Intent()
            intent.setClass(context, LocationProvinceActivity::class.java)
            // The current region is passed, or "" when it is null, so the picker can preselect it.
            intent.putExtra("location", userMe.region ?: "")
            startActivityForResult(intent, 1)
        }
        findViewById<CustomTextView>(R.id.tv_location_label)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_location)?.performClick() }
        findViewById<CustomTextView>(R.id.tv_location)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_location)?.performClick() }
        findViewById<LinearLayout>(R.id.ll_akid)?.setOnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) return@setOnClickListener
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            val intent = Intent(context, ModifyAsimIdActivity::class.java)
            intent.putExtra("user_jid", UserManager.getInstance().userMe.jid)
            // The new ID comes back under "modify_asim_id" for request 52.
            startActivityForResult(intent, 52)
        }
        findViewById<CustomTextView>(R.id.tv_asimidlabel)?.setOnClickListener { findViewById<LinearLayout>(R.id.ll_akid)?.performClick() }
        findViewById<CustomTextView>(R.id.tv_asimid)?.setOnClickListener { findViewById<LinearLayout>(R.id.ll_akid)?.performClick() }
        // Unlike the other rows, this one is found with !!, so the layout must contain
        // layout_email_address or init throws.
        findViewById<LinearLayout>(R.id.layout_email_address)!!.setOnClickListener {
            if (AppConfigManager.getInstance().isForbiddenModifyBasicInfo) return@setOnClickListener
            if (AppConfigManager.getInstance().isOffServerModel) {
                GardeRexUtils.showServerOffDialog(this)
                return@setOnClickListener
            }
            // Request 26 opens the editor with the rendered user's current email, which may be
            // null before the first refresh.
            UserInfoModActivity.startForResult(this, 26, user?.emailAddress)
        }
        findViewById<CustomTextView>(R.id.tv_email_address_label)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_email_address)?.performClick() }
        findViewById<CustomTextView>(R.id.tv_email_address)?.setOnClickListener { findViewById<LinearLayout>(R.id.layout_email_address)?.performClick() }
        // Without a server config the server ID line is hidden. Otherwise it shows the
        // login_server_id label followed by the enterprise ID.
        if (AppConfigManager.getInstance().server == null) {
            gone(findViewById<CustomTextView>(R.id.server_id))
        } else {
            findViewById<CustomTextView>(R.id.server_id).text = ResourceUtils.getString(context, R.string.login_server_id) + " " + AppConfigManager.getInstance().server.enterpriseId
        }
        // Pushes the translucent title bar below the status bar by setting its top margin to the
        // status bar height. The LayoutParams type is picked to match the parent layout.
        findViewById<View>(R.id.rv_title_bar_translucent)?.apply {
            val params = layoutParams
            val marginParams = if (params is FrameLayout.LayoutParams) {
                this.layoutParams as FrameLayout.LayoutParams
            } else if (params is LinearLayout.LayoutParams) {
                this.layoutParams as LinearLayout.LayoutParams
            } else {
                this.layoutParams as RelativeLayout.LayoutParams
            }
            marginParams.topMargin = ScreenUtils.getStatusBarHeight(this.context)
        }
        initLabelList()
        refreshUserInfo()
        onRefreshDone()
    }

    /**
     * Has three outcomes. A null label array hides the list and shows the empty text. A non-empty
     * array shows the list and passes the labels to the adapter. An empty array hides the list
     * again. The empty text is set gray first in every case.
     */
    private fun refreshLabels() {
        if (this.user == null) {
            Log.e(TAG, "user label is not set mUser == null")
            return
        }
        val mTVLabelEmpty = findViewById<TextView>(R.id.tv_labels_unset)
        if (null != mTVLabelEmpty) {
            ViewUtils.setTextColorCompat(mTVLabelEmpty, R.color.gray_99)
        }

        if (this.user?.labelArray == null) {
            gone(findViewById<RecyclerView>(R.id.mRVLabels))
            if (mTVLabelEmpty != null) {
                visible(mTVLabelEmpty)
            }
            Log.w(TAG, "mUser.getLabelArray() == null ")
            return
        }

        if (this.user!!.labelArray.isNotEmpty()) {
            visible(findViewById<RecyclerView>(R.id.mRVLabels))
            ViewUtils.gone(mTVLabelEmpty)
            labelAdapter?.addData(this.user?.labelArray)
        } else {
            gone(findViewById<RecyclerView>(R.id.mRVLabels))
            ViewUtils.visible(mTVLabelEmpty)
        }
    }

    private fun initLabelList() {
        // With FlexWrap.WRAP, labels flow onto new lines instead of scrolling sideways. Tapping
        // any label opens the same label screen as the row.
        val layoutManager = FlexboxLayoutManager(this)
        layoutManager.flexWrap = FlexWrap.WRAP
        findViewById<RecyclerView>(R.id.mRVLabels).layoutManager = layoutManager
        labelAdapter = LabelAdapter(this)
        findViewById<RecyclerView>(R.id.mRVLabels).adapter = labelAdapter
        labelAdapter?.setOnItemClickListener { GardeRexUtils.startLabelActivity(iBaseActivity) }
    }

    private fun initTitleBar() {
        // Title-bar views are looked up with no null check, so the layout must contain them.
        setStatusBarTranslucent(true)
        findViewById<ImageView>(R.id.iv_back_translucent).setOnClickListener { finish() }
        findViewById<CustomTextView>(R.id.tv_title_main_translucent).text = ResourceUtils.getString(context, R.string.personal_info)
    }

    /**
     * Read from config on each access, not cached.
     */
    private val isDlpSupported:Boolean
        get() = AppConfigManager.getInstance().isSupportDLP

    /**
     * Renders every row from userMe, or from the local store by username when userMe is null. If
     * both are null it posts NoUserMeEvent and leaves the views as they were. Values are shown in
     * black_33 and missing ones as "unset" in gray_99. It ends by applying disableViews, so the
     * edit flag is re-applied on every refresh.
     */
    private fun refreshUserInfo() {
        var userMe = UserManager.getInstance().userMe
        user = userMe
        if (userMe == null) {
            Log.w(TAG, "getUserMe is null so need not update my info.")
            userMe = UserManager.getInstance().getLocalUserMe(AppConfigManager.getInstance().username)
            user = userMe
            if (userMe == null) {
                Log.w(TAG, " dbUser is null so need not update my info.")
                EventBusUtils.sendEvent(NoUserMeEvent())
                return
            }
        }
        val user = userMe
        GlideImageManager.getInstance()!!.displayUserAvatar(user, findViewById<CircleImageView>(R.id.iv_avatar))

        updateDlpIcon(isDlpSupported)

        akeyId = user.akeyId
        if (TextUtils.isEmpty(akeyId) || akeyId!!.isEmpty()) {
            findViewById<CustomTextView>(R.id.tv_asimid).text = ResourceUtils.getString(context, R.string.asimid_not_set)
            findViewById<CustomTextView>(R.id.tv_asimid)?.let { ViewUtils.setTextColorCompat(it, R.color.gray_99) }
        } else {
            findViewById<CustomTextView>(R.id.tv_asimid).text = akeyId
            findViewById<CustomTextView>(R.id.tv_asimid)?.let { ViewUtils.setTextColorCompat(it, R.color.black_33) }
        }

        // A null nickname hides the view. An empty one is still shown.
        if (user.nickName == null) {
            gone(findViewById<EmojiconTextView>(R.id.tv_nickname))
        } else {
            val nicknameTxt = user.nickName
            if (findViewById<EmojiconTextView>(R.id.tv_nickname) != null) {
                findViewById<EmojiconTextView>(R.id.tv_nickname).text = nicknameTxt
                findViewById<EmojiconTextView>(R.id.tv_nickname)?.isSelected = true
            } else {
                Log.w(TAG, "my nick name txt is null ,so pls check your code")
            }
        }
        findViewById<View>(R.id.mFlHead)?.setBackgroundResource(R.drawable.bg_mine)

        // A null gender clears the nickname's compound drawables but leaves iv_sex as it was. A
        // value other than Female or Male hides iv_sex.
        if (user.gender == null) {
            findViewById<EmojiconTextView>(R.id.tv_nickname).setCompoundDrawables(null, null, null, null)
        } else {
            if (user.gender == Garderex.Sex.Female.toString()) {
                findViewById<ImageView>(R.id.iv_sex).setImageResource(R.drawable.ic_female_white)
            } else if (user.gender == Garderex.Sex.Male.toString()) {
                findViewById<ImageView>(R.id.iv_sex).setImageResource(R.drawable.ic_male_white)
            } else {
                gone(findViewById<ImageView>(R.id.iv_sex))
            }
        }
        // depArray only decides whether tv_org reads blank or "unset". The list is filled from
        // user.newGroup and shown or hidden by that instead. Example: depArray is non-empty but
        // newGroup is empty, so tv_org is blank and the list is hidden.
        val depArray = OrgDepartmentManger.getNewGroupData(user)

        if (depArray != null && depArray.isNotEmpty()) {
            findViewById<CustomTextView>(R.id.tv_org)?.text = "" // no longer "Not set": the list below names them
            findViewById<CustomTextView>(R.id.tv_org)?.let { ViewUtils.setTextColorCompat(it, R.color.black_33) }
            // A new adapter is built on each refresh, so the list never keeps items from an
            // earlier render.
            val adapter = OrgDepAdapter(this, false)
            adapter.onViewClickListener = (object : OrgDepAdapter.OnViewClickListener {
                override fun itemClick(view: View) {

                }

                override fun deleteClick(view: View) {

                }
            })
            findViewById<RecyclerView>(R.id.rv_profile_organization).adapter = adapter
            adapter.addData(user.newGroup)
            if (user.newGroup.isEmpty()) {
                gone(findViewById<RecyclerView>(R.id.rv_profile_organization))
            } else {
                visible(findViewById<RecyclerView>(R.id.rv_profile_organization))
            }
        } else {
            findViewById<CustomTextView>(R.id.tv_org)?.text = ResourceUtils.getString(context, R.string.unset)
            findViewById<CustomTextView>(R.id.tv_org)?.let { ViewUtils.setTextColorCompat(it, R.color.gray_99) }
        }

        refreshLabels()

        // An empty signature is shown blank, not as "unset" like location and email.
        if (!StringUtils.isEmptyString(user.remark)) {
            findViewById<CustomTextView>(R.id.tv_signature).text = user.remark
        } else {
            findViewById<CustomTextView>(R.id.tv_signature).text = ""
        }

        if (!StringUtils.isEmptyString(user.region)) {
            findViewById<CustomTextView>(R.id.tv_location).text = user.region
            findViewById<CustomTextView>(R.id.tv_location)?.let { ViewUtils.setTextColorCompat(it, R.color.black_33) }
        } else {
            findViewById<CustomTextView>(R.id.tv_location).text = ResourceUtils.getString(context, R.string.unset)
            findViewById<CustomTextView>(R.id.tv_location)?.let { ViewUtils.setTextColorCompat(it, R.color.gray_99) }
        }

        if (user.emailAddress == null || user.emailAddress!!.isEmpty()) {
            findViewById<CustomTextView>(R.id.tv_email_address)?.text = ResourceUtils.getString(context, R.string.unset)
            findViewById<CustomTextView>(R.id.tv_email_address)?.let { ViewUtils.setTextColorCompat(it, R.color.gray_99) }
        } else {
            findViewById<CustomTextView>(R.id.tv_email_address)?.text = user.emailAddress
            findViewById<CustomTextView>(R.id.tv_email_address)?.let { ViewUtils.setTextColorCompat(it, R.color.black_33) }
        }

        val phone = user.phone
        // The country is found from the phone number itself, and newShowPhone formats the number
        // with it.
        val countryBean = AppConfigManager.getInstance().getCountryBeanByPhone(phone)
        findViewById<CustomTextView>(R.id.tv_cellphone).text = GardeRexUtils.newShowPhone(phone, countryBean)

        disableViews()

        // ll_id is hidden on every refresh.
        gone(find<View>(R.id.ll_id))
    }

    private fun onRefreshDone() {

    }

    /**
     * Fed from config on refresh and from the event's own flag on DlpSupportEvent.
     */
    private fun updateDlpIcon(support: Boolean) {
        DLPManger.setUserDLPIcon(findViewById<ImageView>(R.id.mIVUserDLP), support)
    }

    /**
     * A non-OK result only matters for codes 3, 4 and 5, which clear AKApplication.isPickingImage.
     * For an OK result, a clone is taken before anything changes, from the rendered user or else
     * from userMe. If neither exists, the method returns without handling the code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode != RESULT_OK) {
            if (requestCode == 3 || requestCode == 4 || requestCode == 5) {
                AKApplication.isPickingImage = false
            }
        } else {
            val copiedUser = user?.clone() ?: UserManager.getInstance().userMe?.clone() ?: return
            when (requestCode) {
                3 -> {
                    // If the picked uri resolves to a file path, it is wrapped again through the
                    // FileProvider before cropping. Otherwise the original uri is passed on. In
                    // both cases the crop is written to the fixed crop output file.
                    if (data == null) return
                    val uri = data.data
                    val stringUri = FileUtil.getPath(this, uri)
                    val newUri: Uri?
                    if (stringUri.isNullOrEmpty()) {
                        newUri = uri
                    } else {
                        newUri = GardeRexUtils.getUriByFileProvider(this, File(stringUri))
                    }
                    GardeRexUtils.crop(newUri, Uri.fromFile(File(FileUtil.getImagePickCropAndroidR())), iBaseActivity)
                }

                4 -> {
                    // The crop is started only if the FileProvider uri for the config's tempPic
                    // file could be built.
                    val uri = GardeRexUtils.getUriByFileProvider(this, File(AppConfigManager.getInstance().tempPic))
                    if (uri != null) {
                        Log.i(TAG, "crop :$uri")
                        // makes sure the temporary avatar name is created
                        avatarTempPath
                        GardeRexUtils.crop(uri, Uri.fromFile(File(FileUtil.getImagePickCropAndroidR())), iBaseActivity)
                    }
                }

                // The flag is cleared even when data is null, but only a non-null data leads to
                // dealPic, with the returned uri or the crop output file.
                5 -> {
                    AKApplication.isPickingImage = false
                    if (data != null) {
                        val uri = data.data
                        Log.i(TAG, "string u1ri :$uri")
                        dealPic(uri ?: Uri.fromFile(File(FileUtil.getImagePickCropAndroidR())), copiedUser)
                    }
                }

                // An empty ID is ignored. A new one is written to the label, the rendered user and
                // userMe, and announced by PropertyChangedEvent. This branch sends no
                // updateUserInfo.
                52 -> {
                    akeyId = data!!.getStringExtra("modify_asim_id")
                    if (TextUtils.isEmpty(akeyId)) {
                        return
                    }
                    Log.d(TAG, "asim_id :$akeyId")
                    findViewById<CustomTextView>(R.id.tv_asimid).text = akeyId
                    findViewById<CustomTextView>(R.id.tv_asimid)?.let { ViewUtils.setTextColorCompat(it, R.color.black_33) }

                    EventBus.getDefault().post(PropertyChangedEvent("update.akeyid"))
                    user!!.akeyId = akeyId
                    UserManager.getInstance().getUserMe().akeyId = akeyId
                    onAsimIdChanged(akeyId)
                    iBaseActivity.showToast(R.string.set_asimid_ok)
                }

                // Stores the nickname in userMe and sends update type 4.
                57 -> {
                    val mNickName = data!!.getStringExtra("nickname")
                    UserManager.getInstance().userMe.setNickName(mNickName)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 4))
                }

                // Stores the region and sends update type 3.
                1 -> {
                    val result = data!!.getStringExtra("location")
                    UserManager.getInstance().userMe.region = result
                    Log.d(TAG, "mod region:" + UserManager.getInstance().userMe)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 3))
                }

                // The remark is stored and sent as type 2 only when it differs from userMe's. An
                // unchanged remark sends nothing.
                58 -> {
                    val result = data!!.getStringExtra("remark")
                    val origin = UserManager.getInstance().userMe.remark
                    if (result != origin) {
                        Log.d(TAG, "mod remark result:$result")
                        if (TextUtils.isEmpty(result)) {
                            UserManager.getInstance().userMe.remark = result
                            updateUserInfo(UpdateUserInfoEvent(copiedUser, 2))
                        } else {
                            UserManager.getInstance().userMe.remark = result
                            updateUserInfo(UpdateUserInfoEvent(copiedUser, 2))
                        }
                    }
                }

                // One result can send two updates. A changed nickname, with the gender when it is
                // not "", goes as type 4; otherwise a gender change alone goes as type 4, with
                // null counted as "". A changed remark then goes as type 2. Both updates carry the
                // same pre-edit clone, so whichever fails restores both fields.
                2 -> {
                    val stringExtra = data!!.getStringExtra("nickname")
                    val gender = data.getStringExtra("gender")
                    val remark = data.getStringExtra("remark")
                    val userMe = UserManager.getInstance().userMe
                    Log.i(TAG, "nick $stringExtra,gender $gender,remark $remark,\n ${userMe.nickName},${userMe.gender},${userMe.remark}")
                    val nickChanged = stringExtra != UserManager.getInstance().userMe.nickName
                    if (nickChanged) {
                        if (gender != "") {
                            UserManager.getInstance().userMe.setGender(gender)
                        }
                        UserManager.getInstance().userMe.setNickName(stringExtra)
                        updateUserInfo(UpdateUserInfoEvent(copiedUser, 4))
                    } else if ((UserManager.getInstance().userMe.gender ?: "") != (gender ?: "")) {
                        UserManager.getInstance().userMe.setGender(gender)
                        updateUserInfo(UpdateUserInfoEvent(copiedUser, 4))
                    }
                    val preferences = getSharedPreferences("simple_data", Context.MODE_PRIVATE)
                    // These two exact remark values only switch is_project_mode in the simple_data
                    // preferences and show a toast. They are never stored as the remark.
                    when {
                        "*#*#debug#*#*" == remark -> {
                            preferences.edit().putBoolean("is_project_mode", true).apply()
                            iBaseActivity.showToast(R.string.enter_project_mode)
                        }
                        "*#*#undebug#*#*" == remark -> {
                            preferences.edit().putBoolean("is_project_mode", false).apply()
                            iBaseActivity.showToast(R.string.exit_project_mode)
                        }
                        remark != UserManager.getInstance().userMe.remark -> {
                            Log.d(TAG, "mod remark result:$remark")
                            if (TextUtils.isEmpty(remark)) {
                                UserManager.getInstance().userMe.remark = remark
                                updateUserInfo(UpdateUserInfoEvent(copiedUser, 2))
                            } else {
                                UserManager.getInstance().userMe.remark = remark
                                updateUserInfo(UpdateUserInfoEvent(copiedUser, 2))
                            }
                        }
                        else -> {
                        }
                    }
                }

                // Codes 26 to 30 follow one pattern. Each reads the text under
                // extra_default_content, stores it in one userMe field and sends its own type:
                // 26→24, 28→32, 29→33, 30→34, 27→25. A null data stores null.
                26 -> {
                    val result = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.emailAddress = result
                    Log.d(TAG, "mod email:" + UserManager.getInstance().userMe)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 24))
                }

                28 -> {
                    val result = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.setBdsId(result)
                    Log.d(TAG, "mod bds:" + UserManager.getInstance().userMe)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 32))
                }

                29 -> {
                    val result = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.setThurayaId(result)
                    Log.d(TAG, "mod thuraya:" + UserManager.getInstance().userMe)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 33))
                }

                30 -> {
                    val result = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.setWhatsAppId(result)
                    Log.d(TAG, "mod whatsapp:" + UserManager.getInstance().userMe)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 34))
                }

                27 -> {
                    val wechat = data?.getStringExtra("extra_default_content")
                    UserManager.getInstance().userMe.setWeChatNick(wechat)
                    Log.d(TAG, "mod wechat:" + UserManager.getInstance().userMe)
                    updateUserInfo(UpdateUserInfoEvent(copiedUser, 25))
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // requestWindowFeature has to run before setContentView, so this comes before
        // super.onCreate and the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        iBaseActivity.requestFullScreenAndLayoutStable(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Registration lasts until onDestroy, so events that arrive during and after init refresh
        // this screen.
        EventBusUtils.register(this)
        init()
        afterInit()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Background work started by updateUserInfo can still finish after this point. Its UI
        // steps check isFinishing and isDestroyed first.
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: UpdateUserInfoResultEvent?) {
        // Runs for every result, including results of type 1 and any other type, so the upload
        // dialog closes even on a plain field update.
        dismissDialog()
        if (event == null) return
        val type = event.type
        if (event.success) {
            val user = UserManager.getInstance().userMe
            if (user == null) {
                Log.w(TAG, "user is null cancel")
                return
            }
            // The server's version code is stored on userMe and recorded for sync under
            // "my_public_info", so a later sync compares against the new version.
            user.setVersionCode(event.response.versioncode)
            UserManager.getInstance().userMe = user
            SyncManager.getSingleton().updateSyncInfo("my_public_info", user.versionCode)
            refreshUserInfo()
            // the Me page shows the new nickname, signature and avatar too
            EventBusUtils.sendEvent(MineRefreshEvent())
        } else {
            // Type 1 is the avatar update, which gets its own failure text. Every other type
            // shares the general one. Both are posted as ToastEvents, not shown directly.
            if (type == 1) {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.update_avatar_fail)))
            } else {
                EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(context, R.string.update_user_me_fail)))
            }
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
    }

    /**
     * u is the pre-edit clone and u1 the already changed userMe, which is what gets sent with the
     * event's type. If either is null, nothing is sent and userMe keeps the local change. On a
     * non-zero return code or a null bean, userMe is replaced by u and a failure event is posted.
     * PropertyChangedEvent "update.info" is sent either way.
     */
    fun updateUserInfo(event: UpdateUserInfoEvent) {
        val u = event.user
        val u1 = UserManager.getInstance().userMe
        if (u != null && u1 != null) {
            this.runOnUiThread {
                // The same lifecycle check guards both the show and the dismiss, because this work
                // can outlive the activity.
                if (!isFinishing && !isDestroyed) {
                    iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.waiting))
                }
            }
            doAsync {
                val updateInputBean = UserManager.getInstance().updateUserPublicInfo(u1, event.type, null)
                if (updateInputBean != null && updateInputBean.result.returnCode == 0) {
                    EventBusUtils.sendEvent(UpdateUserInfoResultEvent(true, event.type, updateInputBean))
                } else {
                    UserManager.getInstance().userMe = u
                    EventBusUtils.sendEvent(UpdateUserInfoResultEvent(false, event.type, null))
                }
                try {
                    EventBusUtils.sendEvent(PropertyChangedEvent("update.info"))
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                this@ProfileActivity.runOnUiThread {
                    if (!isFinishing && !isDestroyed) {
                        iBaseActivity.dismissPGDialog()
                    }
                }
            }
        } else {
            Log.w(TAG, "a user is null,old:$u,new :$u1")
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DlpSupportEvent) {
        // Uses the flag carried by the event instead of re-reading config.
        updateDlpIcon(event.support)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: LastSeenRefreshEvent) {
        // Last-seen changes and profile refreshes both re-render every row.
        refreshUserInfo()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ProfileRefreshEvent) {
        refreshUserInfo()
    }
}
