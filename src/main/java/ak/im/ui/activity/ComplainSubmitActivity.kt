/*
 * Lets the user file a complaint against a user or group, with up to nine attached images and a
 * short text. The `urls` list drives the image grid. It holds the chosen paths plus the `ADD`
 * placeholder, and deletion, picker results, the count label and the submit button's enabled state
 * all read or change it. Submitting builds multipart form fields and image parts, then posts them
 * to the primary complaint API. If that reports a 404, the same payload goes to `complainToOther`
 * on the OSS center host, which switches hosts and retries on network errors. On success the
 * screen either opens the complaint history or falls back to a generic success page via `toOld`.
 */
package ak.im.ui.activity

import ak.application.AKApplication
import app.im.R
import ak.im.module.RestfulResult
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.EnterpriseManager
import ak.im.sdk.manager.GroupManager
import ak.im.sdk.manager.RoleManager
import ak.im.sdk.manager.UserManager
import ak.im.sdk.manager.XMPPConnectionManager
import app.event.ActivityFinishEvent
import app.event.PolicyLinkClickedEvent
import ak.im.utils.GardeRexUtils
import ak.im.utils.EventBusUtils
import ak.im.utils.FileUtil
import ak.im.utils.Log
import ak.im.utils.ResourceUtils
import app.ui.adapter.ComplainImageAdapter
import app.util.NetworkUtils
import ak.retrofit.ComplainAPI
import ak.smack.ComplainHistoryIQ
import app.resources.Md5Utils

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.Window

import com.alibaba.fastjson.JSON
import com.asim.protobuf.Garderex.UserStatusType

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.io.File

import kotlinx.android.synthetic.main.activity_complain_submit.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

/**
 * Registers with the event bus for its whole lifetime and expects `init` to run after the layout
 * is set.
 */
class ComplainSubmitActivity : SwipeBackActivity() {
    /**
     * Image paths shown in the grid, with the `ADD` placeholder last whenever fewer than nine
     * images are chosen; at most nine real paths are kept.
     */
    val urls = ArrayList<String>()
    var complainListAdapter: ComplainImageAdapter? = null

    /**
     * Filled from the launching intent in `init` and sent as form fields on submit; a missing
     * extra becomes an empty string.
     */
    var complainType = ""
    var complain_target = ""
    var complain_target_id = ""
    /**
     * Set during `submitComplain` from the target user's remark or nickname, or the group's
     * nickname, and sent as `target_akeysub`.
     */
    var nickName = ""
    companion object {
        /**
         * Placeholder entry marking the "add image" cell; it is never uploaded and never counted
         * as an image.
         */
        val ADD = "complain_add"
    }

    /**
     * A full list holds nine images and no placeholder, so dropping to eight means the add cell
     * must come back. The button needs at least one real image, which is any size above one, plus
     * the privacy checkbox.
     */
    fun deleteChoosedImg(pos:Int){
        urls.removeAt(pos)
        if (urls.size == 8 && !urls.contains(ADD)){
            urls.add(ADD)
        }
        complainListAdapter?.notifyDataSetChanged()
        setSizeTxt()
        sureBtn.isEnabled = urls.size>1 && check_privacy.isChecked
    }


