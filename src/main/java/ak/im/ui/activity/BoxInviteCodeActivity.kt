/*
 * Shows the current user's nickname, avatar and a QR code for a liveqr URL built from m5MBase and
 * the server's enterpriseId, and offers back, save and buy actions. onCreate sets the layout and
 * then calls init, which builds the views, creates the QR bitmap and attaches every click
 * listener. The bitmap field links init and saveQrCode: saving runs only once the bitmap exists.
 * Saving captures the whole code_bg layout as a PNG, registers it with the media scanner and
 * reports the result in a toast. The buy action opens a purchase URL through a system chooser.
 */
package ak.im.ui.activity

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.RelativeLayout
import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.UserManager
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.QrCodeUtils
import ak.im.utils.ResourceUtils
import im.ui.view.CircleImageView
import im.ui.view.CustomTextView
import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import app.resources.Md5Utils
import java.io.File

/**
 * boxtalk 邀请码
 */
class BoxInviteCodeActivity : SwipeBackActivity() {

    /**
     * Set by init from the QR encoder. saveQrCode does nothing while it is null, and onDestroy
     * clears it together with the ImageView that displays it.
     */
    var bitmap: Bitmap? = null

    /**
     * 截取视图成图片。
     */
    private fun captureView( view: View):Bitmap {
        // The bitmap uses the view's current laid-out size, so the capture is only meaningful
        // after layout. A zero width or height makes createBitmap throw, and saveQrCode catches
        // that as a failed save.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        val c = Canvas(bitmap)
        val background = view.background
        background.draw(c)
        view.draw(c)
        return bitmap
    }

    /**
     * 点击返回按钮
     *
     */
    private fun onBackClick(view: View) {
        finish()
    }

    /**
     * 保存二维码到相册
     *
     */
    private fun onSaveClick(view: View) {
        saveQrCode()
    }

    /**
     * 点击购买
     */
    private fun onBuyClick(realUrl: String, view: View) {
        go(realUrl)
    }

    private fun init() {
        val user = UserManager.getInstance().userMe
        val isMaster = user.name == AppConfigManager.getInstance().boxMasterName
        val viewTitle = findViewById<View>(R.id.tv_title_back) as CustomTextView?
        viewTitle?.setOnClickListener{ onBackClick(it) }

        // 赋值
        val myName = findViewById<View>(R.id.my_name) as CustomTextView
        myName.text = user.nickName

        val url = user.headImgThumb
        // Only the exact text "Female" selects the female placeholder; any other value, including
        // null, selects the male one. It is used only as Glide's error image.
        val default = if ("Female" == user.gender)
            R.drawable.ic_default_female
        else
            R.drawable.ic_default_male
        // With an empty thumbnail path no load starts, and the avatar view keeps whatever the
        // layout gives it.
        if (!TextUtils.isEmpty(url)) {
            val uri = GardeRexUtils.getDownloadUrl(url)
            val options = RequestOptions()
            options.error(default)

            Glide.with(this).asBitmap()
                    .load(uri)
                    .apply(options)
                    .into(findViewById<View>(R.id.avatar_img) as CircleImageView)
        }

        // Both URLs use the same base and enterpriseId and differ only in path and the from value:
        // 3 for the QR code, 2 for buying. For example, base B and id 7 give
        // B/app/liveqr?boxid=7&from=3.
        val realUrl = AppConfigManager.getInstance().m5MBase + "/app/liveqr?boxid=" + AppConfigManager.getInstance().server.enterpriseId + "&from=3"
        val realBuyUrl = AppConfigManager.getInstance().m5MBase + "/app/mallBoxPurchase?boxid=" + AppConfigManager.getInstance().server.enterpriseId + "&from=2"
        bitmap = QrCodeUtils.encodeAsBitmapT(realUrl, null)
        val imgCode = findViewById<View>(R.id.code_img) as ImageView
        imgCode.setImageBitmap(bitmap)

        val viewSave = findViewById<View>(R.id.save_phone) as CustomTextView
        viewSave.setOnClickListener{ onSaveClick(it) }

        val viewBuy = findViewById<View>(R.id.buy_boxtalk) as CustomTextView
        // The buy URL is captured by the lambda when init runs, so later config changes do not
        // affect it.
        viewBuy.setOnClickListener{ onBuyClick(realBuyUrl, it) }
    }

    /**
     * 保存二维码到本地相册
     */
    private fun saveQrCode() {
        try {
            // The file written is a capture of the code_bg layout, not the bare QR bitmap, so the
            // saved image looks the same as the on-screen card.
            if (bitmap != null) {
                val layout = findViewById<View>(R.id.code_bg) as RelativeLayout
                val bitmapCapture = captureView(layout)
                val savePath = FileUtil.getSaveAttachImagePath()
                val file = File(savePath)
                // Creates the folder and any missing parents on the first save.
                if (!file.exists()) {
                    file.mkdirs()
                }

                val paths = arrayOfNulls<String>(1)
                // The name is the MD5 of the account name, then "-invitecode-", a timestamp to the
                // second and ".png". Two saves in the same second therefore target the same path.
                paths[0] = file.toString() + "/" + Md5Utils.MD5Encode(UserManager.getInstance().userMe.name) +
                        "-invitecode-" + DateUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss") + ".png"
                ImageUtil.saveImage(bitmapCapture, paths[0], false)

                // Scanning the new path lets gallery apps list the image.
                MediaScannerConnection.scanFile(context, paths, null, null)
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.qr_code_saved_in_x))

            }
        } catch (ex: Exception) {
            // Any exception from capture, folder creation or writing logs the error and shows the
            // failure toast instead of the success one.
            GardeRexUtils.logException(ex)
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.qr_code_save_fail))
        }
    }

    /**
     * 跳转外部网页
     * @param url 地址
     */
    fun go(url: String) {
        val intent = Intent()
        intent.action = Intent.ACTION_VIEW
        val content_url = Uri.parse(url)
        intent.data = content_url
        // The chooser opens only if some app can handle ACTION_VIEW for this URI; otherwise the
        // click has no effect.
        if (intent.resolveActivity(packageManager) != null) {
            startActivity(Intent.createChooser(intent, ""))
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        // Any failure while building the screen is printed and the activity is closed.
        try {
            setContentView(R.layout.box_invite_code_layout_activity)
            init()
        } catch (ex: Throwable) {
            ex.printStackTrace()
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        (findViewById<View>(R.id.code_img) as? ImageView)?.setImageBitmap(null)
        bitmap = null
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A restored instance is closed at once instead of being rebuilt from saved state.
        this.finish()
    }

    companion object {
        val TAG = "BoxInviteCodeActivity"
    }
}
