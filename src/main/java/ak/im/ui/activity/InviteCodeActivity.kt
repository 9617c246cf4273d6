/*
 * Shows the signed-in user's invite QR code, lets them choose the server id and expiry that go
 * into it, and saves or shares a snapshot of the invite card. startGenerateQRCode reads currentId,
 * expiredTime and the auto-add checkbox. It encodes them as a Base64 protobuf on a fixed base URL,
 * builds the bitmap on an IO thread and stores it in qrBitmap. It then posts a QrCodeEvent, which
 * this activity, registered on EventBus in onCreate, handles on the main thread to show the image
 * and expiry text. The server dialog, the expiry picker and the checkbox each change that shared
 * state and then call startGenerateQRCode again.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.BroadcastActions
import app.im.R
import ak.im.sdk.manager.AKeyManager
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GlideImageManager
import ak.im.sdk.manager.UserManager
import im.ui.view.CircleImageView
import im.ui.view.CustomTextView
import im.ui.view.LanButton
import im.ui.view.ServerListAdapter
import ak.im.utils.GardeRexUtils
import ak.im.utils.DateUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.ImageUtil
import ak.im.utils.Log
import ak.im.utils.QrCodeUtils
import ak.im.utils.ResourceUtils
import ak.im.utils.ShareUtils
import ak.im.utils.StringUtils
import ak.retrofit.QueryPublishUrlAPI
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.AdapterView
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.cardview.widget.CardView
import com.bumptech.glide.request.RequestOptions
import com.asim.protobuf.Garderex
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.contrarywind.adapter.WheelAdapter
import com.contrarywind.view.WheelView
import flavor.BuildFlavor
import app.resources.Base64Utils
import app.resources.Md5Utils
import event.QrCodeEvent
import app.event.ToastEvents
import views.ViewUtils
import com.bumptech.glide.Glide
import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.io.File
import app.util.NetworkUtils
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync
import rx.RxObserver

class InviteCodeActivity : SwipeBackActivity() {

    companion object {
        val TAG = "InviteCodeActivity"
        /**
         * Built on each read from the username current at that moment. It is the storage key for
         * the chosen server id.
         */
        val key: String
            get() = "InviteCodeActivity" + AppConfigManager.getInstance().username
    }

    /**
     * Last generated QR bitmap. It is set in onNext, checked before saving and when handling
     * QrCodeEvent, and recycled in onDestroy.
     */
    private var qrBitmap: Bitmap? = null

    var needShowChange = false

    /**
     * Default validity: 30 * 60 * 1000 = 1,800,000 ms, i.e. 30 minutes, added to the current time
     * in init.
     */
    private val expireDurationMillis: Long = 30L * 60 * 1000

    /**
     * Absolute expiry time in milliseconds, or -1 for a code that never expires. It is encoded
     * into the QR payload and shown either as a date or as the 'forever' text.
     */
    private var expiredTime: Long = -1L

    /**
     * Only REFRESH_TITLE_THEME is acted on and other actions are ignored. Registered in onCreate
     * and unregistered in onDestroy.
     */
    private val refreshReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                BroadcastActions.REFRESH_TITLE_THEME -> updateTitleTheme()
                else -> {
                }
            }

        }

    }

    /**
     * Key-value store from AppConfigManager that holds the chosen server id under key.
     */
    val mmkv = AppConfigManager.getInstance().mmkv

    /**
     * Server id placed in the QR code, read once when the activity is constructed. It is the
     * stored value for key when that is non-empty, otherwise the current enterprise id. The dialog
     * and its fallback both overwrite it and write it back to mmkv.
     */
    var currentId = if (mmkv.get(key).isNullOrEmpty()) {
        EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID
    } else {
        mmkv.get(key)
    }

    /**
     * Server ids offered by the change-server dialog. Three or fewer are shown as inflated rows,
     * more are shown in a ListView.
     */
    var serverList: ArrayList<String> = ArrayList()

    /**
     * Recolors the title bar and back button to the secure or non-secure palette depending on
     * AKeyManager.isSecurity(). Called from refreshView and when the theme broadcast arrives.
     */
    private fun updateTitleTheme() {
        val titleBarLayout = findViewById<View>(R.id.main_head);
        if (AKeyManager.isSecurity()) {
            titleBarLayout.setBackgroundColor(resources.getColor(R.color.sec_title_unpress));
            val btnBack = findViewById<CustomTextView>(R.id.tv_title_back);
            btnBack.setBackgroundResource(R.drawable.sec_title_selector);
        } else {
            titleBarLayout.setBackgroundColor(resources.getColor(R.color.unsec_title_unpress));
            val btnBack = findViewById<CustomTextView>(R.id.tv_title_back);
            btnBack.setBackgroundResource(R.drawable.unsec_title_selector);
        }
    }

    /**
     * Saves a PNG snapshot of the whole invite card, not qrBitmap itself. It does so only once a
     * QR bitmap exists, so nothing happens before the first generation finishes.
     */
    private fun saveQRCodeImage() {
        try {
            if (qrBitmap != null) {
                val cardView = findViewById<CardView>(R.id.cv_invite_code);
                val bitmap = createViewBitmap(cardView);
                val filePath = FileUtil.getSaveAttachImagePath();
                val fd = File(filePath);
                if (!fd.exists()) {
                    fd.mkdirs();
                }
                // The file name is the MD5 of the user's name, then '-invitecode-', then a
                // timestamp to the second. Saves made in different seconds therefore get different
                // files.
                val imgPath = "$fd/" + Md5Utils.MD5Encode(UserManager.getInstance().getUserMe().name) + "-invitecode-" + DateUtils.getCurDateStr("yyyy-MM-dd-HH-mm-ss") + ".png";
                ImageUtil.saveImage(bitmap, imgPath, false);
                // Asks the media scanner to index the new file so it shows up in the gallery.
                MediaScannerConnection.scanFile(context, arrayOf(imgPath), null, null);
                iBaseActivity.showToast(ResourceUtils.getString(context, R.string.image_save_success).substring(2))
            }

        } catch (ignorable: Exception) {
            // Any failure in taking the snapshot, creating the folder or writing the file is
            // logged and reported with a failure toast.
            GardeRexUtils.logException(ignorable);
            iBaseActivity.showToast(ResourceUtils.getString(context, R.string.qr_code_save_fail));
        }
    }

    /**
     * Shares a snapshot of the invite card. The 'pro' flavor writes it as a JPEG named by the
     * current time in milliseconds into the cache folder on a background thread, then hands the
     * path to the share flow on the UI thread. Other flavors pass the bitmap to ShareUtils.
     */
    private fun shareQRCode() {
        val cardView = findViewById<CardView>(R.id.cv_invite_code);
        val bitmap = createViewBitmap(cardView);
        if (BuildFlavor.isFlavor("pro")) {
            doAsync {
                val shareFileUrl = FileUtil.getAKCachePath(this@InviteCodeActivity) + System.currentTimeMillis() + ".jpg"
                ImageUtil.saveImage(bitmap, shareFileUrl);
                runOnUiThread {
                    GardeRexUtils.shareToPhone(shareFileUrl, this@InviteCodeActivity)
                }
            }
        } else {
            ShareUtils(this, context, 1, bitmap).startShare(true, "");
        }

    }

    /**
     * Builds the server picker. oriId holds the id that was current when the dialog opened and
     * marks the chosen row; findIt records whether any row matched it.
     */
    private fun showChangeServerDialog() {
        val oriId = currentId
        var view = layoutInflater.inflate(R.layout.change_server_dialog, null)
        var parentLayout = view.findViewById<LinearLayout>(R.id.parentLayout)
        val listView = parentLayout.findViewById<ListView>(R.id.listView)
        var findIt = false
        // With three or fewer servers, rows are added straight to parentLayout and the ListView is
        // hidden. For an empty list the range 0..-1 is empty and no row is added.
        if (serverList.size <= 3) {
            ViewUtils.gone(listView)
            for (i in 0..serverList.size - 1) {
                val item = layoutInflater.inflate(R.layout.change_server_dialog_item, null)
                val logoImg = item.findViewById<ImageView>(R.id.server_img)
                val choose = item.findViewById<ImageView>(R.id.choose)
                val serverName = item.findViewById<TextView>(R.id.server_name)

                // Every row shows the current enterprise's logo, with beep_server as the
                // placeholder.
                GlideImageManager.getInstance().displayImage(EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseLogoUrl, R.drawable.beep_server, logoImg)
                serverName.text = serverList.get(i)
                // The row's tag carries its server id so the click listener can read it back.
                item.tag = serverName.text.toString()
                if (oriId == serverName.text) {
                    ViewUtils.visible(choose)
                    findIt = true
                } else {
                    ViewUtils.gone(choose)
                }
                // Selecting a row stores the id under key, closes the dialog, updates the shown id
                // and regenerates the QR code so the new id is encoded.
                item.setOnClickListener {
                    val selectedId = it.tag.toString();

                    Log.i(TAG, "view tag is " + selectedId)
                    mmkv.put(key, selectedId, 0)

                    iBaseActivity.dismissFullWindowDialog()
                    currentId = selectedId;
                    findViewById<CustomTextView>(R.id.current_server_id).text = currentId

                    startGenerateQRCode()
                }
                parentLayout.addView(item)

            }
        } else {
            // More than three servers go through the adapter. It is given oriId and reports
            // through hasSelected whether any entry matched.
            ViewUtils.visible(listView)
            var serverListAdapter = ServerListAdapter(this, serverList,oriId)
            listView.adapter = serverListAdapter
            // Same steps as the row listener above: the clicked view's tag is taken as the id,
            // then stored, shown and encoded again.
            listView.setOnItemClickListener { adapterView: AdapterView<*>?, view1: View?, position: Int, id: Long ->
                val selectedId = view1?.getTag().toString();
                Log.i(TAG, "view tag is " + selectedId)
                mmkv.put(key, selectedId, 0)

                iBaseActivity.dismissFullWindowDialog()
                currentId = selectedId;
                findViewById<CustomTextView>(R.id.current_server_id).text = currentId
                startGenerateQRCode()
            }
            findIt=serverListAdapter.hasSelected
        }
        // When no row matched, the current id is replaced by the enterprise id, which is written
        // into the first child's name label and stored. Any exception here, such as parentLayout
        // having no first child, is only printed, and the dialog is still shown.
        if (!findIt) {
            try {
                Log.i(TAG, "history " + currentId + " is lost,change to login server")
                val defaultItem = parentLayout.getChildAt(0)
                val choose = defaultItem.findViewById<View>(R.id.choose)
                ViewUtils.visible(choose)

                currentId = EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID;
                defaultItem.findViewById<TextView>(R.id.server_name).text = currentId
                mmkv.put(key, currentId, 0)
            } catch (e: Exception) {
                e.printStackTrace();
            }
        }
        iBaseActivity.showFullWindowDialog(view);
    }

    /**
     * Shows a three-wheel expiry picker: days 0 to 30 plus a final 'forever' entry (32 items),
     * hours 0 to 23 and minutes 0 to 59. Each wheel index equals its amount, so the indexes are
     * used directly as numbers.
     */
    private fun showExpiredTimeDialog() {
        var pickerView = layoutInflater.inflate(R.layout.date_pick_view, null);
        pickerView.setOnClickListener { iBaseActivity.dismissFullWindowDialog() }
        iBaseActivity.showFullWindowDialog(pickerView)
        val pickerView1 = pickerView as ViewGroup
        var w1Data = ArrayList<String>()
        for (i in 0..30) {
            w1Data.add(String.format(ResourceUtils.getString(context, R.string.invite_code_expired_time_day), i.toString()))
        }
        w1Data.add(ResourceUtils.getString(context, R.string.invite_code_expired_time_forever));
        val w1Adapter = DayWheelAdapter(w1Data)
        var w2Data = ArrayList<String>()
        for (i in 0..23) {
            w2Data.add(String.format(ResourceUtils.getString(context, R.string.invite_code_expired_time_hour), i.toString()))
        }
        val w2Adapter = HourWheelAdapter(w2Data)
        var w3Data = ArrayList<String>()
        for (i in 0..59) {
            w3Data.add(String.format(ResourceUtils.getString(context, R.string.invite_code_expired_time_minute), i.toString()))
        }
        val w3Adapter = MinuteWheelAdapter(w3Data)
        val w1 = pickerView1.findViewById<WheelView>(R.id.w1) //显示日期
        w1.setAdapter(w1Adapter)
        w1.setTextColorCenter(resources.getColor(R.color.time_picker_center_blue))
        w1.setCurrentItem(0)
        w1.setLineSpacingMultiplier(2.4f)
        w1.setItemsVisible(5)
        val w2 = pickerView1.findViewById<WheelView>(R.id.w2)//显示小时
        w2.setTextColorCenter(resources.getColor(R.color.time_picker_center_blue))
        w2.setAdapter(w2Adapter)
        w2.setCurrentItem(0)
        w2.setItemsVisible(5)
        w2.setLineSpacingMultiplier(2.4f)
        val w3 = pickerView1.findViewById<WheelView>(R.id.w3) //显示分钟
        w3.setTextColorCenter(resources.getColor(R.color.time_picker_center_blue))
        w3.setItemsVisible(5)
        w3.setLineSpacingMultiplier(2.4f)
        w3.setAdapter(w3Adapter)
        // Starts the minute wheel at index 30, matching the 30-minute default set in init.
        w3.setCurrentItem(30)
        pickerView1.findViewById<View>(R.id.empty_area).setOnClickListener {
            iBaseActivity.dismissFullWindowDialog()
        }
        pickerView1.findViewById<View>(R.id.tv_cancel).setOnClickListener {
            iBaseActivity.dismissFullWindowDialog()
        }
        val tvSetExpiredTime = pickerView1.findViewById<View>(R.id.tv_ensure);
        tvSetExpiredTime.setOnClickListener {
            // A zero duration is rejected with a toast, and the dialog stays open.
            if (w1.currentItem == 0 && w2.currentItem == 0 && w3.currentItem == 0) {
                iBaseActivity.showToast(ResourceUtils.getString(tvSetExpiredTime.context, R.string.invalid_expired_time))
                return@setOnClickListener
            }
            iBaseActivity.dismissFullWindowDialog();
            // 日期的最后一项（第 31 项）表示永久有效
            if (w1.currentItem == 31) {
                expiredTime = -1L
            } else {
                // Expiry is the current time plus the chosen offset. For example, 1 day, 2 hours
                // and 30 minutes adds 86,400,000 + 7,200,000 + 1,800,000 = 95,400,000 ms.
                expiredTime = DateUtils.getRightTime() + w1.currentItem * (3600 * 24 * 1000L) + w2.currentItem * (3600 * 1000L) + w3.currentItem * (60 * 1000L)
            }
            // Regenerates so the new expiry is encoded and displayed.
            startGenerateQRCode()
        }
    }

    /**
     * List-backed adapter that feeds the day labels to the WheelView. indexOf returns -1 for a
     * label not in the list, and getItem throws for an index outside it.
     */
    class DayWheelAdapter(private val items: ArrayList<String>) : WheelAdapter<String> {
        override fun getItemsCount(): Int {
            return items.size
        }

        override fun indexOf(o: String?): Int {
            return items.indexOf(o)
        }

        override fun getItem(index: Int): String {
            return items.get(index)
        }


    }

    /**
     * Same list-backed adapter as DayWheelAdapter, used for the hour labels.
     */
    class HourWheelAdapter(private val items: ArrayList<String>) : WheelAdapter<String> {
        override fun getItemsCount(): Int {
            return items.size
        }

        override fun indexOf(o: String?): Int {
            return items.indexOf(o)
        }

        override fun getItem(index: Int): String {
            return items.get(index)
        }


    }

    /**
     * Same list-backed adapter as DayWheelAdapter, used for the minute labels.
     */
    class MinuteWheelAdapter(private val items: ArrayList<String>) : WheelAdapter<String> {
        override fun getItemsCount(): Int {
            return items.size
        }

        override fun indexOf(o: String?): Int {
            return items.indexOf(o)
        }

        override fun getItem(index: Int): String {
            return items.get(index)
        }


    }

    /**
     * Wires the back button, long-press save on the QR image and the auto-add toggle. It also
     * resets expiredTime to now plus 30 minutes and shows currentId. It runs from onCreate and
     * again from onNewIntent, where it resets the expiry but does not regenerate the code.
     */
    private fun init() {
        val back = findViewById<View>(R.id.tv_title_back);
        back?.let {
            it.setOnClickListener {
                finish()
            }
        }
        val qrCodeImg = findViewById<View>(R.id.qr_code_img)
        qrCodeImg?.let {
            it.setOnLongClickListener {
                saveQRCodeImage()
                true
            }
        }
        // Tapping the whole row flips the checkbox, refreshes the suggestion text and regenerates
        // the code, because the auto-add flag is part of the encoded payload.
        findViewById<LinearLayout>(R.id.is_add_auto).setOnClickListener {
            findViewById<CheckBox>(R.id.check).setChecked(!findViewById<CheckBox>(R.id.check).isChecked)
            findViewById<CustomTextView>(R.id.tv_invite_code_suggest).setText(buildInviteSuggestion());
            startGenerateQRCode()
        }
        expiredTime = DateUtils.getRightTime() + expireDurationMillis
        bindButtons()

        findViewById<CustomTextView>(R.id.current_server_id).text = currentId
        findViewById<CustomTextView>(R.id.change_server).setOnClickListener { showChangeServerDialog() }
    }

    /**
     * Renders a view into an ARGB_8888 bitmap, drawing its background first and then the view. The
     * view must already be laid out, since Bitmap.createBitmap throws for zero width or height.
     */
    private fun createViewBitmap(cardView: View): Bitmap {
        val bitmap = Bitmap.createBitmap(cardView.width, cardView.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        cardView.background.draw(canvas)
        cardView.draw(canvas)
        return bitmap;
    }

    /**
     * Puts currentId (as both discover id and host), expiredTime, the user's jid and the auto-add
     * flag into a QRCodeShareInfo protobuf. Its bytes are Base64-encoded and attached as the
     * shareinfo query parameter.
     */
    private fun buildInviteCodeContent(orginalUrl: String): String {
        val qrCodeShareInfo = Garderex.QRCodeShareInfo.newBuilder()
        qrCodeShareInfo.setDiscoverId(currentId)
        qrCodeShareInfo.discoverhost = currentId
        qrCodeShareInfo.expiredtime = expiredTime
        qrCodeShareInfo.shareuser = UserManager.getInstance().getUserMe().jid
        qrCodeShareInfo.setAutoAddFriend(findViewById<CheckBox>(R.id.check).isChecked)
        val shareContentStr = Base64Utils.encodeBytes(qrCodeShareInfo.build().toByteArray());
        var hasParams = false
        try {
            // hasParams ends up true when the parsed URL already has a non-empty query.
            val uri = Uri.parse(orginalUrl);
            hasParams = uri.query.isNullOrEmpty()
            hasParams = !hasParams
        } catch (t: Throwable) {
            // 使用 orginalUrl.indexOf 来检查是否存在 "?" 字符
            hasParams = orginalUrl.indexOf('?') > 0
        }

        // Picks the separator: a URL with no query gets '?shareinfo=', while one with a query such
        // as 'a?x=1' gets '&shareinfo='.
        val contentStr = if (hasParams) {
            orginalUrl + "&shareinfo=" + shareContentStr
        } else {
            orginalUrl + "?shareinfo=" + shareContentStr
        }

        Log.d(
            TAG, "The invite code content is"
                    + 1 + " " + contentStr + " \n " + qrCodeShareInfo
        );
        return contentStr
    }

    /**
     * Chooses one of two suggestion strings by the checkbox state, using the app name and, for one
     * of them, the user's nickname. The nickname is empty when there is no current user.
     */
    private fun buildInviteSuggestion(): String {
        val user = UserManager.getInstance().getUserMe();
        val nickName: String
        if (user == null) {
            Log.w(TAG, "user me is null");
            nickName = ""
        } else {
            nickName = user.getNickName()
        }
        val suggest: String
        if (findViewById<CheckBox>(R.id.check).isChecked) {
            suggest = String.format(
                ResourceUtils.getString(context, R.string.invite_code_suggest),
                AKApplication.getAppName(),
                nickName
            );

        } else {
            suggest = String.format(
                ResourceUtils.getString(context, R.string.invite_code_suggest_with_add_friend),
                AKApplication.getAppName()
            );
        }
        return suggest
    }

    /**
     * Refreshes the nickname, suggestion text and title theme. When there is no current user it
     * returns before touching any view, so the theme is not updated either.
     */
    private fun refreshView() {

        val user = UserManager.getInstance().getUserMe();
        val nickName: String?
        if (user == null) {
            Log.w(TAG, "user me is null");
            return
        } else {
            nickName = user.getNickName()
        }

        if (nickName != null) {
            val nickNameTxt = findViewById<CustomTextView>(R.id.nick_name_txt);
            nickNameTxt.setText(nickName)
        }

        val suggestionText = findViewById<CustomTextView>(R.id.tv_invite_code_suggest);
        suggestionText?.apply {
            text = buildInviteSuggestion();
        }

        updateTitleTheme()

    }


    /**
     * Loads the avatar and then builds the QR bitmap. It touches views and starts Glide, so it
     * runs from main-thread callers.
     */
    private fun startGenerateQRCode() {
        var fetchUrl = ""
        var defDrawableRes = R.drawable.ic_default_male
        // Without a user or a thumbnail URL, the avatar load is skipped. The gender only picks the
        // placeholder shown on load error.
        val userMe = UserManager.getInstance().getUserMe();
        if (null != userMe) {
            fetchUrl = userMe.headImgThumb;
            if ("Female" == userMe.gender) {
                defDrawableRes = R.drawable.ic_default_female
            } else {
                defDrawableRes = R.drawable.ic_default_male
            }
        }
        if (!TextUtils.isEmpty(fetchUrl)) {
            fetchUrl = GardeRexUtils.getDownloadUrl(fetchUrl)
            val options = RequestOptions()
            options.error(defDrawableRes)
            options.transforms(CircleCrop())

            val headImg = findViewById<CircleImageView>(R.id.avatar_img);
            Glide.with(this)
                .asBitmap()
                .load(fetchUrl)
                .apply(options)
                .into(headImg);

        }

        // The QR image is built on an IO thread and delivered on the main thread. onSubscribe
        // shows a progress dialog, which onNext or the final error branch dismisses.
        QrCodeUtils.getQRCode(buildInviteCodeContent("https://127.0.0.1/")).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread()).
            subscribe(object : RxObserver<Bitmap>() {
                // Stores the bitmap and posts QrCodeEvent, whose handler in this activity displays
                // it. A null bitmap gets a network-error toast instead.
                override fun onNext(bitmap: Bitmap) {
                    iBaseActivity.dismissPGDialog();
                    qrBitmap = bitmap;
                    if (qrBitmap != null) {
                        EventBus.getDefault().post(QrCodeEvent());
                    } else {
                        Log.w(TAG, "bitmap is null ");
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.internet_bad)))
                    }
                }

                override fun onSubscribe(d: Disposable) {
                    super.onSubscribe(d)
                    iBaseActivity.showPGDialog(null, ResourceUtils.getString(context, R.string.please_wait), true);
                }

                // Retries the whole generation only while the network is available and
                // changeNewOssCenterHost returns true. Otherwise it dismisses the dialog, logs the
                // error and shows the error toast.
                override fun onError(e: Throwable) {
                    //动态切换 oss 地址后重发。
                    if (NetworkUtils.isNetWorkAvailable() && AppConfigManager.getInstance().changeNewOssCenterHost()) {
                        startGenerateQRCode()
                    } else {
                        iBaseActivity.dismissPGDialog();
                        e.printStackTrace();
                        Log.w(TAG, "onError " + e.message)
                        EventBusUtils.sendEvent(ToastEvents.newToastEvent(StringUtils.getStrByResId(R.string.internet_bad)))
                    }

                }

                override fun onComplete() {
                }

            })
    }


    /**
     * Returns an Observable that emits one fixed PublishUrlResult with return code 0 and a set
     * publish URL, without any network call.
     */
    fun queryPublishUrlTest(): Observable<QueryPublishUrlAPI.PublishUrlResult> {
        val b = QueryPublishUrlAPI.PublishUrlResult()
        b.returnCode = 0
        b.description = "success"

        val inner = QueryPublishUrlAPI.PublishInfo()
        inner.publishurl = "http://download.example/79816567444"

        b.publishinfo = inner

        return Observable.just(b)
    }

    /**
     * Attaches the save, share and expiry-picker handlers. It shows the ll_save_transmit_bp button
     * row and hides ll_save_transmit; both save buttons run the same save.
     */
    private fun bindButtons() {
        findViewById<LanButton>(R.id.btn_save).setOnClickListener { saveQRCodeImage() }
        findViewById<LanButton>(R.id.btn_save_bp).setOnClickListener { saveQRCodeImage() }
        findViewById<LanButton>(R.id.btn_share).setOnClickListener { shareQRCode() }
        findViewById<ImageView>(R.id.iv_set_time).setOnClickListener { showExpiredTimeDialog() }
        val rlButton = findViewById<LinearLayout>(R.id.ll_save_transmit)
        rlButton.visibility = View.GONE
        val rlButtonBp = findViewById<LinearLayout>(R.id.ll_save_transmit_bp)
        rlButtonBp.visibility = View.VISIBLE
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

    }

    /**
     * requestWindowFeature has to run before content is set. The receiver and the EventBus
     * subscription are registered before the first generation, so the QrCodeEvent posted from
     * onNext is received.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState)
        setContentView(R.layout.invitecode_layout_activity)

        val filter = IntentFilter()
        filter.addAction(BroadcastActions.REFRESH_TITLE_THEME);
        GardeRexUtils.registerNewReceiver(this, refreshReceiver, filter)
        EventBus.getDefault().register(this);
        init()
        startGenerateQRCode()

    }


    /**
     * Undoes the registrations from onCreate and frees the pixel memory of the last QR bitmap.
     */
    override fun onDestroy() {
        EventBus.getDefault().unregister(this);
        unregisterReceiver(refreshReceiver)
        qrBitmap?.recycle()
        super.onDestroy()
    }

    /**
     * Runs on the main thread for each QrCodeEvent. It shows qrBitmap with the expiry as a
     * formatted date, or the 'forever' text when expiredTime is -1.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(qrCodeEvent: QrCodeEvent) {
        if (null != qrBitmap) {
            findViewById<ImageView>(R.id.qr_code_img).setImageBitmap(qrBitmap);
            var expireTimeStr = ResourceUtils.getString(context, R.string.invite_code_expired_time_forever)
            if (expiredTime != -1L) expireTimeStr = DateUtils.getDate(expiredTime, ResourceUtils.getString(context, R.string.yyyy_mm_dd_hh_mm2))
            findViewById<CustomTextView>(R.id.tv_invite_code_expired_time)?.apply {
                text = String.format(
                    ResourceUtils.getString(this@InviteCodeActivity.context, R.string.invite_code_expired_time),
                    expireTimeStr
                );
            }
        } else {
            Log.w(TAG, "bitmap is null ,not set qrcode");
        }
    }

    /**
     * Keeps the new intent as the current one and runs init again.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        init()
    }

    override fun onPause() {
        super.onPause()

    }


    /**
     * A restored instance closes itself instead of rebuilding its state.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        finish()
    }

    /**
     * refreshView runs on each resume, so nickname and theme changes made elsewhere show up when
     * the user returns.
     */
    override fun onResume() {
        super.onResume()
        refreshView()
    }

    override fun onStop() {
        super.onStop()
    }


}
