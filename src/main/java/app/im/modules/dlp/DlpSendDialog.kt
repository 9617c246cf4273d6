/*
 * Builds a modal popup that summarizes the files to be sent and lets the user set DLP limits or
 * send directly. The popup is shown during construction, and the DLPManger singleton is then put
 * in CONFIG_MODE with the group's simple name. The setting button makes sure DLPManger holds a
 * config extra info and then opens DLPSettingActivity. A DlpSettingsConfirmedEvent, received only
 * while registered, stores the event's dlpInfo for every file path, clears the config extra info
 * and calls the confirm callback. Dismissing clears the group name, and the dismiss listener
 * unregisters from EventBus.
 */
package app.im.modules.dlp

import android.app.Activity
import android.text.format.Formatter
import android.view.Gravity
import android.view.View
import java.io.File
import androidx.core.content.ContextCompat
import app.im.R
import ak.im.module.CurrentDLPExtraInfo
import ak.im.module.Group
import ak.im.sdk.manager.GlideImageManager
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ResourceUtils
import callback.Callback
import com.akpopup.AKPopup
import app.event.DlpSettingsConfirmedEvent
import kotlinx.android.extensions.LayoutContainer
import kotlinx.android.synthetic.main.pop_dlp.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import views.ViewUtils

/**
 * filePathList must not be empty, because its first element is read for the name, thumbnail and
 * default config.
 */
