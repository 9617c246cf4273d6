/*
 * Shows the details of one complaint, looked up by the id passed in the intent. A background query
 * over the XMPP connection returns the complaint record, its handling replies and a download
 * prefix. The UI thread then fills in the name, type, time, decrypted reason, recall status and
 * replies. Up to nine attached images are downloaded, decrypted with the complaint key and cached
 * as local files before display. The cancel button sends a request using the phone number stored
 * by the last successful query.
 */
package ak.im.ui.activity

import android.os.Bundle
import android.util.Base64
import android.view.View
import android.view.Window
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import app.im.R
import ak.smack.QueryNewComplaintIQ
import app.resources.Base64Utils
import app.resources.Md5Utils
import com.asim.protobuf.Garderex
import views.gone
import views.visible
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.ui.view.AKLinkTextView
import im.ui.view.CustomTextView
import ak.im.uitls.AKTools
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.HttpURLTools
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import io.reactivex.disposables.Disposable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread
import crypto.AesUtils

class NewComplaintDetailsActivity : SwipeBackActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // This call comes before setContentView because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_new_complaint_detail)
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            finish()
        }
        initData()
    }

    fun initData() {
        if (!FileUtil.currentLanguageIsChinese(this)) {
            findViewById<ImageView>(R.id.cancel_img).setImageResource(R.drawable.english_recalled)
        }
        // A missing extra becomes an empty string. An empty id hides the whole root layout and no
        // query is sent.
        id = intent.getStringExtra("id") ?: ""
        name = intent.getStringExtra("name") ?: ""
        if (id.isNotEmpty()) {
            findViewById<CardView>(R.id.recalled_layout).gone()
            findViewById<LinearLayout>(R.id.cancel_btn).setOnClickListener {
                // The request cancels only this id and uses the phone value that queryData fills
                // in. If the button is tapped before a query succeeds, phone is still empty. The
                // disposable is kept so onDestroy can dispose it.
                disposable = AKTools.cancelComplaint(
                    phone,
                    listOf(id),
                    this,
                    true
                ) { queryNewComplaintReply ->
                    if (queryNewComplaintReply.result.returnCode == 0 || queryNewComplaintReply.result.returnCode == 20113) {
                        //已撤回
                        findViewById<ImageView>(R.id.cancel_img).visible()
                        // Return codes 0 and 20113 both lead to the recalled state; any code other
                        // than these and 20112 leaves the screen unchanged.
                        findViewById<LinearLayout>(R.id.cancel_btn).gone()
                    } else if (queryNewComplaintReply.result.returnCode == 20112) {
                        // On 20112 the dialog's button re-runs queryData, so the status and
                        // replies are reloaded from the server.
                        iBaseActivity.showAlertDialog(
                            ResourceUtils.getString(context, R.string.comlaint_list_13),
                            ResourceUtils.getString(context, R.string.know),
                            {
                                iBaseActivity.dismissAlertDialog()
                                queryData(id)
                            }, true
                        )
                    }
                }
            }
            // The enlarged view hides itself when tapped, which returns the user to the
            // thumbnails.
            findViewById<ImageView>(R.id.big_image_view).setOnClickListener { it.gone() }
            queryData(id)
        } else {
            findViewById<FrameLayout>(R.id.root_layout).gone()
        }
    }

    private var disposable: Disposable? = null
    var name = ""
    var id = ""
    /**
     * Written by queryData from the first info record and read by the cancel handler.
     */
    var phone = ""
    fun queryData(key: String) {
        // The blocking IQ round trip runs off the main thread, and views are touched only inside
        // runOnUiThread. Any exception here is caught below and only printed, so the screen stays
        // as it was. That includes a failed cast or a null mResponse.
        doAsync {
            try {
                // The key is read here and captured by the UI block below to decrypt the reason
                // text.
                val complaintKey = AppConfigManager.getInstance().complaintKey
                val queryNewComplaintIQ = QueryNewComplaintIQ(key)
                val queryNewComplaintReply =
                    XMPPConnectionManager.getInstance()
                        .sendIQDirectly(queryNewComplaintIQ) as QueryNewComplaintIQ
                val keyResponse = queryNewComplaintReply.mResponse!!
                runOnUiThread {
                    if (keyResponse.result.returnCode == 0) {
                        // Only the first info entry is shown.
                        val complainDatePatern = keyResponse.getInfo(0)
                        if (keyResponse.status == Garderex.ComplainStatus.canceled) {
                            //已撤回
                            findViewById<ImageView>(R.id.cancel_img).visible()
                            findViewById<LinearLayout>(R.id.cancel_btn).gone()
                        } else {
                            findViewById<LinearLayout>(R.id.cancel_btn).visible()
                            findViewById<ImageView>(R.id.cancel_img).gone()
                        }
                        // An empty reply list hides the reply title, container and divider.
                        if (keyResponse.newHandledContentList.size == 0) {
                            dismissReply()
                        } else {
                            val list = keyResponse.newHandledContentList
                            showReply(list)
                        }
                        phone = complainDatePatern.phone
                        findViewById<CustomTextView>(R.id.name_view).text = name
                        findViewById<CustomTextView>(R.id.type_view).text =
                            AKTools.getStrForComplaint(complainDatePatern.complainType, context)
                        findViewById<CustomTextView>(R.id.time_view).text =
                            DateUtils.getDate(complainDatePatern.submittime, "yyyy/MM/dd HH:mm:ss")
                        // The content is Base64-decoded, decrypted with the Base64-decoded
                        // complaint key, then read as UTF-8. If any step throws, the raw content
                        // is shown as it came, so plain text still appears.
                        findViewById<AKLinkTextView>(R.id.reason_view).text = try {
                            Log.i(TAG, complainDatePatern.content)
                            AesUtils.ecbModeDecryption(
                                Base64Utils.decode(
                                    complainDatePatern.content,
                                    Base64.DEFAULT
                                ), Base64Utils.decode(complaintKey, Base64.DEFAULT)
                            ).toString(Charsets.UTF_8)
                        } catch (e: Throwable) {
                            e.printStackTrace()
                            Log.e(TAG, "ecbModeDecryption failed ,e is ${e.message}")
                            complainDatePatern.content
                        }
                        val downloadPrefix = keyResponse.downloadPrefix
                        dealImg(complainDatePatern, downloadPrefix)
                    } else {
                        Log.e(TAG, "QueryNewComplaintIQ failed ,$keyResponse")
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()

            }
        }
    }

    /**
     * Image files are matched to the nine fixed views by index. For example, three files show img1
     * to img3 and hide img4 to img9. Any files past the ninth are not shown.
     */
    fun dealImg(info: Garderex.ComplainInfo, downloadPrefix: String) {
        val sIds = arrayOf(
            findViewById<ImageView>(R.id.img1),
            findViewById<ImageView>(R.id.img2),
            findViewById<ImageView>(R.id.img3),
            findViewById<ImageView>(R.id.img4),
            findViewById<ImageView>(R.id.img5),
            findViewById<ImageView>(R.id.img6),
            findViewById<ImageView>(R.id.img7),
            findViewById<ImageView>(R.id.img8),
            findViewById<ImageView>(R.id.img9)
        )
        val instance = AppConfigManager.getInstance()
        val baseURL = instance.getBaseURL(instance.server)
        // Taking a substring over the whole length gives the full base URL, so fix is the base URL
        // followed by the prefix. Each file name is appended to it.
        val fix =
            baseURL.substring(
                0,
                baseURL.length
            ) + downloadPrefix
        for (i in sIds.indices) {
            val imgView = sIds[i]
            if (info.imageFileList.size > i) {
                val oldUrl = info.imageFileList[i]
                Log.debug(TAG, "index is $i,img is $oldUrl")
                imgView.visible()
                val url = fix + info.imageFileList[i]
                // fixImg returns the cache path at once, even while a download is still running. A
                // later tap shows whatever file is at that path.
                val fixImg = fixImg(url, imgView)
                Log.debug(TAG, "url is $fixImg")
                imgView.setOnClickListener {
                    Log.debug(TAG, "click url is $fixImg")
                    findViewById<ImageView>(R.id.big_image_view).visible()
                    findViewById<ImageView>(R.id.big_image_view).tag = fixImg
                    GlideImageManager.getInstance()
                        .displayImage(fixImg, findViewById<ImageView>(R.id.big_image_view))
                }
            } else {
                imgView.gone()
            }
        }
    }

    /**
     * The cache name joins the username and the MD5 of the URL. So user "u" and a URL hashing to h
     * give "u_h.jpg" under the global cache path. The same image is reused across visits.
     */
    fun fixImg(url: String, view: ImageView): String {
        val fileName = AppConfigManager.getInstance().username + "_" + Md5Utils.MD5Encode(url) + ".jpg"
        val filePath = FileUtil.getGlobalCachePath() + fileName
        val file = File(filePath)
        view.tag = filePath
        // A cached file is reused only when it is longer than 10 bytes. A missing or smaller file
        // is downloaded again and overwritten.
        if (file.exists() && file.length() > 10) {
            GlideImageManager.getInstance().displayImageForComplaint(filePath, view)
        } else {
            doAsync {
                var fileOutputStream: FileOutputStream? = null
                val bytes = HttpURLTools.getBytesFromOkHttpsUrl(url, 600_000, null, "", "")
                try {
                    // The file is created before decryption. If decryption throws, an empty file
                    // can be left behind, and it is replaced on the next visit.
                    fileOutputStream = FileOutputStream(File(filePath))
                    // The whole response is decrypted in memory and written in a single call.
                    val decryption =
                        AesUtils.ecbModeDecryption(bytes, Base64.decode(AppConfigManager.getInstance().complaintKey, Base64.DEFAULT))
                    fileOutputStream.write(decryption, 0, decryption.size)
                    try {
                        fileOutputStream.close()
                    } catch (e: IOException) {

                    }
                } catch (e: Throwable) {
                    try {
                        fileOutputStream?.close()
                    } catch (e: IOException) {
                    }
                    Log.e(TAG, "ecbModeDecryption failed ${e.message} ,url is $url")
                    e.printStackTrace()
                }
                val fileLength = if (File(filePath).exists()) File(filePath).length() else 0L
                Log.i(TAG, "ecbModeDecryption finish ,$filePath length is $fileLength")
                uiThread {
                    // Display is attempted on the UI thread whether or not the download and
                    // decryption succeeded.
                    GlideImageManager.getInstance().displayImageForComplaint(filePath, view)
                }
            }
        }
        return filePath
    }

    override fun onDestroy() {
        // The pending cancel request is disposed first, so its callback does not touch views after
        // the activity is destroyed.
        disposable?.dispose()
        super.onDestroy()
    }

    fun dismissReply() {
        findViewById<CustomTextView>(R.id.reply_title).gone()
        findViewById<LinearLayout>(R.id.reply_content).gone()
        findViewById<View>(R.id.line).gone()
    }

    fun showReply(list: List<Garderex.ComplainHandledContent>) {
        // The container is cleared first, so a repeated query, such as after the 20112 dialog,
        // does not duplicate replies.
        findViewById<LinearLayout>(R.id.reply_content).removeAllViews()
        for (content in list) {
            val view = layoutInflater.inflate(R.layout.complaint_reply_view, null)
            // Each reply gets an 8dp spacer added above it, so two replies add four children.
            val spliteView = View(this)
            val params = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                dip(8)
            )
            spliteView.layoutParams = params
            view.findViewById<TextView>(R.id.content).text = content.handledContent
            view.findViewById<TextView>(R.id.time).text = DateUtils.getDate(
                content.handledTime,
                "yyyy/MM/dd HH:mm:ss"
            )
            findViewById<LinearLayout>(R.id.reply_content).addView(spliteView)
            findViewById<LinearLayout>(R.id.reply_content).addView(view)
        }

    }

    companion object {
        val TAG: String = NewComplaintDetailsActivity::class.java.simpleName
    }
}