    /**
     * Must run after `setContentView`, since it binds the synthetic views; it starts the list with
     * only the placeholder, so submit begins disabled.
     */
    fun init(){
        urls.add(ADD)

        back.setOnClickListener{finish()}
        complainListAdapter = ComplainImageAdapter(this,urls,this)

        type.text = ResourceUtils.getString(context, R.string.complain_submint_10, "${intent.getStringExtra("name")}")

        complainType = intent.getStringExtra("type")?:""
        complain_target = intent.getStringExtra("target")?:""
        complain_target_id = intent.getStringExtra("id")?:""
        // Keeps only the part before the first "@", so "abc@host" becomes "abc"; lookups and the
        // history query use this bare id.
        if (complain_target_id.isNotEmpty() && complain_target_id.contains("@")){
            complain_target_id = complain_target_id.split("@")[0]
        }

        // The checkbox starts checked, but submit still stays disabled until an image is added.
        check_privacy.isChecked = true
        check_privacy.setOnCheckedChangeListener { _, isChecked ->
            sureBtn.isEnabled = urls.size>1 && isChecked
        }
        listView.adapter = complainListAdapter
        setSizeTxt()
        content.addTextChangedListener(object:TextWatcher{
            override fun afterTextChanged(p0: Editable?) {
                // The counter reports the current length against a 200 limit; this listener does
                // not itself cap the text.
                text_size.text = "(${content.text.length}/200)"
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

            override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {

            }

        })
        // Shows the progress dialog on the main thread, then builds and sends the request off it,
        // since submitting copies files and computes hashes.
        sureBtn.setOnClickListener {
            iBaseActivity.showPGDialog(ResourceUtils.getString(context, R.string.please_wait))
            doAsync {
                submitComplain()
            }
        }
        sureBtn.isEnabled  =false

    }

    /**
     * Request code 17 carries picked image paths in the "imageUrl" extra; an empty or missing list
     * leaves the grid unchanged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when(requestCode){
            17 -> {
                val selectedPaths = data?.getStringArrayListExtra("imageUrl")
                if (selectedPaths != null && selectedPaths.isNotEmpty()){
                    // A size of one means only the placeholder is present, so the selection
                    // replaces it and the placeholder is re-added while at most eight images are
                    // held.
                    if (urls.size == 1){
                        urls.clear()
                        urls.addAll(selectedPaths)
                        if (urls.size<=8)
                            urls.add(ADD)
                    }else{
                        //最后一个是add 需要移除
                        urls.removeAt(urls.size-1)
                        // When the total would pass nine, only enough picks to reach nine are
                        // taken. For example, 5 held and 6 picked gives size 3, and the inclusive
                        // range 0..3 adds 4 picks, for 9.
                        if ((urls.size+selectedPaths.size)>9){
                            val size = 8-urls.size
                            for (index in 0..size){
                                urls.add(selectedPaths[index])
                            }
                        }else{
                            urls.addAll(selectedPaths)
                        }

                        // Below nine images the add cell returns; at exactly nine it stays hidden.
                        if (urls.size<9)
                            urls.add(ADD)
                    }

                    complainListAdapter?.notifyDataSetChanged()
                    setSizeTxt()
                }
                sureBtn.isEnabled = urls.size>1 && check_privacy.isChecked
            }
        }

    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // A window feature has to be requested before the content view is set, so this comes
        // before `setContentView`.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain_submit)
        // Paired with the unregister in `onDestroy` so the bus drops its reference to this
        // activity.
        EventBusUtils.register(this)
        init()
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: PolicyLinkClickedEvent) {

        // Other registered screens may get the same event; only the one in front opens the policy
        // page, so it opens once.
        if (AKApplication.getTopActivity() != this) return
        GardeRexUtils.startWebActivity(event.type, this)
    }

    /**
     * The label counts real images only, leaving out the placeholder cell.
     */
    fun setSizeTxt(){
        var size = urls.size
        if (urls.contains(ADD)){
            size -= 1
        }

        sizeTitle.text = ResourceUtils.getString(context, R.string.complain_submit_num, size.toString())
    }

    /**
     * Fallback upload to the OSS center host, reusing the map and parts already built by
     * `submitComplain`. It adds phone, role name, token, server id and username fields first; the
     * role name replaces the `target_role` value set earlier when the current user is known.
     */
    @SuppressLint("CheckResult")
    fun complainToOther(map: java.util.HashMap<String, RequestBody>, part:ArrayList<MultipartBody.Part>){
        val path = "https://${AppConfigManager.getInstance().ossCenterHost}"
        Log.i("complainToOther","path is $path")
        UserManager.getInstance().userMe?.let {
            val m = RequestBody.create(MediaType.parse("text/plain"), it.phone)
            map["phonenumber"] = m
            val m1 = RequestBody.create(MediaType.parse("text/plain"), RoleManager.getInstance().userMeRole.name)
            map["target_role"] = m1

            Log.i("lwxcc","${it.phone}**${it.user_role_id}")
        }

        val retrofit = GardeRexUtils.baseApi(false, path)
        map["token"] = RequestBody.create(MediaType.parse("text/plain"), AppConfigManager.getInstance().accessToken)
        map["server_id"] = RequestBody.create(MediaType.parse("text/plain"), EnterpriseManager.getInstance().currentEnterpriseInfo.enterpriseID)
        map["username"] = RequestBody.create(MediaType.parse("text/plain"), UserManager.getInstance().userMe.name)

        // Runs on the IO scheduler and handles the result on the main thread, where the dialog and
        // navigation calls are made.
        retrofit
                .create(ComplainAPI::class.java)
                .applyOther(part,map)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ gardeRexRestfulResult: RestfulResult? ->
                    iBaseActivity.dismissPGDialog()
                    // A return code of 0 closes the complaint screens, broadcasts a finish event
                    // and opens the success page; any other code shows the server's description.
                    if (gardeRexRestfulResult!!.returnCode == 0) {
                        AKApplication.closeComplainActivity()
                        EventBusUtils.sendEvent(ActivityFinishEvent())
                        val intent = Intent()
                        intent.putExtra("type", "complain")
                        intent.setClass(this@ComplainSubmitActivity, SignUpSuccessActivity::class.java)
                        startActivity(intent)

                        this@ComplainSubmitActivity.finish()
                    } else {
                        iBaseActivity.showToast(gardeRexRestfulResult.description)
                    }
                    // Runs after any server reply, success or not, so the host that answered is
                    // kept.
                    AppConfigManager.getInstance().saveNewOssCenterHost()
                }) { throwable: Throwable? ->
                    if (NetworkUtils.isNetWorkAvailable() && AppConfigManager.getInstance().changeNewOssCenterHost()) {
                        this@ComplainSubmitActivity.complainToOther(map, part)
                    }else{
                        iBaseActivity.dismissPGDialog()
                        throwable!!.printStackTrace()
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.add_new_user_failure))
                    }

                }
    }

    /**
     * Called from the `doAsync` block in `init`, so it runs off the main thread.
     */
    @SuppressLint("CheckResult")
    fun submitComplain(){
        val retrofit = GardeRexUtils.baseApi(true, null)

        val lists = ArrayList<MultipartBody.Part>()
        val md5s = ArrayList<String>()
        // Each real path becomes one "FileData" part; vault paths are first copied to a temp file,
        // which is uploaded in their place.
        urls.forEach {

            if (ADD!=it)
            {
                val file = if (FileUtil.isVaultPath(it))
                    FileUtil.copyVaultFileToTemp(it)
                else
                    File(it)

                // Hashes are added in the same order as the parts, so the nth entry of the `md5s`
                // JSON array belongs to the nth file.
                md5s.add(Md5Utils.calculateMD5(file))
                val requestBody = RequestBody.create(MediaType.parse("image/jpeg"), file)
                val file1 = MultipartBody.Part.createFormData("FileData", file.name, requestBody)
                lists.add(file1)
            }
        }

        val maps = java.util.HashMap<String, RequestBody>()
        var m = RequestBody.create(MediaType.parse("text/plain"), UserManager.getInstance().userMe.user_role_id)
        maps["target_role"] = m
        m = RequestBody.create(MediaType.parse("text/plain"), complain_target)
        maps["target_type"] = m
        m = RequestBody.create(MediaType.parse("text/plain"), complain_target_id)
        maps["target_id"] = m
        m = RequestBody.create(MediaType.parse("text/plain"), complainType)
        maps["complain_type"] = m
        // Empty text is sent as an empty field rather than leaving the key out.
        m = RequestBody.create(MediaType.parse("text/plain"), if (content.text==null || content.text.isEmpty()) "" else content.text.toString())
        maps["content"] = m
        m = RequestBody.create(MediaType.parse("text/plain"),UserManager.getInstance().userMe.akeyId ?: "")
        maps["akeyid"] = m

        var akeyId = ""
        Log.i("ComplainSubmitActivity","md5 is ${JSON.toJSONString(md5s)}")
        m = RequestBody.create(MediaType.parse("text/plain"),JSON.toJSONString(md5s))
        maps["md5s"] = m

        // For a user target, the account status is sent as a number: cancelled gives 2, locked
        // gives 1, and normal or any other status gives 0. If the user is not found, no
        // `target_akeyban` field is added.
        if ("user" == complain_target){
            val userInfo = UserManager.getInstance().getUserInfoByName(complain_target_id)
            userInfo?.let {
                var userstatus = 1
                when(it.accountStatus){
                    UserStatusType.CANCELEDUSER.name -> userstatus = 2
                    UserStatusType.NORMALUSER.name -> userstatus = 0
                    UserStatusType.LOCKEDUSER.name -> userstatus = 1
                    else -> userstatus = 0
                }
                Log.i("ComplainSubmitActivity","userstatus is $userstatus,name is ${it.accountStatus}")
                val m = RequestBody.create(MediaType.parse("text/plain"),userstatus.toString())
                maps["target_akeyban"] = m
                // A remark name takes priority over the user's own nickname.
                nickName = if (it.remarkNickName.isNullOrEmpty()) it.nickName else it.remarkNickName
                akeyId = it.akeyId ?: ""
            }

        }else{
            // Any target type other than "user" is looked up as a group by its bare name. If it
            // isn't found, `nickName` keeps its previous value and the akey id stays empty.
            val group = GroupManager.getInstance().getGroupBySimpleName(complain_target_id)
            group?.let {
                nickName = it.nickName
                akeyId = it.simpleName
            }
        }
        Log.i("ComplainSubmitActivity","nick name is $nickName")
        m = RequestBody.create(MediaType.parse("text/plain"),nickName)
        maps["target_akeysub"] = m

        m = RequestBody.create(MediaType.parse("text/plain"),akeyId)
        maps["target_akeyid"] = m

        // The response is handled on the main thread. A 404 in either the failure description or
        // the error message sends the same payload to `complainToOther`, leaving the dialog open
        // for it to close.
        retrofit.create(ComplainAPI::class.java)
                .apply(lists, maps)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ gardeRexRestfulResult: RestfulResult? ->
                    iBaseActivity.dismissPGDialog()
                    if (gardeRexRestfulResult!!.returnCode == 0) {
                        AKApplication.closeComplainActivity()
                        // Older servers have no history query, so they go straight to the success
                        // page.
                        if (AppConfigManager.getInstance().isOldServer){
                            toOld()
                        }else{
                            doAsync {
                                try {
                                    // Queries history keyed as "<own username>:<target id>", both
                                    // without domain. A non-zero return code, a zero total count
                                    // or any exception leads to `toOld`.
                                    val response = XMPPConnectionManager.getInstance()
                                            .sendIQDirectly(ComplainHistoryIQ("${AppConfigManager.getInstance().username.split("@")[0]}:${complain_target_id.split("@")[0]}",1)) as ComplainHistoryIQ

                                    val response1 = response.mResponse!!

                                    runOnUiThread{
                                        if (response1.result.returnCode == 0){
                                            if (response1.totalCount>0){
                                                val intent = if (AppConfigManager.getInstance().isOldServer) Intent(context,ComplaintDetailsActivity::class.java)
                                                else Intent(context,NewComplaintListActivity::class.java)
                                                intent.putExtra("complaint_id",response1.id)
                                                intent.putExtra("complaint_name",complain_target_id)
                                                Log.debug("lwxtest","1")
                                                intent.putExtra("complaint_target",complain_target)
                                                context.startActivity(intent)
                                                finish()
                                            }else{
                                                toOld()
                                            }
                                        }else{
                                            toOld()
                                        }
                                    }
                                }catch (e:Exception){
                                    e.printStackTrace()
                                    toOld()
                                }finally {
                                    // The dialog is dismissed here on every path of the history
                                    // query, whether it succeeded, failed or threw.
                                    iBaseActivity.dismissPGDialog()
                                }
                            }

                        }
                    } else {

                        val des = gardeRexRestfulResult.description
                        if (des.contains("404")){
                            complainToOther(maps,lists)
                        }else{
                            iBaseActivity.showToast(gardeRexRestfulResult.description)
                        }
                    }
                }) { throwable: Throwable? ->
                    Log.e("complain","complain error is ${throwable!!.message}")
                    if (throwable.message!=null && throwable.message.toString().contains("404")){
                        complainToOther(maps,lists)
                    }else{
                        iBaseActivity.dismissPGDialog()
                        throwable.printStackTrace()
                        iBaseActivity.showToast(ResourceUtils.getString(context, R.string.add_new_user_failure))
                    }

                }
    }

    /**
     * Generic end of a successful complaint: opens the success page with type "complain" and
     * closes this screen.
     */
    fun toOld(){
        val intent = Intent()
        intent.putExtra("type", "complain")
        intent.setClass(this, SignUpSuccessActivity::class.java)
        startActivity(intent)

        finish()
    }
}