class DlpSendDialog private constructor(
    private val activity: Activity,
    private val targetName: String,
    private val filePathList: List<String>,
    private val useFileIcon: Boolean,
    private val group: Group?
) : DlpHelper, LayoutContainer {

    private var popup: AKPopup? = null
    private var contentView: View? = null
    /**
     * This stays null until setConfirmSendListener is called. An event that arrives before then
     * still updates the map, but no callback runs.
     */
    private var confirmToSendListener: Callback? = null


    /**
     * The popup exists and is shown before newInstance returns, so the listener setters called
     * afterwards find their views.
     */
    init {
        showPopup()
    }

    private fun fillFileInfo() {
        contentView = popup?.contentView
        loadThumbnail()

        val fileCount = filePathList.size
        // Sizes are summed with File.length, which gives 0 for a missing file; for example, files
        // of 1000 and 2000 bytes give 3000, which Formatter then formats.
        var fileSize: Long = 0
        for (filePath in filePathList) {
            fileSize += File(filePath).length()
        }

        val formatFileSize = Formatter.formatFileSize(activity, fileSize)
        // With several files, the title shows the count and the size line shows the formatted
        // total; a single file shows its own name and size.
        if (fileCount > 1) {
            tvFileName.text = ResourceUtils.getString(contentView?.context, R.string.dlp_dlp_dialog_tile, fileCount)
            tvFileSize?.text = ResourceUtils
                .getString(contentView?.context, R.string.dlp_dlp_dialog_file_size, formatFileSize)
        } else {
            tvFileName.text = File(filePathList[0]).name
            tvFileSize?.text = formatFileSize
        }

        tvDLPSendTarget?.text = targetName
        tvDLPCancel?.setOnClickListener { view -> onCancelClick(view) }
        tvDLPSetting?.setOnClickListener { view -> onSettingClick(view) }
    }

    private fun onCancelClick(v: View?) {
        dismiss()
    }

    private fun onSettingClick(v: View?) {
        // DLPManger is made to hold a config extra info before the settings screen opens, because
        // DlpLimitPresenter reads its dlpInfo when it is constructed.
        ensureDlpConfig()
        DLPSettingActivity.start(activity)
    }

    private fun showPopup() {
        val width = ViewUtils.dp2px(288f, activity)
        val height = ViewUtils.dp2px(163f, activity)
        val color = ContextCompat.getColor(activity, R.color.black_33)

        popup = (AKPopup.create(activity).setContentView(R.layout.pop_dlp)
            .setSize(width, height)
            .setOutsideTouchable(false)
            .setFocusAndOutsideEnable(false)
            .setBackgroundDimEnable(true)
            .setDimColor(color)
            .setDimValue(0.5f)
            .setOnRealWHAlreadyListener { _, _, _, _, _ ->
                onPopupSizeChanged()
            }
            .setOnDismissListener { onPopupDismissed() }
            .apply()) as AKPopup
        // The texts and listeners are filled in before the popup is shown, and the DLP mode is set
        // only after that.
        fillFileInfo()
        val parent = activity.window.decorView.rootView
        popup?.showAtLocation(parent, Gravity.CENTER, 0, 0)
        initDlpMode()
    }

    /**
     * Registers with EventBus only once the popup reports its real size, and unregisters on
     * dismiss. DlpSettingsConfirmedEvent events are therefore handled only while the popup is up.
     */
    private fun onPopupSizeChanged() {
        EventBusUtils.register(this)
    }

    private fun onPopupDismissed() {
        EventBusUtils.unregister(this)
    }

    private fun initDlpMode() {
        // Changes the shared mode, so any DlpLimitPresenter built afterwards allows saving; the
        // group name decides which picker startSelectUser opens.
        DLPManger.instance.mCurrentMode = DLPModeEnum.CONFIG_MODE
        DLPManger.instance.mGroupSimpleName = group?.simpleName ?: ""
    }


    override fun dismiss() {
        this.popup?.dismiss()
        // Only the group name is cleared here; the mode stays CONFIG_MODE.
        DLPManger.instance.mGroupSimpleName = ""
    }

    override val containerView: View?
        get() = popup?.contentView

    @Suppress("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: DlpSettingsConfirmedEvent) {
        for (filePath in filePathList) {
            // Every file path is mapped to the same dlpInfo object from the event.
            DLPManger.instance.mDLPInfoMap[filePath] = event.dlpInfo
        }
        // Clearing this makes the next ensureDlpConfig build a new default config.
        DLPManger.instance.mDLPConfigExtraInfo = null

        confirmToSendListener?.invoke()
    }

    private fun ensureDlpConfig() {
        // 不保留当前配置时总是重新生成默认配置
        val configExtraInfo = if (isSaveCurrentDLPConfig) DLPManger.instance.mDLPConfigExtraInfo else null
        if (configExtraInfo == null) {
            emptyList<String>()
            // The new default is built from DLPManger's null-value info converted to defaults,
            // keyed by the first file path.
            val dlpInfo = DLPManger.transformDLPNullValue2Default(DLPManger.nullValueDLPInfo)
            val currentExtraInfo = CurrentDLPExtraInfo(filePathList[0], dlpInfo)
            DLPManger.instance.mDLPConfigExtraInfo = currentExtraInfo
        }
    }

    override fun setConfirmSendListener(confirmToSend: Callback) {
        confirmToSendListener = confirmToSend
    }

    override fun setSendDirectlyListener(sendDirectlyListener: View.OnClickListener) {
        // tvDLPDirectSend is found through containerView, so this only takes effect once the popup
        // has a content view.
        tvDLPDirectSend?.setOnClickListener(sendDirectlyListener)
    }

    private fun loadThumbnail() {
        // Shows either the type icon for the first file or an image loaded from the first path,
        // with ic_default_app given as the default.
        if (useFileIcon) {
            val fileType = FileUtil.getFileType(filePathList[0], false)
            val imageResId = FileUtil.getImageResId(fileType)
            val imageView = ivFileThumb
            GlideImageManager.getInstance().displayResourceImage(imageView, imageResId)
        } else {
            GlideImageManager.getInstance().displayImage(
                filePathList[0],
                R.drawable.ic_default_app,
                ivFileThumb
            )
        }
    }

    companion object {
        /**
         * This is a single static flag shared by every dialog, and ensureDlpConfig reads it on
         * each setting click.
         */
        @JvmStatic
        var isSaveCurrentDLPConfig: Boolean = false

        /**
         * @param useFileIcon - 为 true 时显示文件类型图标,否则加载文件本身作为缩略图
         * @param group - 群聊的场景
         */
        @JvmStatic
        @JvmOverloads
        fun newInstance(
            activity: Activity,
            targetName: String,
            filePatList: List<String>,
            useFileIcon: Boolean = false,
            group: Group? = null
        ): DlpSendDialog = DlpSendDialog(
            activity = activity,
            targetName = targetName,
            filePathList = filePatList,
            useFileIcon = useFileIcon,
            group = group
        )
    }

}
