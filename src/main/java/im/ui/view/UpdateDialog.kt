/*
 * Shows an update prompt built from the update bean held by UpdateManager, and drives the download
 * from that prompt. init reads the bean and returns early, with a toast when there is no upgrade
 * or silently when the user skipped this target version. Otherwise it inflates the layout, fills
 * in the texts, and asks UpdateManager on an io thread whether the target is already downloaded;
 * the dialog is shown only when that check completes. The update button either hands off to
 * ensureUpdate or starts the download task. Download callbacks feed updateProgress,
 * handleAlreadyDownloadedLength and downloadCompleteOperation, which switch to the main thread
 * before touching views.
 */
package im.ui.view

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UpdateManager
import ak.im.ui.activity.IBaseActivity
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import ak.view.AKeyDialog
import ak.view.AKeyPGDialog
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.jakewharton.rxbinding2.view.RxView
import download.DownloadCallback
import app.event.SettingsEvent
import app.event.ToastEvents
import views.gone
import views.visible
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import rx.RxObserver
import java.util.concurrent.TimeUnit

/**
 * Each instance owns one lazily built dialog and one progress dialog. The view fields stay null
 * until init inflates the layout, so the UI helpers do nothing before then.
 */
class UpdateDialog(val mIBaseActivity: IBaseActivity) {
    private val context = mIBaseActivity.getContext()
    private val dialog by lazy { AKeyDialog(context) }
    private val progressDialog by lazy { AKeyPGDialog(context) }
    lateinit var rootView: View
    private var beforeDownloadLayout: LinearLayout? = null
    private var downloadingLayout: LinearLayout? = null
    private var progressBar: ProgressBar? = null
    private var updateButton: Button? = null
    private var cancelButton: TextView? = null
    private var errorMessageView: TextView? = null
    /**
     * Length reported through handleAlreadyDownloadedLength, added to both sides of the percentage
     * in updateProgress, and reset to 0 by showBeforeDownloadUi.
     */
    private var alreadyDownloadedLength: Long = 0
    /**
     * Stays -1 until a download is started from the update button.
     */
    private var downloadStartTime = -1L

    fun init() {
        init(true)
    }

    fun isShowing(): Boolean {
        return dialog.isShowing
    }

    fun startCheckVersion(showProgress: Boolean) {
        startCheckVersion(showProgress, "")
    }

    /**
     * The same progressDialog is passed on to checkUpdate whether or not it was shown here.
     */
    fun startCheckVersion(showProgress: Boolean, serverId: String) {
        if (showProgress) {
            progressDialog.setCancelable(true)
            progressDialog.setHintText(ResourceUtils.getString(context, R.string.checking_new_app_ver))
            progressDialog.show()
        }
        UpdateManager.getInstance().checkUpdate(showProgress, progressDialog, serverId)
    }

    fun init(allowSkip: Boolean) {
        init(allowSkip, false)
    }

