/*
 * Hosts the screen for filing a complaint against a user, identified by the "target" and "id"
 * intent extras. On newer servers, unless "need_check" is false, it first asks the server in the
 * background for complaint history. If a complaint already exists, it opens the complaint screen
 * and closes itself. Otherwise the user taps one of eight category views, which opens the submit
 * screen with the matching type.
 */
package ak.im.ui.activity

import app.im.R
import ak.im.sdk.manager.AppConfigManager
import ak.im.sdk.manager.XMPPConnectionManager
import im.ui.view.CustomTextView
import ak.im.utils.EventBusUtils
import ak.im.utils.ResourceUtils
import ak.smack.ComplainHistoryIQ
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.asim.protobuf.Garderex
import app.event.ActivityFinishEvent
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.doAsync

class ComplainActivity : SwipeBackActivity() {
    var target = ""
    var id = ""
    /**
     * ids and value are parallel arrays: the view at an index in ids maps to the type string at
     * the same index in value, so R.id.one gives "cheat".
     */
    val ids = arrayOf(
        R.id.one,
        R.id.two,
        R.id.three,
        R.id.four,
        R.id.five,
        R.id.six,
        R.id.seven,
        R.id.eight
    )
    val value = arrayOf(
        "cheat", "gamble", "porn", "violent",
        "politic", "tort", "masquerade", "other"
    )

    private fun onBackClick(view: View) {
        finish()
    }

    fun init(){
        findViewById<CustomTextView>(R.id.back).setOnClickListener {
            onBackClick(it)
        }
        target  = intent.getStringExtra("target")?:""
        id = intent.getStringExtra("id")?:""
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Window features must be requested before any content is added, so this comes ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_complain)
        // Paired with the unregister in onDestroy so that onEventMainThread keeps receiving events
        // while the screen exists.
        EventBusUtils.register(this)
        // init must run first because the history query below builds its key from id.
        init()
        // Defaults to true, so the history check runs unless a caller disables it.
        val needCheck = intent.getBooleanExtra("need_check", true)
        if(!AppConfigManager.getInstance().isOldServer() && needCheck){
            getIBaseActivity().showPGDialog(ResourceUtils.getString(context, R.string.waiting))
            doAsync {

                try{
                    // Complaint history is looked up by "<own user>:<target user>", without the domain parts
                    val zreucID = AppConfigManager.getInstance().username.split("@")[0] + ":" + id.split("@")[0]
                    // The IQ is sent synchronously on this background thread. A missing or
                    // differently typed reply makes the cast throw, and the exception is caught
                    // below.
                    val complainIq = XMPPConnectionManager.getInstance().sendIQDirectly(ComplainHistoryIQ(zreucID,1)) as ComplainHistoryIQ
                    val mResponse = complainIq.mResponse!!
                    // handleHistory starts activities and finishes this one, so it is posted to
                    // the UI thread.
                    runOnUiThread {
                        handleHistory(mResponse, this@ComplainActivity)
                    }
                }catch (e:Exception){
                    // Any failure is only logged, and the user stays here to pick a category.
                    e.printStackTrace()
                }finally {
                    // Runs on both success and failure, so the waiting dialog is always dismissed.
                    getIBaseActivity().dismissPGDialog()
                }

            }
        }

    }

    /**
     * Redirects only when returnCode is 0 and totalCount is above 0. In every other case it does
     * nothing and the category list stays usable.
     */
    private fun handleHistory(
        keyResponse: Garderex.ComplainHistoryResponse,
        activity: ComplainActivity
    ) {
        if(keyResponse.result.returnCode == 0){
            if(keyResponse.totalCount > 0){
                val intent : Intent
                if(AppConfigManager.getInstance().isOldServer()){
                    intent = Intent(context,ComplaintDetailsActivity::class.java)
                }else {
                    intent = Intent(context,NewComplaintListActivity::class.java)
                }
                intent.putExtra("complaint_id",keyResponse.id)
                intent.putExtra("complaint_name",  id.split("@")[0])
                intent.putExtra("complaint_target",  target)
                context.startActivity(intent)
                // Finishes so that going back from the complaint screen skips this one.
                finish()
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBusUtils.unregister(this)
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onEventMainThread(event: ActivityFinishEvent){
        finish()
    }

    /**
     * Reacts only to views listed in ids. For example, tapping R.id.eight sends type "other". The
     * view's text is sent as "name", so the view must be a TextView or the cast throws.
     */
    fun toChooseImg(v: View) {

        if (ids.contains(v.id)) {
            val str = value[ids.indexOf(v.id)]
            val intent = Intent()
            intent.setClass(this, ComplainSubmitActivity::class.java)
            intent.putExtra("name", (v as TextView).text)
            intent.putExtra("type", str)
            intent.putExtra("target", target)
            intent.putExtra("id", id)
            startActivity(intent)
        }

    }

}