    /**
     * @param allowSkip 是否允许用户跳过这个版本更新
     */
    fun init(allowSkip: Boolean, forceShow: Boolean) {
        val updateManager = UpdateManager
        val updateBean = updateManager.getInstance().updateBeanLiveData.value
        // A missing bean or upgrade value 0 ends with a "latest version" toast and no dialog.
        if (null == updateBean || updateBean.upgrade == 0) {
            EventBusUtils.sendEvent(ToastEvents.newToastEvent(ResourceUtils.getString(mIBaseActivity, R.string.is_latest_version)))
            return
        }
        val ignoreVersion =
            AppConfigManager.getInstance().mmkv.getString("skip_version", "")

        // Skipping needs all four conditions; an empty stored value never matches because of the
        // isNotEmpty check, and forceShow overrides a stored skip.
        if (ignoreVersion.isNotEmpty() && ignoreVersion == updateBean.targetVersion && allowSkip && !forceShow) {
            Log.d(TAG, "skip the version:$ignoreVersion")
            return
        }
        // Every call inflates a fresh layout and rebinds all view fields, replacing the views from
        // any earlier call.
        rootView = LayoutInflater.from(context).inflate(R.layout.dialog_check_update, null)
        beforeDownloadLayout = rootView.findViewById(R.id.ll_before_download)
        downloadingLayout = rootView.findViewById(R.id.ll_downloading)
        progressBar = rootView.findViewById(R.id.pb_update)
        errorMessageView = rootView.findViewById(R.id.tv_error_msg)
        rootView.findViewById<TextView>(R.id.tv_update_title).text = updateBean.releaseTitle
        rootView.findViewById<TextView>(R.id.tv_update_description).text = updateBean.releaseNotes

        rootView.findViewById<TextView>(R.id.tv_update_version).let {
            val info = ResourceUtils.getString(mIBaseActivity, R.string.version_update_version_hint)
            it.text =
                String.format(info, updateManager.getInstance().getBigVersion(updateBean.targetVersion))
        }

        rootView.findViewById<TextView>(R.id.tv_update_pkg_size_txt).let {
            val info =
                ResourceUtils.getString(mIBaseActivity, R.string.version_update_package_size_hint)
            it.text = String.format(info, updateBean.packageSize)
        }

        rootView.findViewById<TextView>(R.id.tv_update_time).let {
            val info = ResourceUtils.getString(mIBaseActivity, R.string.version_update_time_hint)
            // Appending "000" to the text form multiplies the value by 1000 before it is used as
            // the time, e.g. 12 becomes 12000.
            val timeStr =
                DateUtils.getFormatedTime((updateBean.updateTime.toString() + "000").toLong(), "yyyy-MM-dd HH:mm")
            it.text = String.format(info, timeStr)
        }

        cancelButton = rootView.findViewById(R.id.tv_update_cancel)
        // For any upgrade value other than 2, cancelling stores the target version under
        // skip_version, so a later init with allowSkip and without forceShow returns early, and
        // posts a SettingsEvent; with 2 it only dismisses.
        cancelButton?.setOnClickListener {
            if (2 != updateBean.upgrade) {
                AppConfigManager.getInstance().mmkv.putString(
                    "skip_version",
                    updateBean.targetVersion
                )
                EventBusUtils.sendEvent(SettingsEvent())
            }
            dialog.dismiss()
        }

        if (allowSkip) {
            cancelButton.visible()
        } else {
            cancelButton.gone()
        }
        // Applied after the allowSkip branch, so upgrade 2 hides cancel even when skipping is
        // allowed.
        if (2 == updateBean.upgrade) {
            cancelButton?.visibility = View.GONE
        }
        errorMessageView?.visibility = View.GONE
        updateButton = rootView.findViewById(R.id.btn_update)
        updateButton.visible()
        // throttleFirst drops taps within 1000 ms of the last accepted one, so a quick double tap
        // triggers one handleDownloadButtonEvent.
        RxView.clicks(rootView.findViewById(R.id.btn_update))
            .throttleFirst(1000, TimeUnit.MILLISECONDS)
            .subscribe(object : RxObserver<Any>() {
                override fun onNext(value: Any) {
                    handleDownloadButtonEvent()
                }
            })
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        // The button text set in onNext (hint_2 when downloaded, hint_1 otherwise) is what
        // handleDownloadButtonEvent later compares against, and the dialog is shown only once this
        // check completes.
        updateManager.getInstance().isTargetVersionDownloaded(updateBean)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe(object : RxObserver<Boolean>() {
                override fun onNext(b: Boolean) {
                    if (b) {
                        updateButton?.text =
                            ResourceUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_2)
                    } else {
                        updateButton?.text =
                            ResourceUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_1)
                    }
                }

                override fun onComplete() {
                    super.onComplete()
                    progressDialog?.dismiss()
                    dialog.setView(rootView)
                        .setCanceledOnTouchOutside(false)
                    dialog.show()
                }
            })
        // If UpdateManager already reports a running download, the downloading layout replaces the
        // before-download one.
        updateManager.getInstance().isDownloading.let {
            updateDownloadingState(it)
        }
    }

    /**
     * The action is chosen by the button's current text: hint_2 goes to ensureUpdate, and any
     * other text (hint_1, or hint_4 after an error) starts a new download.
     */
    private fun handleDownloadButtonEvent() {
        updateButton?.let {
            if (it.text == ResourceUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_2)
            ) {
                UpdateManager.getInstance().ensureUpdate(
                    mIBaseActivity,
                    false,
                    this::downloadCompleteOperation
                )
            } else {
                // The flag is set before the layout switch, so updateDownloadingState shows the
                // downloading layout at once.
                UpdateManager.getInstance().isDownloading = true
                updateDownloadingState(UpdateManager.getInstance().isDownloading)
                downloadStartTime = DateUtils.getRightTime()
                UpdateManager.getInstance().startApkDownloadTask(
                    mIBaseActivity, object : DownloadCallback {
                        override fun onRecvProgress(
                            download: Long,
                            total: Long, filePath: String?
                        ): Boolean {
                            updateProgress(download, total)
                            return true
                        }

                        override fun onRecvResult(success: Boolean, hint: String?, tag: String?) {}
                        override fun receiveFileName(filename: String?) {}
                    }, this::handleAlreadyDownloadedLength, this::downloadCompleteOperation
                )
            }
        }
    }

    /**
     * The work is posted to the main thread, so the ProgressBar is updated there whatever thread
     * reports progress.
     */
    private fun updateProgress(download: Long, total: Long) {
        Observable.just(0)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe {
                // Long arithmetic that counts the earlier part on both sides, e.g. download 200 of
                // total 600 with 400 already present gives (200+400)*100/(600+400) = 60.
                val progress =
                    (download + alreadyDownloadedLength) * 100 / (total + alreadyDownloadedLength)
                progressBar?.progress = progress.toInt()
            }
    }

    /**
     * Both ensureUpdate and the download task report completion here, and the view changes run on
     * the main thread.
     */
    private fun downloadCompleteOperation(hint: String, errorType: Int) {
        Log.d(TAG, "complete operation, msg:$hint, type: $errorType")
        Observable.just(1).observeOn(AndroidSchedulers.mainThread())
            .subscribe { t ->
                // type 3 resets to the before-download state, every other type shows an error
                if (errorType == 3) {
                    showBeforeDownloadUi()
                } else {
                    showErrorUi(hint, errorType)
                }
            }
    }

    /**
     * Sets the button to hint_2 so the next tap goes through ensureUpdate, and clears the progress
     * and the earlier length. Cancel visibility follows the upgrade value again.
     */
    private fun showBeforeDownloadUi() {
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        errorMessageView?.visibility = View.GONE
        updateButton?.text =
            ResourceUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_2)
        progressBar?.progress = 0
        alreadyDownloadedLength = 0
        val updateBean = UpdateManager.getInstance().updateBeanLiveData.value
        if (updateBean != null && 2 == updateBean.upgrade) {
            cancelButton?.visibility = View.GONE
        } else {
            cancelButton?.visibility = View.VISIBLE
        }
    }

    /**
     * Sets the button to hint_4, which is not hint_2, so the next tap starts a new download. Types
     * 0, 1 and 2 set the message, type 4 dismisses the dialog, and other types leave the message
     * text unchanged; cancel is shown for every type.
     */
    private fun showErrorUi(hit: String, errorType: Int) {
        Log.d(TAG, "show Error UI, error: $hit")
        beforeDownloadLayout?.visibility = View.VISIBLE
        downloadingLayout?.visibility = View.GONE
        errorMessageView?.visibility = View.VISIBLE
        updateButton?.text =
            ResourceUtils.getString(mIBaseActivity, R.string.version_update_btn_hint_4)
        updateButton?.visible()
        when (errorType) {
            0 -> {
                errorMessageView?.text =
                    ResourceUtils.getString(mIBaseActivity, R.string.version_update_server_error)
            }
            1 -> {
                errorMessageView?.text =
                    ResourceUtils.getString(mIBaseActivity, R.string.version_update_client_error)
            }
            2 -> {
                errorMessageView?.text =
                    ResourceUtils.getString(mIBaseActivity, R.string.apk_is_broken)
            }
            4 -> {
                dismissAll()
            }
        }
        cancelButton?.visibility = View.VISIBLE
    }

    fun dismissAll() {
        dialog.dismiss()
    }

    /**
     * The flag decides which one of the two layouts is visible.
     */
    private fun updateDownloadingState(isDownloading: Boolean) {
        Log.d(TAG, "isDownload: ${isDownloading}")
        if (!isDownloading) {
            beforeDownloadLayout?.visibility = View.VISIBLE
            downloadingLayout?.visibility = View.GONE
        } else if (isDownloading) {
            beforeDownloadLayout?.visibility = View.GONE
            downloadingLayout?.visibility = View.VISIBLE
        }
    }

    /**
     * Stores the value that updateProgress adds to both download and total.
     */
    internal fun handleAlreadyDownloadedLength(alreadyDownloadedLength: Long) {
        this.alreadyDownloadedLength = alreadyDownloadedLength
    }

    companion object {
        private const val TAG = "UpdateDialog"
    }
}
